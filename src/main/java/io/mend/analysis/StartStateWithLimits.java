/*
 * Holds an analysis start state with two depth values; Lombok generates getters and a constructor
 * taking all three fields in declaration order.
 */
package io.mend.analysis;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class StartStateWithLimits<V extends Serializable>  {

    private final AnalysisState<V> startState;
    private final int callDepth;
    private final int fileDepth;

}
