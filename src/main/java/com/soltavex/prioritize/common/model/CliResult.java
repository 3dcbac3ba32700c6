/*
 * Lombok generates the accessors, equality and one constructor taking every field in declared
 * order: id, reachability infos, match type, dependency type, system path.
 */
package com.soltavex.prioritize.common.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * One dependency's entry in results.json.
 */
@Data
@AllArgsConstructor
public class CliResult {
    private String id;
    private Set<ReachabilityInfo> reachabilityInfos;
    private MatchType matchType;
    private DependencyType dependencyType;
    private String systemPath;
}
