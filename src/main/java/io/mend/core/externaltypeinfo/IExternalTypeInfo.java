/*
 * Looks up external type, method, field and module descriptions by fully qualified name, where
 * implementers supply the raw lookups and the default methods build on mkTypeInfos. A dotted name
 * such as "a.B.run" is split at its last dot into an owner type ("a.B") and a member name ("run").
 * getMethodInfoOrNull first searches the owner's type infos and then falls back to types
 * registered as "__builtin__". getParamIndexToCallbackIndexBindingsOrNull reads callback bindings
 * from the method found that way. mkModuleInfos yields an empty list unless overridden.
 */
package io.mend.core.externaltypeinfo;

import java.util.List;
import java.util.Map;

public interface IExternalTypeInfo {
    List<IMethodInfo> mkMethodsForName(String inclusionTypeName, String methodName, boolean isStatic, boolean isMethodOwnerExtended);
    List<IFieldInfo> mkFieldsForName(String inclusionTypeName, String fieldName, boolean isStatic, boolean isFieldOwnerExtended);
    boolean isPresent(String typeName);
    boolean instanceMethodExists(String fqnWithMethodName);
    List<String> mkSupertypesOrNull(String typeFQN);
    List<? extends ITypeInfo> mkTypeInfos(String typeFqn);

    default List<? extends IModuleInfo> mkModuleInfos(String moduleFqn) {
        return List.of();
    }

    /**
     * Returns the first type info for the owner that declares a method with the last segment's
     * name. For example, "a.B.run" queries mkTypeInfos("a.B") and looks for "run". A name without
     * a dot gives null.
     */
    default ITypeInfo getContainingClassTypeInfoOrNull(final String fqnWithMethodName) {
        int lastDotIdx = fqnWithMethodName.lastIndexOf('.');
        if (-1 == lastDotIdx) {
            return null;
        }
        List<? extends ITypeInfo> typeInfos = mkTypeInfos(fqnWithMethodName.substring(0,lastDotIdx));
        String methodName = fqnWithMethodName.substring(1+lastDotIdx);
        for (ITypeInfo typeInfo : typeInfos) {
            if (null != typeInfo.getMethodByNameOrNull(methodName)) {
                return typeInfo;
            }
        }
        return null;
    }

    default IMethodInfo getMethodInfoOrNull(final String fqnWithMethodName) {
        String methodName = getMethodNameOrNull(fqnWithMethodName);
        if (null != methodName) {
            // Both this call and getMethodNameOrNull split at the same last dot, so the method
            // looked up below is the one this type was chosen for.
            ITypeInfo containingClassInfo = getContainingClassTypeInfoOrNull(fqnWithMethodName);
            if (containingClassInfo != null) {
                return containingClassInfo.getMethodByNameOrNull(methodName);
            } else {
                // Could be a built-in method, so pass on
                ITypeInfo builtinTypeInfo = getBuiltinTypeInfoOrNull(methodName);
                if (builtinTypeInfo != null) {
                    return builtinTypeInfo.getMethodByNameOrNull(methodName);
                }
            }
        }
        return null;
    }
    /**
     * Matches on the bare method name only, across all types returned for the literal key
     * "__builtin__", and returns the first that declares it.
     */
    default ITypeInfo getBuiltinTypeInfoOrNull(final String methodName){
        List<? extends ITypeInfo> typeInfos = mkTypeInfos("__builtin__");
        for (ITypeInfo typeInfo : typeInfos) {
            if (null != typeInfo.getMethodByNameOrNull(methodName)) {
                return typeInfo;
            }
        }
        return null;
    }

    default String getMethodNameOrNull(final String fqnWithMethodName) {
        int lastDotIdx = fqnWithMethodName.lastIndexOf('.');
        if (-1 == lastDotIdx) {
            return null;
        }
        return fqnWithMethodName.substring(1+lastDotIdx);
    }

    /**
     * Yields null when the name is null, no method is found, the method has no bindings, or the
     * map has no entry for callbackIndex.
     */
    default Map<Integer, Integer> getParamIndexToCallbackIndexBindingsOrNull(final String fqnWithMethodName, int callbackIndex) {
        if(fqnWithMethodName == null)
            return null;

        IMethodInfo methodInfoOrNull = getMethodInfoOrNull(fqnWithMethodName);

        //Method does not exist or callback binding does not exist
        if(methodInfoOrNull == null || methodInfoOrNull.getCallbackBindings() == null)
            return null;

        Map<Integer, Map<Integer, Integer>> callbackBindings = methodInfoOrNull.getCallbackBindings();
        return callbackBindings.get(callbackIndex);
    }
}
