/*
 * Enumerates the supported source languages, each with fixed settings. The settings are whether
 * types contained directly in a class are reachable without a this-prefix, whether external type
 * info is needed, the this and super keywords, and an engine id. The keywords are null where a
 * language has none: Rust has no super keyword and Python no this keyword. Other capabilities,
 * such as method overloading, memory analysis, and Python's implicit this argument with an
 * explicit this parameter, are not stored. They are derived by comparing the receiver against
 * specific constants.
 */
package io.mend.core;

import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate("used by JSON dtos")
public enum Language {
    Rust( true , true , "self", null , '}'),
    Cpp( true , true , "this", "super", 'p'),
    Python( false , true , null, "super" , 'h'),
    JavaScript( false , true , "this", "super", 'l'),
    CSharp( true , true , "this", "base" , 'f'),
    Java( true , true , "this", "super" , 'e');

    private final boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
    private final boolean needsExternalTypeInfo;
    private final String thisKeywordOrNull;
    private final String superKeywordOrNull;
    /**
     * Each constant passes a char literal here, so the stored id is that character's code.
     */
    private final int engineId;

    Language(boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix, boolean needsExternalTypeInfo, String thisKeywordOrNull, String superKeywordOrNull, int engineId) {
        this.directlyContainedTypesOfClassAreAccessibleWOThisPrefix = directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
        this.needsExternalTypeInfo = needsExternalTypeInfo;
        this.thisKeywordOrNull = thisKeywordOrNull;
        this.superKeywordOrNull = superKeywordOrNull;
        this.engineId = engineId;
    }

    public boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix() {
        return directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
    }

    public boolean needsExternalTypeInfo() {
        return needsExternalTypeInfo;
    }

    public String getThisKeywordOrNull() {
        return thisKeywordOrNull;
    }

    public String getSuperKeywordOrNull() {
        return superKeywordOrNull;
    }

    public int getEngineId() {
        return engineId;
    }

    /**
     * Only Python returns true; every other constant returns false.
     */
    public boolean canAccessFieldsOfSubclassInSuperclass() {
        return this == Python;
    }

    public boolean supportsMethodOverloading() {
        return this == CSharp || this == Java || this == Cpp;
    }

    public boolean getCallsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam() {
        return this == Python;
    }

    public boolean wantMemoryAnalysis() {
        return this == Cpp;
    }
}
