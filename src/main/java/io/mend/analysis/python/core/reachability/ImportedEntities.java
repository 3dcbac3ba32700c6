/*
 * Resolved and unresolved imports under one base path. mk starts both as TreeSets, so entries stay
 * sorted and deduplicated by compareTo.
 */
package io.mend.analysis.python.core.reachability;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

public record ImportedEntities(Set<IResolved> resolved, Set<String> unresolved, Path importBasePath) {
    public static ImportedEntities mk(Path importBasePath) {
        return new ImportedEntities(new TreeSet<>(), new TreeSet<>(), importBasePath);
    }
}
