/*
 * Records, for one method, which invocations may call it and what targets each may reach, as a map
 * from invocation to a set of types. add creates an invocation's set on first use. remove deletes
 * an invocation once its set empties, so these two methods never leave an invocation mapped to an
 * empty set. getTargets flattens every set into a single new set.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Represents the call-sites of a method, i.e., each {@link ArInvocation} that may call the method, mapped to the
 * set of targets it may call.
 */
@Getter
public class CallSites implements Serializable {

    private static final long serialVersionUID = 2365280277074489063L;

    private final Map<ArInvocation, Set<ArType>> callSites = new HashMap<>();

    public void add(ArInvocation invocation, ArType target) {
        // Adding the same pair twice keeps one entry, because the targets are a set.
        callSites.computeIfAbsent(invocation, x -> new HashSet<>()).add(target);
    }

    /**
     * Unknown invocations or targets are ignored. Removing the last target also drops the
     * invocation key.
     */
    public void remove(ArInvocation invocation, ArType target) {
        Set<ArType> arTypes = callSites.get(invocation);
        if (arTypes != null) {
            arTypes.remove(target);
            if (arTypes.isEmpty()) {
                callSites.remove(invocation);
            }
        }
    }

    public Set<ArType> getTargets() {
        // Builds a new HashSet, so the result can be changed without touching the stored sets. A
        // target reached from several invocations appears once.
        return callSites.values().stream().flatMap(Set::stream).collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public String toString() {
        return "CallSites{" +
                "callsites=" + callSites +
                '}';
    }
}
