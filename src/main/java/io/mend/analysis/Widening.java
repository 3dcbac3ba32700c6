package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;

/**
 * The {@link Widening} class represents an approximation of a JOIN function.
 * Given an analysis value retrieved from the result store, the widening function accepts a new analysis value
 * and produces a new analysis value per some arbitrary widening strategy.
 *
 * @param <V> The value part of the ARState type.
 */
public interface Widening<V extends Serializable> {

    /**
     * Widens an input {@link AnalysisState} w.r.t ARType
     *
     * @param type      ARType to widen data
     * @param newState  new state to be widened
     * @return new state after widening
     */
    AnalysisState<V> widen(ArType type, AnalysisState<V> newState);

}
