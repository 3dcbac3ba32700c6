/*
 * Names a translated Python JSON record so it can be matched by member name.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

public interface IJsonPythonInfo {

	public String getName();
}
