package io.mend.core.graph;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.AsSubgraph;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.RandomWalkVertexIterator;

/**
 * Wraps a JGraphT graph so callers work with vertices and edges only; results of reverseGraph and
 * subGraph share the same class but are views over this graph.
 */
public class MendGraph<V, E> {

    /**
     * Set once by a factory or view method; every public method assumes it is non-null.
     */
    private Graph<V, E> theGraph;

    private MendGraph() {
    }

    /**
     * Create a new simple directed graph.
     * @param edgeClass edge class
     * @return a new graph
     */
    public static <V, E> MendGraph<V, E> createSimpleDirectedGraph(Class<? extends E> edgeClass) {
        MendGraph<V, E> result = new MendGraph<>();
        // SimpleDirectedGraph rejects self-loops and allows at most one edge per ordered vertex
        // pair.
        result.theGraph = new SimpleDirectedGraph<>(edgeClass);
        return result;
    }

    /**
     * Import a graph from a DOT graph definition.
     * @param dotGraphFile location of the DOT file
     * @throws IOException on error reading/parsing the file
     * @param vertexAttributeConsumer converts the string attributes into V properties
     */
    public void importSimpleDirectedGraph(Path dotGraphFile, BiFunction<String, Map<String, String>, V> vertexAttributeConsumer) throws IOException {
        DOTImporter<V, E> dotImporter = new DOTImporter<>();
        if (vertexAttributeConsumer != null) {
            // The factory only runs when a consumer is given; the importer turns each vertex's
            // attributes into plain strings before calling the consumer.
            dotImporter.setVertexWithAttributesFactory((vertexId, stringAttributeMap) -> {
                Map<String, String> modifiedMap = new HashMap<>();
                for (Map.Entry<String, Attribute> entry : stringAttributeMap.entrySet()) {
                    modifiedMap.put(entry.getKey(), entry.getValue().getValue());
                }
                return vertexAttributeConsumer.apply(vertexId, modifiedMap);
            });
        }
        
        // every backslash in the file is replaced with a forward slash before parsing
        String fileContent = FileUtils.readFileToString(dotGraphFile.toFile(), StandardCharsets.UTF_8).replace("\\", "/");
        // Imports into the existing graph, so vertices and edges already present are kept.
        dotImporter.importGraph(theGraph, new StringReader(fileContent));
    }

    /**
     * Return a reverse graph (a view, not simply copied). The 'opposite' graph: for each edge in the original graph, there will be an edge in the reverse graph with the same name.
     * @return the reverse graph - do not modify it!
     */
    public MendGraph<V, E> reverseGraph() {
        MendGraph<V, E> result = new MendGraph<>();
        // Wraps the live graph, so later changes to this graph show through the reversed one.
        result.theGraph = new EdgeReversedGraph<>(theGraph);
        return result;
    }

    /**
     * Add an vertex to the graph. Do not call on the reverse graph (or a subgraph)!
     * @param v the node
     */
    public void addVertex(V v) {
        theGraph.addVertex(v);
    }

    /**
     * Add an edge to the graph. Do not call on the reverse graph (or on a subgraph)!
     * @param sourceVertex source node (for reverse graph: the original target node)
     * @param targetVertex target node (for reverse graph: the original source node)
     */
    public void addEdge(V sourceVertex, V targetVertex) {
        // The edge object comes from the edge class given at creation; adding a second edge
        // between the same pair leaves the graph unchanged.
        theGraph.addEdge(sourceVertex, targetVertex);
    }

    /**
     * The nodes of the graph. Do not modify the list!
     * @return nodes
     */
    public Set<V> vertexSet() {
        return theGraph.vertexSet();
    }

    /**
     * The edges of the graph. Do not modify the list!
     * @return edges
     */
    public Set<E> edgeSet() {
        return theGraph.edgeSet();
    }

