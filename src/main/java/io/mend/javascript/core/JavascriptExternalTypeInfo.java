/*
 * Answers external type queries for JavaScript by looking up one JSTypeInfoDto per fully qualified
 * name through the wrapped BasicExternalTypeInfo. Most queries go through mkTypeInfoOrNull. Method
 * and field queries then filter that one type's members by exact name and, when asked, by static
 * flag, while presence and supertype queries only check or read the lookup result. An unknown name
 * gives an empty list, false or null depending on the query.
 */
package io.mend.javascript.core;

import io.mend.analysis.externaltypeinfo.javascript.JSTypeInfoDto;
import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JavascriptExternalTypeInfo implements IExternalTypeInfo {

    private final BasicExternalTypeInfo basicExternalTypeInfo;

    public JavascriptExternalTypeInfo(BasicExternalTypeInfo basicExternalTypeInfo) {
        this.basicExternalTypeInfo = basicExternalTypeInfo;
    }

    /**
     * Returns null when the lookup finds no matching entry; each caller turns that into its own
     * empty result.
     */
    private ITypeInfo mkTypeInfoOrNull(String fqn) {
        log.debug("mkTypeInfoOrNull: fqn:{}", fqn);

        return basicExternalTypeInfo.mkFirstObjectOrNull(fqn, JSTypeInfoDto.class);
    }

    @Override
    public List<? extends ITypeInfo> mkTypeInfos(String fqn) {
        var ti = mkTypeInfoOrNull(fqn);
        // Wraps the lookup in a list of at most one element, empty when nothing is found.
        return null == ti ? List.of() : List.of(ti);
    }

    @Override
    public List<IMethodInfo> mkMethodsForName(String classFqn, String methodName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
        log.debug("mkMethodsForName: classFqn:{}, methodName:{}, onlyStaticRatherThanBothStaticAndNonStatic:{}, alsoInherited:{}", classFqn, methodName, onlyStaticRatherThanBothStaticAndNonStatic, alsoInherited);

        List<IMethodInfo> result = List.of();

        var typeInfo = mkTypeInfoOrNull(classFqn);

        // Unknown types and types with no method list both produce the empty list.
        if (typeInfo != null && typeInfo.getMethods() != null) {
            result = typeInfo.getMethods().stream()
                    .filter(m -> m.getName().equals(methodName))
                    .map(IMethodInfo.class::cast)
                    .toList();
            // With the flag false, static and non-static methods alike are kept; with true, only
            // static ones. For a type with a static foo and an instance foo, a query for "foo"
            // returns two entries or one entry respectively.
            if (onlyStaticRatherThanBothStaticAndNonStatic) {
                result = result.stream().filter(IMethodInfo::isStatic).toList();
            }
        }

        return result;
    }

    @Override
    public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited) {
        log.debug("mkFieldsForName: classFqn:{}, fieldName:{}, onlyStaticRatherThanBothStaticAndNonStatic:{}, alsoInherited:{}", classFqn, fieldName, onlyStaticRatherThanBothStaticAndNonStatic, alsoInherited);

        List<IFieldInfo> result = List.of();

        var typeInfo = mkTypeInfoOrNull(classFqn);

        // Same filtering as for methods: exact field name first, then static-only when the flag is
        // set.
        if (typeInfo != null && typeInfo.getFields() != null) {
            result = typeInfo.getFields().stream()
                    .filter(m -> m.getName().equals(fieldName))
                    .map(IFieldInfo.class::cast)
                    .toList();
            if (onlyStaticRatherThanBothStaticAndNonStatic) {
                result = result.stream().filter(IFieldInfo::isStatic).toList();
            }
        }

        return result;
    }

    @Override
    public boolean isPresent(String typeOrNamespaceFqn) {
        log.debug("isPresent: typeOrNamespaceFqn:{}", typeOrNamespaceFqn);

        return mkTypeInfoOrNull(typeOrNamespaceFqn) != null;
    }

    /**
     * @return always false.
     */
    @Override
    public boolean instanceMethodExists(String fqnWithMethodName) {
        log.debug("instanceMethodExists: fqnWithMethodName:{}", fqnWithMethodName);
        return false;
    }

    @Override
    public List<String> mkSupertypesOrNull(String fqn) {
        log.debug("mkSupertypesOrNull: fqn:{}", fqn);

        var typeInfoOrNull = mkTypeInfoOrNull(fqn);
        // Null signals an unknown type; for a found type the supertype list is returned as the
        // type info reports it.
        return null == typeInfoOrNull ? null : typeInfoOrNull.getSupertypeFqns();
    }

}
