/*
 * Computes a class's direct supertypes under an analysis state; type resolution searches them for
 * inherited member types.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.List;

public interface IDirectSupertypeResolver {

    List<ArType> mkDirectSupertypes(ArClass arClass, AnalysisState<TypeAnalysisValue> state);

}
