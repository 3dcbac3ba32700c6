package com.soltavex.prioritize.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A trace in results.json: one "name (invocation type)" string per step.
 */
@Data
@AllArgsConstructor
public class Trace {
    /**
     * Equality compares the steps in order, so the same steps reordered make a different trace.
     */
    private List<String> trace;
}
