/*
 * Record of a Python class built from a JSON "type" entry. It holds methods, fields, nested
 * classes and superclass names. It serves these as a type and as a member container through the
 * shared prefixed-name helper. Merging folds another record's three member lists into this one.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.core.externaltypeinfo.IContainerInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.externaltypeinfoutil.ExternalTypeInfoUtil;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonPythonClassInfo
		implements Serializable, IMerger, ITypeInfo, IContainerInfo, IJsonPythonInfo {

	private static final long serialVersionUID = 175048313807593570L;

	public String name;
	public String python_class;
	public List<String> superclass_fqns;
	public List<JsonPythonFunctionInfo> methods;
	public List<JsonPythonVariableInfo> fields;
	public List<JsonPythonClassInfo> classes;

	/**
	 * The lists start empty and non-null, so the translator can add children and callers can
	 * iterate without null checks.
	 */
	JsonPythonClassInfo() {
		this.superclass_fqns = new LinkedList<>();
		this.methods = new LinkedList<>();
		this.fields = new LinkedList<>();
		this.classes = new LinkedList<>();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "class " + name;
	}

	@Override
	public void merge(Object other) {
		// Any other kind of object is ignored and nothing changes.
		if (!(other instanceof JsonPythonClassInfo otherForSameFqn)) {
			return;
		}
		// Only the three member lists are combined, through a helper keyed on toString text such
		// as "function run". name, python_class and superclass_fqns stay as they are.
		ExternalTypeInfoUtil.mergeBasedOnToString(this.methods, otherForSameFqn.methods);
		ExternalTypeInfoUtil.mergeBasedOnToString(this.fields, otherForSameFqn.fields);
		ExternalTypeInfoUtil.mergeBasedOnToString(this.classes, otherForSameFqn.classes);
	}

	@Override
	public boolean isMergeable(Object other) {
		return other instanceof JsonPythonClassInfo;
	}

	/**
	 * Returns the live list, so changes by a caller show up in this record.
	 */
	@Override
	public List<? extends IFieldInfo> getFields() {
		return fields;
	}

	@Override
	public List<? extends IMethodInfo> getMethods() {
		return methods;
	}

	@Override
	public List<String> getSupertypeFqns() {
		return superclass_fqns;
	}

	/**
	 * No inner type names are reported, static or not; nested classes are reached only through the
	 * prefixed member names.
	 */
	@Override
	public List<String> getNonStaticInnerTypeNames() {
		return List.of();
	}

	@Override
	public List<String> getStaticInnerTypeNames() {
		return List.of();
	}

	@Override
	public List<String> getTypeParamNamesOrNull() {
		// Python classes here carry no type parameters, so null is returned rather than an empty
		// list.
		return null;
	}

	@Override
	public List<?> getMemberInfosByPrefixedMemberName(String prefixedMemberName) {
		// The fields list is passed where the helper expects variables, so "/va:x" finds field x.
		return ContainerInfoUtil.getMemberInfosByPrefixedMemberName(prefixedMemberName, methods, fields, classes);
	}

	@Override
	public List<String> getPrefixedMemberNames() {
		return ContainerInfoUtil.getPrefixedMemberNames(methods, fields, classes);
	}
}
