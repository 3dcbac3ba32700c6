/*
 * A syntax-tree node that also carries two strings, orig_file and parsed_file.
 */
package io.mend.analysis.python.core;

import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate
public class PythonFileAstNode extends PythonAstNode {
	public String orig_file;
	public String parsed_file;
}
