package io.mend.core.reachability.model;

import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;

/***
 * A representation of a local reachability graph (graph for a single unit (can be a module etc')
 */
public class LocalReachabilityGraph extends DefaultDirectedGraph<ReachabilityVertex, AttributeEdge> {

    public static final String INTERNAL_ATTRIBUTE = "internal";

    /**
     * A new exporter per export, so the id map of its default id provider is neither shared
     * between threads nor kept across exports.
     */
    private static DOTExporter<ReachabilityVertex, AttributeEdge> newExporter() {
        DOTExporter<ReachabilityVertex, AttributeEdge> exporter = new DOTExporter<>();
        exporter.setVertexAttributeProvider(v -> {
            // A copy is made, so adding the label does not change the vertex's own attributes. A
            // stored "label" attribute is replaced by the identifier.
            Map<String, Attribute> map = new LinkedHashMap<>(v.getAttributes());
            map.put("label", DefaultAttribute.createAttribute(v.getIdentifier()));
            return map;
        });
        exporter.setEdgeAttributeProvider(AttributeEdge::getAttributes);
        return exporter;
    }

    /**
     * Create a new instance of the object
     */
    public LocalReachabilityGraph() {
        super(AttributeEdge.class);
    }

    /**
     * Export the graph as a DOT language
     *
     * @param writer the DOT exported will write to this writer
     */
    public void exportToDot(Writer writer) {
        newExporter().exportGraph(this, writer);
    }

    /**
     * Merge all the graphs into a single graph
     *
     * @param localReachabilityGraphs the graphs that will be merged
     * @return the merged graph
     */
    public static LocalReachabilityGraph mergeLocalGraphs(Collection<LocalReachabilityGraph> localReachabilityGraphs) {
        // Vertices are equal by identifier, so the same identifier in several graphs becomes one
        // vertex, the first instance added. Edge attributes come from the edge object itself.
        LocalReachabilityGraph localReachabilityGraph = new LocalReachabilityGraph();
        // merge all graphs into the same one
        for (LocalReachabilityGraph graph : localReachabilityGraphs) {
            // add vertexes
            for (ReachabilityVertex vertex : graph.vertexSet()) {
                localReachabilityGraph.addVertex(vertex);
            }
            // add edges
            for (AttributeEdge edge : graph.edgeSet()) {
                // The same edge object is reused. Since the graph has no multi-edges, a second
                // edge between the same pair of vertices is dropped, and an edge object already
                // placed in the merged graph is not added again.
                localReachabilityGraph.addEdge(graph.getEdgeSource(edge), graph.getEdgeTarget(edge), edge);
            }
        }
        return localReachabilityGraph;
    }
}
