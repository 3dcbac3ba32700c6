package io.mend.core.reachability.model;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;

/**
 * A util class that define export/import serializers for the reachability graph.
 */
@Slf4j
public class ReachabilityUtils {
    /**
     * Shared static importer; calls from several threads use the same instance. Each export builds its own exporter.
     */
    private static final DOTImporter<AttributeVertex, AttributeEdge> importer = new DOTImporter<>();

    static {
        // The DOT label is ignored; the vertex keeps only the attributes that were parsed.
        importer.setVertexWithAttributesFactory((label, attrs) -> new AttributeVertex(attrs));
        importer.setEdgeWithAttributesFactory(AttributeEdge::new);
    }

    private static DOTExporter<AttributeVertex, AttributeEdge> newExporter() {
        DOTExporter<AttributeVertex, AttributeEdge> dotExporter = new DOTExporter<>();
        dotExporter.setEdgeAttributeProvider(AttributeEdge::getAttributes);
        dotExporter.setVertexAttributeProvider(AttributeVertex::getAttributes);
        return dotExporter;
    }

    /**
     * Save the input graph to a DOT string
     * @param graph the graph to save
     * @param labeler a function to convert vertexes to a string labels
     * @param <V> the graph vertex type
     * @param <E> the graph edge type
     * @return the dot string
     */
    public static <V, E> String exportToString(Graph<V, E> graph, Function<V, String> labeler) {
        StringWriter stringWriter = new StringWriter();
        // Only the label comes out of the vertices, and edges lose all their attributes.
        newExporter().exportGraph(
                convertGraph(
                        graph,
                        v -> new AttributeVertex(Map.of("label", DefaultAttribute.createAttribute(labeler.apply(v)))),
                        e -> new AttributeEdge()
                ),
                stringWriter);
        return stringWriter.toString();
    }


    /**
     * Export the graph to a DOT file
     *
     * @param graph the graph to save
     * @param outputPath the file to which the graph representation will be written to
     */
    public static void exportGraph(Graph<AttributeVertex, AttributeEdge> graph, Path outputPath) {
        // Any existing file is overwritten. A write failure is only logged, so the caller cannot
        // tell it happened.
        try (FileWriter writer = new FileWriter(outputPath.toString())) {
            // save the graph
            newExporter().exportGraph(graph, writer);
        } catch (IOException e) {
            log.error("Failed to save vulnerable reachability graph to file {}", outputPath, e);
        }
    }

    /**
     * Imoprt the graph from a DOT file
     *
     * @param path the path to the DOT file
     * @return the imported graph
     */

    public static Optional<Graph<AttributeVertex, AttributeEdge>> importGraph(Path path) {
        // retrieve vulnerable reachability graph from file
        try (FileReader reader = new FileReader(path.toString())) {
            // A directed graph without multi-edges, so duplicate edges in the file between the
            // same pair of vertices are not kept.
            DefaultDirectedGraph<AttributeVertex,AttributeEdge> reachabilityGraphView =
                    new DefaultDirectedGraph<>(AttributeEdge.class);
            importer.importGraph(reachabilityGraphView, reader);
            return Optional.of(reachabilityGraphView);
        } catch (IOException e) {
            // Only IOException is caught and turned into an empty result; errors from the DOT
            // importer itself still propagate to the caller.
            log.error("Failed to read reachability graph from file {}", path, e);
        }
        return Optional.empty();
    }

    /**
     * Convert the graph with arbitrary vertex and edge types to an Attribute graph
     *
     * @param graph the graph to convert
     * @param vertexConvertor the vertex convertor function
     * @param edgesConvertor the edge convertor
     * @return the converted graph
     * @param <V> the graph vertex type
     * @param <E> the graph edge type
     * @param <T> the result graph vertex type
     */
    public static <V, E, T> Graph<T, AttributeEdge> convertGraph(Graph<V, E> graph,
                                                                 Function<V,T> vertexConvertor,
                                                                 Function<E, AttributeEdge> edgesConvertor) {
        DefaultDirectedGraph<T,AttributeEdge> result = new DefaultDirectedGraph<>(AttributeEdge.class);
        // Keyed on the original vertices' equals and hashCode, so source vertices must be distinct
        // under equals.
        Map<V, T> vertices = new HashMap<>();

        for (V vertex: graph.vertexSet()){
            // If the converter returns equal values for two vertices, they collapse into one
            // vertex of the result.
            T convertedVertex = vertexConvertor.apply(vertex);
            vertices.put(vertex, convertedVertex);
            result.addVertex(convertedVertex);
        }
        for (E edge: graph.edgeSet()){
            AttributeEdge attributeEdge = edgesConvertor.apply(edge);
            V sourceEdge = graph.getEdgeSource(edge);
            V targetEdge = graph.getEdgeTarget(edge);
            // Vertices are added first, so both ends always exist when an edge is added. An edge
            // object that repeats is ignored.
            result.addEdge(vertices.get(sourceEdge), vertices.get(targetEdge),attributeEdge);
        }

        return result;
    }
}
