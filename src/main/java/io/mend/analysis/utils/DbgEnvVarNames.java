/*
 * Names the environment variables that switch on debugging output, and turns a variable's value
 * into a regex filter. The predicate from mkMatchPredicate uses Pattern.asMatchPredicate, so a
 * string must match the whole value, not just part of it, and an unset variable lets every string
 * through.
 */
package io.mend.analysis.utils;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class DbgEnvVarNames {

    public static final String DBG_STMT_MATCH_TYPES_ID = "MEND_SAST_DEBUG_MATCH_TYPES_STMT_ID";
    public static final String DBG_STMT_MATCH_TYPES_PATTERN = "MEND_SAST_DEBUG_MATCH_TYPES_STMT_PATTERN";

    public static final String DBG_PROTOCOLS = "MEND_SAST_DEBUG_PROTOCOLS";

    public static final String DBG_START = "MEND_SAST_DEBUG_START";
    public static final String DEFAULT_SOLVER_DEBUG_LEVEL = "DEFAULT_SOLVER_DEBUG_LEVEL";
    public static final String DBG_BATCH = "MEND_SAST_DEBUG_BATCH";
    public static final String DBG_SUBBATCH = "MEND_SAST_DEBUG_SUBBATCH";
    public static final String DBG_DET_CHECK = "MEND_SAST_DEBUG_DET_CHECK";
    public static final String DBG_PROTOCOL_RESULTS = "MEND_SAST_DEBUG_PROTOCOL_RESULTS";
    public static final String DBG_EXTRA_SOURCE_FILE_PATTERNS = "MEND_SAST_DEBUG_EXTRA_SOURCE_FILE_PATTERNS";

    public static final String DBG_SOLVER_ANALYSIS_KIND = "MEND_SAST_DEBUG_SOLVER_ANALYSIS_KIND";

    public static Predicate<String> mkMatchPredicate(
            String envVarName) {
        return mkMatchPattern(envVarName).asMatchPredicate();
    }

    // an unset env var matches everything
    public static Pattern mkMatchPattern(
            String envVarName) {
        // The value is compiled as is, so a malformed regex in the variable throws
        // PatternSyntaxException here, and a value such as Foo matches only the exact string Foo.
        return Pattern.compile(System.getenv().getOrDefault(envVarName, ".*"));
    }
}
