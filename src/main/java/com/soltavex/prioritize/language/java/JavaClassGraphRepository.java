/*
 * Specializes the generic graph repository to Java class graphs. It wires in the Java dot-graph
 * repository and converter, and tags the repository with language and version strings. The
 * skip-validation rule for a dependency is delegated to ValidationUtils.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JavaClassGraphRepository extends GraphRepository<ClassElement> {

  @Autowired
  public JavaClassGraphRepository(
      JavaClassDotGraphRepository dotGraphRepository, JavaClassDotGraphConverter dotGraphConverter) {
    super(dotGraphRepository, dotGraphConverter);
    // graphLanguage and graphVersion are inherited fields, set only after the superclass
    // constructor has run.
    graphLanguage = "java";
    graphVersion = "v1.3";
  }

  @Override
  protected boolean ignoreValidation(Dependency dependency) {
    final String groupId = dependency.getGroupId();
    final String scope = dependency.getScope();
    final String type = dependency.getType();

    return ValidationUtils.ignoreJavaValidation(groupId, scope, type);
  }

  @Override
  protected void extendGraph(Graph<ClassElement> graph, Dependency dependency) {
    // do nothing
  }
}
