/*
 * Record of a name that stands for another module, given as a dotted module name; it has no merge
 * support.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

@DoNotObfuscate
public class JsonPythonModuleReferenceInfo implements Serializable, IJsonPythonInfo {

	private static final long serialVersionUID = -1L;

	public String name;
	public String refed_module_fqn;

	JsonPythonModuleReferenceInfo() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Gives e.g. "module_reference np to numpy".
		return "module_reference " + name + " to " + refed_module_fqn;
	}
}
