/*
 * Record of a Python module built from a JSON "module" entry. It holds functions, variables and
 * classes, with the fqn standing in as the name. Member lookup by prefixed name goes through the
 * shared helper. Merging combines the three member lists of another record for the same module.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.IModuleInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.externaltypeinfoutil.ExternalTypeInfoUtil;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonPythonModuleInfo
		implements Serializable, IMerger, IJsonPythonInfo, IModuleInfo {

	private static final long serialVersionUID = 175048313807593570L;

	/**
	 * Serves both as toString text and as the name.
	 */
	public String fqn;
	/**
	 * The lists are final and filled by the translator after construction.
	 */
	public final List<JsonPythonFunctionInfo> methods;
	public final List<JsonPythonVariableInfo> variables;
	public final List<JsonPythonClassInfo> classes;

	public JsonPythonModuleInfo() {
		this.methods = new LinkedList<>();
		this.variables = new LinkedList<>();
		this.classes = new LinkedList<>();
	}

	@Override
	public String toString() {
		return "module " + fqn;
	}

	@Override
	public String getName() {
		return fqn;
	}

	@Override
	public void merge(Object other) {
		// Anything other than a module record is ignored.
		if (!(other instanceof JsonPythonModuleInfo otherForSameFqn)) {
			return;
		}
		// fqn is kept; only the member lists are combined, keyed on their toString text.
		ExternalTypeInfoUtil.mergeBasedOnToString(this.methods, otherForSameFqn.methods);
		ExternalTypeInfoUtil.mergeBasedOnToString(this.variables, otherForSameFqn.variables);
		ExternalTypeInfoUtil.mergeBasedOnToString(this.classes, otherForSameFqn.classes);
	}

	@Override
	public boolean isMergeable(Object other) {
		return other instanceof JsonPythonModuleInfo;
	}

	@Override
	public List<String> getPrefixedMemberNames() {
		return ContainerInfoUtil.getPrefixedMemberNames(methods, variables, classes);
	}

	@Override
	public List<?> getMemberInfosByPrefixedMemberName(String prefixedMemberName) {
		return ContainerInfoUtil.getMemberInfosByPrefixedMemberName(prefixedMemberName, methods, variables, classes);
	}

	/**
	 * The functions are exposed through the method-info view, live.
	 */
	@Override
	public List<? extends IMethodInfo> getFunctions() {
		return methods;
	}

	/**
	 * Module variables are served as fields.
	 */
	@Override
	public List<? extends IFieldInfo> getFields() {
		return variables;
	}
}
