/*
 * Adapts incoming DependencyInfo records for Java class analysis. Only Java, Maven and Gradle
 * dependency types are accepted. Skip-validation, system-path and coordinate checks go to
 * ValidationUtils, and dependencies are flattened before being grouped by module.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

@Component
public class JavaClassInputConverter extends InputConverter<ClassElement> {

  public JavaClassInputConverter() {
    // Creates its own entry-node and dependency-info converters with new instead of taking the
    // Spring beans.
    super(new JavaClassEntryNodeConverter(), new JavaDepInfoConverter());
  }

  @Override
  public boolean isSupported(DependencyInfo dependencyInfo) {
    return isJava(dependencyInfo);
  }

  @Override
  protected Predicate<DependencyInfo> ignoreValidation() {
    // Same rule as JavaClassGraphRepository.ignoreValidation, but read from DependencyInfo fields
    // rather than from a Dependency.
    return dependencyInfo -> {
      final String groupId = dependencyInfo.getGroupId();
      final String scope = dependencyInfo.getScope();
      final String type = dependencyInfo.getType();

      return ValidationUtils.ignoreJavaValidation(groupId, scope, type);
    };
  }

  @Override
  protected boolean isValidSystemPath(DependencyInfo dependencyInfo) {
    return ValidationUtils.isValidSystemPath(dependencyInfo);
  }

  @Override
  protected boolean isValidCoordinates(DependencyInfo dependencyInfo) {
    return ValidationUtils.isValidCoordinates(dependencyInfo);
  }

  private boolean isJava(DependencyInfo dependencyInfo) {
    final DependencyType dependencyType = dependencyInfo.getDependencyType();
    // Calling equals on the constant means a null dependency type yields false, so such a
    // dependency is unsupported.
    return DependencyType.JAVA.equals(dependencyType)
        || DependencyType.MAVEN.equals(dependencyType)
        || DependencyType.GRADLE.equals(dependencyType);
  }

  @Override
  public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
    // The collection goes through DependencyUtils.getFlatDeps with true before the superclass
    // groups it by sub-module under srcRoot.
    final Collection<Dependency> flatDeps = DependencyUtils.getFlatDeps(dependencies, true);
    return super.groupBySubModules(srcRoot, flatDeps);
  }
}
