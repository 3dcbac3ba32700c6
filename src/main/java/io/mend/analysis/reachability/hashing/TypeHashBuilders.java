/*
 * Keeps one TypeHashBuilder for each HashBuilderType and hashes types through it, storing each
 * result on the type itself. Both kinds start with an IdHashBuilder until setHashBuilder replaces
 * one.
 */
package io.mend.analysis.reachability.hashing;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;

import java.util.EnumMap;

public class TypeHashBuilders {
    private final EnumMap<HashBuilderType, TypeHashBuilder> hashBuilders = new EnumMap<>(HashBuilderType.class);

    public TypeHashBuilders() {
        hashBuilders.put(HashBuilderType.SIMILARITY, new IdHashBuilder());
        hashBuilders.put(HashBuilderType.TRACE_IDENTITY, new IdHashBuilder());
    }

    public void setHashBuilder(HashBuilderType hashBuilderType, TypeHashBuilder typeHashBuilder) {
        hashBuilders.put(hashBuilderType, typeHashBuilder);
    }

    public TypeHashBuilder getHashBuilder(HashBuilderType hashBuilderType) {
        return hashBuilders.get(hashBuilderType);
    }

    public String getHashForType(IProjectContext projectContext, HashBuilderType hashBuilderType, ArType type) {
        long start = System.currentTimeMillis();
        // A stored hash is returned without building it again. A null result is stored too, but it
        // fails this check and so is built again on every call.
        String existingHash = type.getHash(hashBuilderType);
        if (existingHash != null) {
            // Elapsed time goes into the project stats on both paths, the stored hash and the
            // newly built one.
            projectContext.getStats().addToTypeHashingTimeMs(System.currentTimeMillis() - start);
            return existingHash;
        }
        String hash = getHashBuilder(hashBuilderType).getHashForType(projectContext, type);
        type.setHash(hashBuilderType, hash);
        projectContext.getStats().addToTypeHashingTimeMs(System.currentTimeMillis() - start);
        return hash;
    }
}
