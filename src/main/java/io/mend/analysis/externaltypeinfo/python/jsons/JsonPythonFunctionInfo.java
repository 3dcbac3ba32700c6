/*
 * Record of a Python function or builtin built from a JSON entry. It holds the name, an optional
 * return type, the argument spec parsed by Gson, and callback bindings. The return type is turned
 * into a module type name when read. Merging only fills in a missing return type.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@DoNotObfuscate
public class JsonPythonFunctionInfo
		implements Serializable, IMethodInfo, IJsonPythonInfo, IMerger {

	private static final long serialVersionUID = 175048313807593570L;

	@DoNotObfuscate
	public static class Fullargspec implements Serializable {
		public List<String> args;
		public String varargs;
		public String varkw;
		public int num_defaults;
		public List<String> kwonlyargs;
		public List<String> kwonlydefaults_keys;

		/**
		 * Empty lists stand in for missing keys, and num_defaults stays 0.
		 */
		public Fullargspec() {
			this.args = new LinkedList<>();
			this.kwonlyargs = new LinkedList<>();
			this.kwonlydefaults_keys = new LinkedList<>();
		}
	}

	public String name;
	public String return_type_fqn;

	public Fullargspec fullargspec;
	/**
	 * Stays null when the JSON has no "callbackBindings" key.
	 */
	public Map<Integer, Map<Integer, Integer>> callbackBindings;
	private boolean isStatic;

	public JsonPythonFunctionInfo() {
		fullargspec = new Fullargspec();
		isStatic = false;
	}

	@Override
	public String toString() {
		return "function " + name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> getCallbackBindings() {
		return callbackBindings;
	}

	@Override
	public boolean isStatic() {
		return isStatic;
	}

	@Override
	public String getReturnTypeFqnOrNull() {
		// A missing return type stays null instead of being passed to the converter.
		if (null == return_type_fqn) {
			return null;
		}
		// The stored text is dot-separated and is converted on every call, never cached.
		return PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(return_type_fqn);
	}

	@Override
	public String getGenericSignatureOrNull() {
		return null;
	}

	@Override
	public List<String> getTypeParamNamesOrNull() {
		return null;
	}

	@Override
	public void merge(Object other) {
		if (!(other instanceof JsonPythonFunctionInfo otherForSameFqn)) {
			return;
		}
		// The first non-null return type wins, so merging two records that both have one keeps
		// this record's.
		if (this.return_type_fqn == null) {
			this.return_type_fqn = otherForSameFqn.return_type_fqn;
		}
	}

	@Override
	public boolean isMergeable(Object other) {
		return other instanceof JsonPythonFunctionInfo;
	}

}
