/*
 * Answers lookups about external Python modules, classes and functions by reading JSON records
 * through the wrapped BasicExternalTypeInfo. mkModuleInfos fetches module records, and mkTypeInfos
 * descends from those records along the remaining FQN components. The method, field and
 * instance-method searches walk a type and its supertypes with a worklist. Supertype names arrive
 * in dotted form and are converted by PythonFqnUtil before they are looked up again.
 */
package io.mend.analysis.python.core;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.analysis.externaltypeinfo.python.jsons.IJsonPythonInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonClassInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonFunctionInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonModuleInfo;
import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IContainerInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.IModuleInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.util.FqnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class PythonExternalTypeInfo implements IExternalTypeInfo {

	private final BasicExternalTypeInfo basicExternalTypeInfo;
	
	public PythonExternalTypeInfo(BasicExternalTypeInfo basicExternalTypeInfo) {
		// Fails at once with NullPointerException when no backing store is given.
		this.basicExternalTypeInfo = Objects.requireNonNull(basicExternalTypeInfo);
	}

	@Override
	public List<IMethodInfo> mkMethodsForName(String containerFqn, String methodName,
			boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
		// The worklist is popped from the end, so the search is depth-first; seen stops repeat
		// visits when a hierarchy has diamonds or cycles.
		ArrayList<IMethodInfo> result = new ArrayList<>();
		ArrayList<String> work = new ArrayList<>();
		work.add(containerFqn);
		HashSet<String> seen = new HashSet<>(work);
		while (!work.isEmpty()) {
			String cur = work.remove(work.size() - 1);
			List<? extends IModuleInfo> moduleInfos = mkModuleInfos(cur);
			// Module-level functions match by name only, without the static filter that is applied
			// to type members below.
			for (IModuleInfo moduleInfo: moduleInfos)
				for (IMethodInfo methodInfo: moduleInfo.getFunctions()) {
					if (methodName.equals(methodInfo.getName()))
						result.add(methodInfo);
				}
			List<? extends ITypeInfo> typeInfos = mkTypeInfos(cur);
			for (ITypeInfo typeInfo: typeInfos) {
				for (IMethodInfo methodInfo: typeInfo.getMethods())
					if (methodName.equals(methodInfo.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || methodInfo.isStatic()))
						result.add(methodInfo);
				// A field with the requested name is also reported as a method, wrapped by
				// mkMethodInfoFromFieldInfo.
				for (IFieldInfo fieldInfo: typeInfo.getFields()) {
					if (methodName.equals(fieldInfo.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || fieldInfo.isStatic()))
						result.add(mkMethodInfoFromFieldInfo(fieldInfo));
				}
				// Without alsoInherited, only the types of the starting FQN are searched, so the
				// loop runs once.
				if (alsoInherited)
					for (String dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
						String supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
						if (seen.add(supertypeFqn))
							work.add(supertypeFqn);
					}
			}
		}
		return result;
	}

	private static IMethodInfo mkMethodInfoFromFieldInfo(IFieldInfo fieldInfo) {
		// Only the name is carried over; every other property of the result keeps its default.
		JsonPythonFunctionInfo result = new JsonPythonFunctionInfo();
		result.name = fieldInfo.getName();
		// TODO add other fields
		return result;
	}

	@Override
	public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName,
			boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
		ArrayList<IFieldInfo> result = new ArrayList<>();
		ArrayList<String> work = new ArrayList<>();
		work.add(classFqn);
		HashSet<String> seen = new HashSet<>(work);
		while (!work.isEmpty()) {
			String cur = work.remove(work.size() - 1);
			List<? extends ITypeInfo> typeInfos = mkTypeInfos(cur);
			// For each FQN, type fields are collected before the module-level fields of the same
			// FQN.
			for (ITypeInfo typeInfo: typeInfos) {
				for (IFieldInfo fieldInfo: typeInfo.getFields())
					if (fieldName.equals(fieldInfo.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || fieldInfo.isStatic()))
						result.add(fieldInfo);
				if (alsoInherited)
					for (String dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
						String supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
						if (seen.add(supertypeFqn))
							work.add(supertypeFqn);
					}
			}

			List<? extends IModuleInfo> moduleInfos = mkModuleInfos(cur); 
			for (IModuleInfo moduleInfo: moduleInfos)
				for (IFieldInfo fieldInfo : moduleInfo.getFields())
					if (fieldName.equals(fieldInfo.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || fieldInfo.isStatic()))
						result.add(fieldInfo);
		}
		return result;
	}

	@Override
	public boolean isPresent(String fqn) {
		// Only FQNs whose last component starts with one of the three prefixes in
		// mkJsonClassForPrefixOrNull can be present; any other prefix, or none, gives false
		// without consulting the store.
		String lastCompoPfix = FqnUtils.mkPfixOfLastComponentOrNull(fqn);
		if (null == lastCompoPfix)
			return false;
		
		Class<?> jsonClassForPfix = mkJsonClassForPrefixOrNull(lastCompoPfix);
		if (null == jsonClassForPfix)
			return false;

		return this.basicExternalTypeInfo.isPresent(fqn, jsonClassForPfix);
	}

	private Class<?> mkJsonClassForPrefixOrNull(String pfix) {
		return switch (pfix) {
		case "/fu:" -> JsonPythonFunctionInfo.class;
		case "/mo:" -> JsonPythonModuleInfo.class;
		case "/ty:" -> JsonPythonClassInfo.class;
		default -> null;
		};
	}

	@Override
	public boolean instanceMethodExists(String fqnWithMethodName) {
		// Text after this slash is the method name and text before it is the type FQN; with no
		// slash the result is false.
		int lastSlashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqnWithMethodName, 0);
		if (-1 == lastSlashIdx)
			return false;
		String methodName = fqnWithMethodName.substring(1 + lastSlashIdx);
		String fqn = fqnWithMethodName.substring(0, lastSlashIdx);
		
		ArrayList<String> work = new ArrayList<>();
		work.add(fqn);
		HashSet<String> seen = new HashSet<>(work);
		while (!work.isEmpty()) {
			String cur = work.remove(work.size() - 1);
			List<? extends ITypeInfo> typeInfos = mkTypeInfos(cur);
			// Supertypes are always followed here, and the first non-static method with the name
			// ends the search with true.
			for (ITypeInfo typeInfo: typeInfos) {
				for (IMethodInfo methodInfo: typeInfo.getMethods())
					if (methodName.equals(methodInfo.getName()) && !methodInfo.isStatic())
						return true;
				for (String dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
					String supertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
					if (seen.add(supertypeFqn))
						work.add(supertypeFqn);
				}
			}
		}
		return false;
	}

	@Override
	public List<String> mkSupertypesOrNull(String fqn) {
		// Only direct supertypes are returned, deduplicated and sorted by the TreeSet; an unknown
		// type gives an empty list rather than null.
		TreeSet<String> result = new TreeSet<>();
		List<? extends ITypeInfo> typeInfos = mkTypeInfos(fqn);
		for (ITypeInfo typeInfo: typeInfos)
			for (String dotSeparatedSupertypeFqn: typeInfo.getSupertypeFqns()) {
				String prefixedSupertypeFqn = PythonFqnUtil.mkFqnForTypeInModuleFromDotSeparatedFqn(dotSeparatedSupertypeFqn);
				result.add(prefixedSupertypeFqn);
			}
		return new ArrayList<>(result);
	}

	@Override
	public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
		// The FQN is split into the module prefix, which is looked up as modules, and the rest,
		// which is broken into prefixed components and matched member by member inside each module
		// record.
		String moduleFqn = PythonFqnUtil.mkModuleFqnPrefixOrEmpty(fqn);
		List<? extends IModuleInfo> moduleInfos = mkModuleInfos(moduleFqn);
		String innerFqn = fqn.substring(moduleFqn.length());
		List<String> splitInnerFqn = FqnUtils.splitIntoPrefixedComponents(innerFqn);
		
		ArrayList<IJsonPythonInfo> intermediateResult = new ArrayList<>();
		for (IModuleInfo moduleInfo: moduleInfos)
			fillInMatchingComponents(0, splitInnerFqn, (JsonPythonModuleInfo)moduleInfo, intermediateResult);
		
		ArrayList<ITypeInfo> result = new ArrayList<>();
		// Matches that are not types, such as functions, are dropped; when the inner part is
		// empty, the module record itself is the only candidate.
		for (IJsonPythonInfo inner: intermediateResult)
			if (inner instanceof ITypeInfo ti)
				result.add(ti);
		return result;
	}
	private static void fillInMatchingComponents(int i, List<String> splitIntoPrefixedComponents, IJsonPythonInfo jsonPythonInfo, List<IJsonPythonInfo> accu) {
		// Reaching the end of the components records the current node. A non-container met earlier
		// ends that branch, and several members sharing one name each start their own branch.
		if (i >= splitIntoPrefixedComponents.size()) {
			accu.add(jsonPythonInfo);
			return;
		}
		if (jsonPythonInfo instanceof IContainerInfo ci) {
			String prefixedMemberName = splitIntoPrefixedComponents.get(i);
			Collection<?> memberInfos = ci.getMemberInfosByPrefixedMemberName(prefixedMemberName);
			for (Object memberInfo: memberInfos)
				if (memberInfo instanceof IJsonPythonInfo pi)
					fillInMatchingComponents(i+1, splitIntoPrefixedComponents, pi, accu);
		}
	}

	@Override
	public List<? extends IModuleInfo> mkModuleInfos(String fqn) {
		ArrayList<JsonPythonModuleInfo> results = new ArrayList<>();
		results.addAll(this.basicExternalTypeInfo.mkObjects(fqn, JsonPythonModuleInfo.class));
		// The FQN is looked up both as given and with every dot replaced by "/mo:", so "a.b" is
		// also tried as "a/mo:b". The two result lists are concatenated; without a dot, both calls
		// get the same string.
		String fqnWithDotsReplacedBySlashMo = fqn.replace(".", "/mo:");
		results.addAll(this.basicExternalTypeInfo.mkObjects(fqnWithDotsReplacedBySlashMo, JsonPythonModuleInfo.class));
		return results;
	}
}
