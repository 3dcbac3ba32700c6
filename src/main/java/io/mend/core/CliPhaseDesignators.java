/*
 * Holds fixed human-readable labels for analysis phases, such as parsing, symbol-table building,
 * entry-point finding and dataflow analysis, as plain string constants with no behaviour.
 */
package io.mend.core;

public class CliPhaseDesignators {
	/**
	 * C/C++ parsing has its own label, separate from the generic PARSING_FILES one.
	 */
	public static final String PARSING_C_CPP_FILES = "Parsing C/C++ files";
	public static final String PARSING_FILES = "Parsing files";
	public static final String BUILDING_SYMBOL_TABLE = "Building symbol table";
	public static final String FINDING_LANGUAGE_SPECIFIC_ENTRY_POINTS = "Language-specific entry points";
	public static final String FINDING_LANGUAGE_AGNOSTIC_ENTRY_POINTS = "Language-agnostic entry points";
	public static final String FINDING_JAVASCRIPT_ENTRY_POINTS = "JavaScript entry points";
	public static final String PERFORMING_DATAFLOW_ANALYSIS = "Dataflow analysis";
}
