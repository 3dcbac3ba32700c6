/*
 * Single-method contract mapping an analysis state to a state of the same type.
 */
package io.mend.analysis.transformers;

import io.mend.analysis.AnalysisState;

public interface Transformer<T extends AnalysisState<?>> {

    T transform(T analysisState);

}
