/*
 * Memoizes sets of names per pair of AST node and string list for one file, in a plain
 * unsynchronized HashMap; clear() drops every entry.
 */
package io.mend.analysis.python.core;

import io.mend.core.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PythonSymbolTableCacheForOneFile {
    private final Map<Pair<PythonAstNode, List<String>>, Set<String>> cache = new HashMap<>();

    public void clear() {
        cache.clear();
    }

    /**
     * Returns null on a miss.
     */
    public Set<String> get(final Pair<PythonAstNode, List<String>> key) {
        return cache.get(key);
    }

    public void put(final Pair<PythonAstNode, List<String>> key, final Set<String> value) {
        cache.put(key, value);
    }
}
