package com.soltavex.prioritize.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Reachability of one vulnerability of a dependency, with its traces, in results.json.
 */
@Data
@AllArgsConstructor
public class ReachabilityInfo {
    private String vulId;
    private Shield shield;
    private List<Trace> traces;
}
