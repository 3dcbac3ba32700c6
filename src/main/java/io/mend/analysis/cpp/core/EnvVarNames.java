/*
 * Holds an environment variable name as a shared string constant.
 */
package io.mend.analysis.cpp.core;

public class EnvVarNames {
    public static final String MEND_SAST_CPP_PARSER_BINARY = "MEND_SAST_CPP_PARSER_BINARY";
}
