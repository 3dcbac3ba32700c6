/*
 * Holds the name of the environment variable that points at the Python parser executable.
 */
package io.mend.analysis.python.core;

public class EnvVarNames {
    public static final String MEND_SAST_PYTHON_PARSER_BINARY = "MEND_SAST_PYTHON_PARSER_BINARY";

}
