/*
 * Looks up the analysis values recorded for an identifier node, keyed by its scope type and its
 * name; a node that is not an identifier, or an identifier with no scope, gives an empty immutable
 * set.
 */
package io.mend.analysis.utils;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Set;

public class AnalysisStateUtils {

    private AnalysisStateUtils() {
    }

    public static <V extends Serializable> Set<V> getAnalysisValuesForIdentifier(
            AnalysisState<V> analysisState,
            ArNode node) {
        if (node instanceof ArIdentifier arIdentifier) {
            ArType scope = arIdentifier.getScopeOrNull();
            if (scope != null) {
                return analysisState.getMappings(scope, arIdentifier.getName());
            }
        }
        return Set.of();
    }
}
