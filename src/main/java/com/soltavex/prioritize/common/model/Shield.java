package com.soltavex.prioritize.common.model;

/**
 * Outcome of reachability analysis for a dependency or vulnerability.
 */
public enum Shield {

    /**
     * Indicates dependency or vulnerability reachability analysis is finished
     */
    REACHABLE,

    /**
     * Indicates dependency or vulnerability reachability analysis has problems (such as: timeout, parsing errors, tools
     * limitations, etc)
     */
    UNREACHABLE,

}
