/*
 * Maps between member lists and names prefixed by member kind, shared by the class and module
 * records. Functions get "/fu:", variables "/va:" and classes "/ty:". getPrefixedMemberNames
 * builds such names, and getMemberInfosByPrefixedMemberName reads the prefix back to pick one list
 * and filter it by name.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import java.util.ArrayList;
import java.util.List;

public class ContainerInfoUtil {

	public static List<?> getMemberInfosByPrefixedMemberName(String prefixedMemberName, List<JsonPythonFunctionInfo> methods,
			List<JsonPythonVariableInfo> variables, List<JsonPythonClassInfo> classes) {
		// The name must hold at least four characters, or substring throws.
		String pfix = prefixedMemberName.substring(0, 4);
		List<? extends IJsonPythonInfo> members;
		switch (pfix) {
		case "/fu:": {
			members = methods;
			break;
		}
		case "/va:": {
			members = variables;
			break;
		}
		case "/ty:": {
			members = classes;
			break;
		}
		// An unknown prefix gives an empty immutable list, not null.
		default: {
			return List.of();
		}
		}
		List<IJsonPythonInfo> result = new ArrayList<>();
		String simpleMemberName = prefixedMemberName.substring(4);
		// The list is scanned in full, so "/fu:run" returns every function named "run", duplicates
		// included.
		for (IJsonPythonInfo member : members) {
			if (member.getName().equals(simpleMemberName)) {
				result.add(member);
			}
		}
		return result;
	}

	public static List<String> getPrefixedMemberNames(List<JsonPythonFunctionInfo> methods, List<JsonPythonVariableInfo> variables,
			List<JsonPythonClassInfo> classes) {
		ArrayList<String> result = new ArrayList<>();
		for (JsonPythonFunctionInfo child : methods) {
			result.add("/fu:" + child.name);
		}
		for (JsonPythonVariableInfo child : variables) {
			result.add("/va:" + child.name);
		}
		for (JsonPythonClassInfo child : classes) {
			result.add("/ty:" + child.name);
		}
		return result;
	}
}
