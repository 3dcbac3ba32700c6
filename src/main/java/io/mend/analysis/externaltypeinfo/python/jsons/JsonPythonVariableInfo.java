/*
 * Record of a Python variable or class field built from a JSON "field" entry. It reports a root
 * class type when none is known, and merging fills in a missing type.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

@DoNotObfuscate
public class JsonPythonVariableInfo
		implements Serializable, IFieldInfo, IJsonPythonInfo, IMerger {

	private static final long serialVersionUID = 175048313807593570L;

	public String name;
	public String python_class;
	/**
	 * Kept as the JSON gave it in text form, e.g. "3" for a number.
	 */
	public String value;
	public String type_fqn;

	JsonPythonVariableInfo() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "var " + name;
	}

	@Override
	public boolean isStatic() {
		return false;
	}

	@Override
	public String getTypeFqn() {
		// A missing type is reported as the root class rather than null, so callers always get a
		// type name.
		return null == type_fqn ? PythonFqnUtil.ROOT_CLASS_FQN : type_fqn;
	}

	@Override
	public void merge(Object other) {
		if (!(other instanceof JsonPythonVariableInfo otherForSameFqn)) {
			return;
		}
		// The first known type wins; a type already held is not replaced.
		if (this.type_fqn == null) {
			this.type_fqn = otherForSameFqn.type_fqn;
		}
	}

	@Override
	public boolean isMergeable(Object other) {
		return other instanceof JsonPythonVariableInfo;
	}
}
