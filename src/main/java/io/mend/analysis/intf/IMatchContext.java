/*
 * Declares what matchers can reach: the type analysis solution, the project context, FQN-to-type
 * resolution, a per-context cache of method names and the decorated name resolver.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Collection;
import java.util.List;

/**
 * This is the context available for Matchers.
 *
 */
public interface IMatchContext {

    ITypeAnalysisSolution getTypeAnalysisSolution();

    Collection<ArType> resolveFqnToArTypes(String fullyQualifiedName);

    boolean isFqnOfNumberType(String fullyQualifiedName);

    IProjectContext getProjectContext();

    List<String> getPotentialMethodNamesToUseFromCacheOrNull(Object context);

    void setPotentialMethodNamesToUseCache(Object context, List<String> methodNames);

    /**
     * Only external types are checked, by their name; every other type yields false.
     */
    default boolean isNumberType(final ArType type)
    {
        if (type instanceof ArExternalType et) {
            return isFqnOfNumberType(et.getName());
        }
        return false;
    }

    IDecoratedCvcNameResolver getDecoratedCvcNameResolver();

}
