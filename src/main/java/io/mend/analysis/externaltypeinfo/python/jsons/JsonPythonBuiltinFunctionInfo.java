/*
 * Record of a builtin Python function that holds only its name and merges with any other builtin
 * function record.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

@DoNotObfuscate
public class JsonPythonBuiltinFunctionInfo implements Serializable, IMerger, IJsonPythonInfo {

	private static final long serialVersionUID = 175048313807593570L;

	public String name;

	JsonPythonBuiltinFunctionInfo() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "builtin_function " + name;
	}

	/**
	 * With only a name held, there is nothing to combine.
	 */
	@Override
	public void merge(Object other) {
	}

	@Override
	public boolean isMergeable(Object other) {
		return other instanceof JsonPythonBuiltinFunctionInfo;
	}
}
