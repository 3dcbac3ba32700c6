/*
 * Implements IExternalTypeInfo with no data behind it: every list lookup returns an empty
 * immutable list and both existence checks return false. Even mkSupertypesOrNull returns an empty
 * list rather than null, so here a null result never marks an unknown type.
 */
package io.mend.core.externaltypeinfo;

import java.util.List;

public class DummyExternalTypeInfo implements IExternalTypeInfo {

    @Override
    public List<String> mkSupertypesOrNull(String fqn) {
        return List.of();
    }

    @Override
    public List<IMethodInfo> mkMethodsForName(String classFqn, String methodName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
        return List.of();
    }

    @Override
    public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
        return List.of();
    }

    @Override
    public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
        return List.of();
    }

    @Override
    public boolean isPresent(String typeOrNamespaceFqn) {
        return false;
    }

    @Override
    public boolean instanceMethodExists(String fqnWithMethodName) {
        return false;
    }

}
