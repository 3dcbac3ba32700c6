package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;

/**
 * Resolves runtime Types to static FQNs in the project
 */
public interface StaticTypeFqnResolutionManager {

    /**
     * Whether a missing type is created is decided by createIfMissing.
     */
    Set<ArType> mkArTypes(String fqn, boolean createIfMissing);

    Set<ArType> getTypesForClassFqn(String fqn);
}
