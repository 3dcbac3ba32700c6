package io.mend.analysis.types.targetSelectors;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.AnalysisCompiler.NameInScope;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.file.FileUtil;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Equality and hash code include the mutable compiler field, so changing it via the setter alters
 * both.
 */
@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PUBLIC)
@ToString
@EqualsAndHashCode
@Slf4j
public class ScopeTargetSelectorUsingState<T extends Serializable> implements TargetsSelector<T> {
  private final Set<Path> filesInScope;
  private AnalysisCompiler<T> compiler;

  public ScopeTargetSelectorUsingState(Set<Path> filesInScope) {
    // Scope paths are normalized once here so they compare equal to the normalized target paths;
    // paths that fail normalization are dropped rather than failing construction.
    this.filesInScope =
        filesInScope.stream()
            .map(FileUtil::normalizeQuietly)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
  }

  /**
   * Decides if we shall jump onto (i.e.: search) the given CallTarget.
   *
   * @param targetState: The state we want to call the target with.
   * @param callTarget: The target to call.
   * @param invocation: Only used for logging.
   * @return True if the target type is a file or a class. Otherwise true if the target type or,
   *     for an ArMethod, any type of its parameters is in the analysis scope.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean shouldJump(
      AnalysisState<T> targetState, ICallTarget callTarget, ArInvocation invocation) {

    ArType targetArType = callTarget.getArType();

    // Assumes the call target always has a type; a null type would fail here before any decision
    // is made.
    log.debug(">>shouldJump to: {}. Invocation: {}", targetArType.getFilepathOrNull(), invocation.toString());

    boolean result = false;

    // Files and classes are always jumped to, so scope filtering applies only to methods and other
    // nested types.
    if (targetArType instanceof ArFile || targetArType instanceof ArClass) {
      result = true;
    } else {
      Set<ArType> types = new HashSet<>();
      types.add(targetArType);
      if (targetArType instanceof ArMethod method) {

        // The compiler must be set through the setter before any method target is checked, since
        // the constructor leaves it null.
        assert compiler != null;
        // add all parameters of the CallTarget to the list of types to check all their types.
        Set<NameInScope> paramMapping =
            method.getParameters().stream()
                .map(param -> new NameInScope(param, targetArType))
                .collect(Collectors.toSet());

        // The receiver name is added as a pseudo-parameter so the types reachable through it also
        // count toward scope.
        String thisKeywordOrNull = targetArType.getLanguage().getThisKeywordOrNull();
        if (null != thisKeywordOrNull) {
          paramMapping.add(new NameInScope(thisKeywordOrNull, targetArType));
        }

        // Using the closure of parameter types lets an out-of-scope method still be analyzed when
        // data from in-scope files flows into it.
        Set<ArType> paramTypes = compiler.getTypesOfParamsClosure(targetState, paramMapping);
        types.addAll(paramTypes);
      }
      result = isAnyTypeInScope(types);
    }

    log.debug("<< shouldJump returns: {}", result);
    return result;
  }

  /**
   * Types without a file path are ignored; if none has a path, the result is false.
   */
  private boolean isAnyTypeInScope(Set<ArType> types) {
    Set<Path> paths =
        types.stream()
            .map(ArNode::getFilepathOrNull)
            .filter(Objects::nonNull)
            .map((String path) -> FileUtil.normalizeQuietly(Path.of(path)))
            .collect(Collectors.toSet());

    // Works only when both sides use the same normalization, otherwise equal files would fail to
    // match.
    return filesInScope.stream().anyMatch(paths::contains);
  }

  /**
   * Always returns true.
   *
   * @param targetState The analysisstate to be passed to the target ar.
   * @param importNode The import that results to the jump.
   * @return Always returns true.
   */
  @Override
  public boolean shouldJump(AnalysisState<T> targetState, ArImport importNode) {
    // Imports are never filtered by scope, unlike method targets.
    log.debug("shouldJump to: {}, by import always returns true", importNode.getImportedFilepathOrNull());
    return true;
  }
}
