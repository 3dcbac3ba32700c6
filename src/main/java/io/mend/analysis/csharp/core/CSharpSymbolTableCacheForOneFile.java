/*
 * Holds two per-file memo tables for C# symbol lookup: one maps an AST node plus a list of names
 * to a set of strings, the other maps a scope node to its accessible extension method FQNs.
 */
package io.mend.analysis.csharp.core;

import io.mend.core.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Per-file caches used during C# symbol lookup.
 */
public class CSharpSymbolTableCacheForOneFile {
    private final Map<Pair<CSharpAstNode, List<String>>, Set<String>> cache = new HashMap<>();
    private final Map<CSharpAstNode, Set<String>> scopeToExtensionMethodFqns = new HashMap<>();

    public void clear() {
        cache.clear();
    }

    public Set<String> get(final Pair<CSharpAstNode, List<String>> key) {
        return cache.get(key);
    }

    public void put(final Pair<CSharpAstNode, List<String>> key, final Set<String> value) {
        cache.put(key, value);
    }

    /**
     * Computes the set at most once per scope, under a lock on its map, and returns the cached set
     * afterwards; clear() leaves this map untouched.
     */
    public Set<String> mkAccessibleExtensionMethodFqnsInScope(final CSharpAstNode scope, final Supplier<Set<String>> supplier) {
        synchronized (scopeToExtensionMethodFqns) {
            return scopeToExtensionMethodFqns.computeIfAbsent(scope, x -> supplier.get());
        }
    }
}
