/*
 * Configures the generic reachability analysis for Java classes. It supplies the Java graph
 * repository, a Java class node matcher and a rule for unknown nodes. An optional dynamic
 * class-loading graph modifier can be installed, and nodes are classed as internal or external by
 * an attribute.
 */
package com.soltavex.prioritize.language.java;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.java.JavaClassNodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.DynamicClassLoadingGraphModifier;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JavaClassReachability extends Reachability<ClassElement> {

  @Autowired
  public JavaClassReachability(JavaClassGraphRepository graphRepository) {
    this.graphRepository = graphRepository;
    this.nodeMatcher = new JavaClassNodeMatcher();
    // Unknown nodes are those whose class name ends with "*", such as "java.util.*", the form
    // wildcard imports take in JavaClassEntryParser.
    this.unknownNodePredicate = classElement -> classElement.getClassName().endsWith("*");
  }

  @Override
  protected Collection<Dependency> getReachablePackages(
      Collection<Dependency> dependencies,
      Multimap<Dependency, Vulnerability<ClassElement>> depsToVuls) {
    // every given dependency is kept as possibly reachable
    return dependencies;
  }

  @Override
  public void configure(PrioritizeRequest.Configuration configuration) {
    graphRepository.configure(configuration);

    // When the option is off, the modifier is left as it was; nothing is reset here.
    if (configuration.isDynamicLoadersAnalysis()) {
      this.reachAnalysis.setGraphModifier(new DynamicClassLoadingGraphModifier());
    }
  }

  @Override
  protected boolean isInternal(ClassElement depNode) {
    final String external = depNode.getAttribute("ext");
    // Boolean.parseBoolean is true only for "true" in any case, so a missing or any other "ext"
    // value counts as internal.
    return !Boolean.parseBoolean(external);
  }
}
