/*
 * Collects which sources reach which targets in a set multimap, and separately the path recorded
 * for each source-target pair; the two stores are filled by different methods, independently of
 * each other.
 */
package com.soltavex.analysis.reachability;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reachable source-target pairs, with the paths recorded between them.
 */
public class ReachabilityResult<T> {
    private HashMultimap<T,T> sourcesToTargets;
    private Map<T,Map<T,List<T>>> sourceToTargetToPath = new HashMap<>();

    public ReachabilityResult(){
        sourcesToTargets = HashMultimap.create();
    }

    public Set<T> getReachingSources(){
        return sourcesToTargets.keySet();
    }

    public void addSourceTarget(T source, T target){
        sourcesToTargets.put(source, target);
    }

    public Set<T> getReachingTargets(T source){
        return sourcesToTargets.get(source);
    }

    /**
     * Scans every source's target set, so cost grows with the whole multimap; a target no source
     * reaches yields an empty set.
     */
    public Set<T> getReachingSources(T target){
        Set<T> result = new HashSet<>();
        sourcesToTargets.asMap().forEach((source, targets) -> {
            if(targets.contains(target))
                result.add(source);
        });
        return result;
    }

    public void addPath(T source, T target, List<T> path){
        sourceToTargetToPath.computeIfAbsent(source, k -> new HashMap<>());
        sourceToTargetToPath.get(source).put(target, path);
    }

    /**
     * Throws NullPointerException when no path was ever added for the source; a missing target
     * under a known source returns null.
     */
    public List<T> pathBetween(T source, T target){
        return sourceToTargetToPath.get(source).get(target);
    }

    /**
     * Reaching pairs are unioned; for a pair that has a path in both results, the other result's
     * path replaces this one's.
     */
    public void merge(ReachabilityResult<T> other){
        sourcesToTargets.putAll(other.sourcesToTargets);

        other.sourceToTargetToPath.forEach((source, targetToPath) ->{
            sourceToTargetToPath.computeIfAbsent(source, k -> new HashMap<>());
            sourceToTargetToPath.get(source).putAll(targetToPath);
        });
    }
}
