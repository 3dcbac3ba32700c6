package io.mend.core;

/**
 * Language-specific hooks for matching type fqns against patterns; the defaults fit languages with
 * no special cases.
 */
public interface IFqnLanguageMatcher {
    /** provide a protocol-like type fqn, e.g., "foo.bar.MyClass[types=abc]::type". If checking children of a ProtocolNode, be careful to normalize the full type fqn before appending .childName! */
    String normalizeToProtocolFqn(String fqn);

    /** provide a protocol-like type fqn, e.g., "foo.bar.MyClass[types=abc]::type". Only the type is looked at, the type param is ignored. */
    boolean isSomeArrayType(String typeFqn);

    /**
     * OVERRIDE for languages needing tripleStar corpus tests for named arguments.
     *
     * Checks for the edge cases in TripleStar where matching named parameters could match the call with a different
     * parameter or without.
     * Also looks at positional arguments in the call that follow the named parameter in the template.
     * */
    default boolean canTripleStarPatternMatchNamedArguments() {
        return false;
    };

    /** OVERRIDE for another implementation. The default is the main one. Change this for special cases. */
    default int getMethodInvocationMatcherGeneration() {
        // Generation 1 is the default matcher; a language returns another value only to pick a
        // different implementation.
        return 1;
    }

    /** OVERRIDE for special cases, where fqns of objects and class fields have to be handled differently. */
    default boolean checkLanguageSpecificMatch(String protocolStyleFqn, String arStyleTypeFqn, String getTypeFqn) {
        return false;
    }

    /** OVERRIDE for languages for which some "matching parties" can't have types (e.g. remote api calls or functions).
     *
     * @return true if the given string looks like one. (It's ok to say true even if it isn't, but this *might* cause some
     * less optimal filtering as a result.) ("No"-results should be 100% reliable.)
     */
    default boolean looksLikeATypeFqnForIdentifier(String identOrTypeFqn) {
        return false;
    }

    /** OVERRIDE for languages with an "unknown" type which isn't related to anything else.
     *
     * @return true if the given string looks like one. (It's ok to say true even if it isn't, but this *might* cause some
     * less optimal filtering as a result.) ("No"-results should be 100% reliable.)
     */
    default boolean looksLikeATypeFqnForTypeAnalysisResult(String identOrTypeFqn) {
        // Defaults to true, so filtering by type analysis results stays permissive unless a
        // language narrows it.
        return true;
    }

    /**
     * OVERRIDE to return true for languages that do have a builtin root class (e.g. Object).
     */
    default boolean isRootClassFqn(String classFqnOrNull) {
        return false;
    }

    /**
     * Returning true lets the check fall back to an identifier that cannot be resolved.
     */
    default boolean cvcCheckShouldUseNonresolvableIdentifierAsFallback() {
        return false;
    } // default (normal languages) are false.

    /**
     * When true, pattern parameters that are not named are treated as optional during matching.
     */
    default boolean allNonNamedParametersInPatternsAreOptional() {
        return false;
    }
}