    /**
     * Return a set of nodes
     *
     * @param startNodes nodes
     * @return set of all of these nodes, as well as all nodes reachable from them
     */
    public Set<V> getDFSNodes(Set<V> startNodes) {
        Set<V> result = new HashSet<>();
        // With several start nodes the traversal continues from each one, so the result is the
        // union of everything reachable from any of them.
        Iterator<V> iterator = new DepthFirstIterator<>(theGraph, startNodes);
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Return a subgraph of this full graph. To build a graph based on a root and a search mode, first call getDFSNodes
     *
     * @param nodes nodes to keep
     * @return the 'nodes' subgraph (edges will be a subset of the edges in this graph).
     */
    public MendGraph<V, E> subGraph(Set<V> nodes) {
        MendGraph<V, E> result = new MendGraph<>();
        // AsSubgraph keeps only the edges whose two ends are both in nodes.
        result.theGraph = new AsSubgraph<>(theGraph, nodes);
        return result;
    }

    /**
     * Breadth-first traversal that starts at root and only yields vertices reachable from it.
     */
    public BFSIterator<V, E> getBFSIterator(V root) {
        return new BFSIterator<>(new BreadthFirstIterator<>(theGraph, root));
    }

    /**
     * Each call gets its own random walk starting at root.
     */
    public RandomWalkIterator<V, E> getRandomWalkIterator(V root) {
        return new RandomWalkIterator<>(new RandomWalkVertexIterator<>(theGraph, root));
    }

    /**
     * Convert this graph into a graphviz graph definition
     *
     * @param vertexIdProvider unique ID for each vertex
     * @param vertexAttributeProvider optional provider of attributes that should be used by graphviz for drawing the node.
     * @return graphviz .dot graph definition
     */
    public String toDot(Function<V, String> vertexIdProvider, Function<V, Map<String, String>> vertexAttributeProvider) {
        DOTExporter<V, E> exporter = new DOTExporter<>(vertexIdProvider);
        if (vertexAttributeProvider != null) {
            // When no provider is given, vertices are exported with their id only and no
            // attributes.
            exporter.setVertexAttributeProvider(v -> {
                Map<String, String> attributes = vertexAttributeProvider.apply(v);
                Map<String, Attribute> graphAttributes = new HashMap<>();
                // Every value is wrapped as a string attribute, so a null attributes map from the
                // provider fails here.
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    graphAttributes.put(entry.getKey(), DefaultAttribute.createAttribute(entry.getValue()));
                }
                return graphAttributes;
            });
        }
        Writer writer = new StringWriter();
        exporter.exportGraph(theGraph, writer);
        return writer.toString();
    }

    /**
     * @return true if graph contains at least one cycle
     */
    public boolean hasCycles() {
        // A new detector is built on every call, so the result reflects the current graph.
        return new CycleDetector<>(theGraph).detectCycles();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MendGraph)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        MendGraph<V, E> mendGraph = (MendGraph<V, E>) o;
        // Equality and hash code follow the wrapped graph, so a view and a copy are compared by
        // their contents.
        return Objects.equals(theGraph, mendGraph.theGraph);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theGraph);
    }

    public boolean containsEdge(V u, V v) {
        return theGraph.containsEdge(u, v);
    }

    /**
     * Convert path-based graph to MendGraph. Self-loops are avoided
     *
     * @param oldGraph outbound full graph
     * @return MendGraph
     */
    public static MendGraph<NodeDto, MendEdge> mapToMendGraph(Map<Path, Set<Path>> oldGraph) {
        MendGraph<NodeDto, MendEdge> result = MendGraph.createSimpleDirectedGraph(MendEdge.class);
        for (Map.Entry<Path, Set<Path>> entry : oldGraph.entrySet()) {
            // Id and label both come from the file name only, so two paths with the same file name
            // but different directories give NodeDto objects that differ only in path.
            NodeDto source = new NodeDto(entry.getKey().getFileName().toString(), false, entry.getKey().getFileName().toString(), entry.getKey().toString());
            result.addVertex(source);
            for (Path target : entry.getValue()) {
                NodeDto targetNode = new NodeDto(target.getFileName().toString(), false, target.getFileName().toString(), target.toString());
                // This comparison covers every field, including path, so only an entry whose
                // target equals its own key is skipped; without the check the simple graph would
                // reject the self-loop.
                if (!targetNode.equals(source)) {
                    // Adding a vertex that is already present does nothing, so repeated targets
                    // are merged into one vertex.
                    result.addVertex(targetNode);
                    result.addEdge(source, targetNode);
                }
            }
        }
        return result;
    }
}
