/*
 * Adapts a BasicExternalTypeInfo, holding one zip per library keyed by library name, to the
 * IExternalTypeInfo interface. Listing library names and fetching a library's zip bytes pass
 * straight through to the wrapped store. isPresent first derives a prefix from the last component
 * of the FQN, then picks a class for that prefix, and consults the store only when both steps
 * succeed. The remaining lookups build their answers locally without reading the store.
 */
package io.mend.analysis.cpp.core;

import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.IModuleInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.util.FqnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class CppExternalTypeInfo implements IExternalTypeInfo {
    private final BasicExternalTypeInfo basicExternalTypeInfo;

    /**
     * @param basicExternalTypeInfo non-null, 1 zip file per library
     */
    public CppExternalTypeInfo(final BasicExternalTypeInfo basicExternalTypeInfo) {
        // Fails at construction with a NullPointerException rather than on the first delegated
        // call.
        this.basicExternalTypeInfo = Objects.requireNonNull(basicExternalTypeInfo);
    }

    /**
     * @return the names of all libraries in the underlying map
     */
    public TreeSet<String> mkAllLibNames() {
        // Names come back in TreeSet natural order.
        return basicExternalTypeInfo.mkAllKeyFqns();
    }

    /**
     * @param libName the key into the underlying map
     * @return null if the given key isn't present in the underlying map
     */
    public byte[] mkZipContentForLibOrNull(final String libName) {
        return basicExternalTypeInfo.mkByteArrayForFqnOrNull(libName);
    }

    @Override
    public List<IMethodInfo> mkMethodsForName(final String containerFqn,
                                              final String methodName,
                                              final boolean onlyStaticRatherThanBothStaticAndNonStatic,
                                              final boolean alsoInherited) {
        final var result = new ArrayList<IMethodInfo>();
        return result;
    }

    @Override
    public List<IFieldInfo> mkFieldsForName(final String classFqn,
                                            final String fieldName,
                                            final boolean onlyStaticRatherThanBothStaticAndNonStatic,
                                            final boolean alsoInherited) {
        final var result = new ArrayList<IFieldInfo>();
        return result;
    }

    @Override
    public boolean isPresent(final String fqn) {
        // Either lookup yielding null short-circuits to false, so the wrapped store is only asked
        // with a non-null prefix class.
        final var lastCompoPfix = FqnUtils.mkPfixOfLastComponentOrNull(fqn);
        if (null == lastCompoPfix) return false;
        final var jsonClassForPfix = mkJsonClassForPrefixOrNull(lastCompoPfix);
        if (null == jsonClassForPfix) return false;
        return basicExternalTypeInfo.isPresent(fqn, jsonClassForPfix);
    }

    /**
     * Chooses the JSON class used to read entries for a given prefix; null means no class applies
     * and makes isPresent return false.
     */
    private Class<?> mkJsonClassForPrefixOrNull(final String pfix) {
        return null;
    }

    @Override
    public boolean instanceMethodExists(final String fqnWithMethodName) {
        return false;
    }

    @Override
    public List<String> mkSupertypesOrNull(final String fqn) {
        final var result = new TreeSet<String>();
        // Built as a TreeSet and copied into a new ArrayList, giving a sorted, duplicate-free,
        // mutable list.
        return new ArrayList<>(result);
    }

    @Override
    public List<? extends ITypeInfo> mkTypeInfos(final String fqn) {
        final var result = new ArrayList<ITypeInfo>();
        return result;
    }

    @Override
    public List<? extends IModuleInfo> mkModuleInfos(final String fqn) {
        // Unlike the other lookups, this one returns an immutable list.
        return List.of();
    }
}
