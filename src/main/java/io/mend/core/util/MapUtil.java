package io.mend.core.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapUtil {

    /**
     * Adds every value of source to the set of the same key in target. The target sets are its own
     * (created as needed), so source's sets are never shared.
     */
    public static <K, V> void addEntries(Map<K, Set<V>> target, Map<K, ? extends Collection<V>> source) {
        for (Map.Entry<K, ? extends Collection<V>> entry : source.entrySet()) {
            // Keys only in target keep their sets, and values already present are not added twice.
            target.computeIfAbsent(entry.getKey(), x -> new HashSet<>()).addAll(entry.getValue());
        }
    }
}
