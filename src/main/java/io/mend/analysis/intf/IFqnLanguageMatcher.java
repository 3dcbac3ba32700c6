package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;

import java.util.Set;

/**
 * Per-language hooks for fqn matching; every default here turns the language specific behaviour
 * off, so implementations only override what their language needs.
 */
public interface IFqnLanguageMatcher {
  /**
   * Brings an fqn string into the form used by the protocol.
   */
  String normalizeToProtocolFqn(String fqn);

  /**
   * Language specific matching of a protocol style fqn against the AR style fqn and the type fqn.
   * The default does no language specific matching.
   */
  default boolean checkLanguageSpecificMatch(String pattern, String arFqnToCheck, String typeFqnToCheck) {
    return false;
  }

  default boolean looksLikeATypeFqnForIdentifier(String identOrTypeFqn) {
    return false;
  }

  default boolean looksLikeATypeFqnForTypeAnalysisResult(String identOrTypeFqn) {
    // Unlike the identifier check, type analysis results are treated as type fqns unless a
    // language says otherwise.
    return true;
  }

  default boolean isRootClassFqn(String classFqnOrNull) {
    return false;
  }

  default boolean cvcCheckShouldUseNonresolvableIdentifierAsFallback() {
    return false;
  }

  default boolean canTripleStarPatternMatchNamedArguments() {
    return false;
  }

  default boolean allNonNamedParametersInPatternsAreOptional() {
    return false;
  }

  /**
   * Determines whether the given type fqn denotes some array type.
   */
  boolean isSomeArrayType(String typeFqn);

  /**
   * Generation 1 unless a language overrides it; callers may pick a matcher variant by this
   * number.
   */
  default int getMethodInvocationMatcherGeneration(){
    return 1;
  }

  /**
   * Number of bytes of a long value.
   */
  default int getLongByteCount() {
    return Long.BYTES;
  }

  /**
   * @return a set with an arNode for each alias that defines the passed ident
   */
  default Set<ArNode> locateAliasesDefiningIdentifier(ArIdentifier ident) {
    return Set.of();
  }
}
