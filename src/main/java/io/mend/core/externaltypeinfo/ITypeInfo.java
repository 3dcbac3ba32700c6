package io.mend.core.externaltypeinfo;

import java.util.List;

public interface ITypeInfo {
    List<? extends IFieldInfo> getFields();
    List<? extends IMethodInfo> getMethods();
    /**
     * Linear search on exact name, so with overloads only the first listed method is returned; a
     * null methods list gives null.
     */
    default IMethodInfo getMethodByNameOrNull(final String methodName) {
        List<? extends IMethodInfo> methods = getMethods();
        if (null != methods) {
            for (IMethodInfo method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        }
        return null;
    }

    List<String> getSupertypeFqns();
    List<String> getNonStaticInnerTypeNames();
    List<String> getStaticInnerTypeNames();

    /* this list is not of FQNs, only the names of declared type parameters, such as in these examples:
     <TThrowable extends Throwable> → TThrowable
     <T extends Serializable, U> → T, U
     */
    List<String> getTypeParamNamesOrNull();
}
