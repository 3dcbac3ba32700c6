package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.graph.Attribute;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.DefaultAttribute;

/**
 * JGraphT edge carrying the edge attribute of the reachability graph, exported as "attr". Equality
 * stays by identity, as JGraphT expects of its edges.
 */
public class LabeledEdge extends DefaultEdge {
    private static final String ATTR = "attr";

    private Attribute label;

    public LabeledEdge() {
    }

    public LabeledEdge(Attribute label) {
        this.label = label;
    }

    public static Function<LabeledEdge, Map<String, org.jgrapht.nio.Attribute>> getEdgeAttributeProvider() {
        // Each edge gets a new map. Without a label, no "attr" is written, and the label's
        // toString is the exported text.
        return edge -> {
            Map<String, org.jgrapht.nio.Attribute> result = new HashMap<>();
            if (edge.label != null) {
                result.put(ATTR, DefaultAttribute.createAttribute(edge.label.toString()));
            }
            return result;
        };
    }
}
