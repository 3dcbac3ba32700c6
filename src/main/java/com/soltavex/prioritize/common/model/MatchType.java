package com.soltavex.prioritize.common.model;

/**
 * Which hash of a dependency its results.json entry is keyed by.
 */
public enum MatchType {
    /**
     * The name is written to results.json, so renaming a constant changes the output.
     */
    SHA1,
    ADDITIONAL_SHA1
}
