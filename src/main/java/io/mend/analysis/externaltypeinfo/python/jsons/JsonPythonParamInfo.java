/*
 * Record of one Python parameter: its name and whether it has a default, a single star or a double
 * star.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

@DoNotObfuscate
public class JsonPythonParamInfo implements Serializable, IJsonPythonInfo {

	private static final long serialVersionUID = 175048313807593570L;

	public String name;
	/**
	 * These flags start false unless set.
	 */
	public boolean hasDefault;
	public boolean hasStar;
	public boolean hasDoubleStar;

	JsonPythonParamInfo() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "param " + name;
	}
}
