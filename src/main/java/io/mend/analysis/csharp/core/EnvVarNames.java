/*
 * Names the environment variable that gives the C# parser executable's path.
 */
package io.mend.analysis.csharp.core;

public class EnvVarNames {

    public static final String MEND_SAST_CSHARP_PARSER_BINARY = "MEND_SAST_CSHARP_PARSER_BINARY";

}
