/*
 * Converts between the analysis Graph type and DOT files, using JGraphT as the intermediate form
 * in both directions. Export copies nodes and edges into a DefaultDirectedGraph and writes it with
 * DOTExporter, quoting each node's string form as its DOT id. Import reads the file into a graph
 * of placeholder string vertices, collecting vertex and edge attributes in a GraphAttributes
 * holder. It then rebuilds nodes through NodeGenerator from each vertex's label or ID attribute
 * and re-adds the edges between them.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.java.JavaEdgeAttribute;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.AttributeType;
import org.jgrapht.nio.DefaultAttribute;
import org.jgrapht.nio.dot.DOTExporter;
import org.jgrapht.nio.dot.DOTImporter;
import org.springframework.stereotype.Component;

@Component
public class DotGraphConverter<T extends Node> {

    private static final String QUOTE = "\"";
    /**
     * Turns an id string read from a DOT file back into a node; called for every vertex and for
     * both ends of every edge on import.
     */
    private final NodeGenerator<T> nodeGenerator;

    public DotGraphConverter(NodeGenerator<T> nodeGenerator){
        this.nodeGenerator = nodeGenerator;
    }

    public Path exportDotFile(Graph<T> graph, File outputFile) throws IOException {
        // addQuotes wraps the node's toString in double quotes, so ids containing spaces or
        // punctuation stay a single DOT token.
        DOTExporter<T, LabeledEdge> exporter = new DOTExporter<>(DotGraphConverter::addQuotes);
        exporter.setEdgeAttributeProvider(LabeledEdge.getEdgeAttributeProvider());
        exporter.setVertexAttributeProvider(getVertexAttributeProvider());
        try (FileWriter dotFileWriter = new FileWriter(outputFile)) {
            org.jgrapht.Graph<T, LabeledEdge> jgrapht = toJgraphT(graph);
            exporter.exportGraph(jgrapht, dotFileWriter);
        }
        return outputFile.toPath();
    }

    private static <T extends Node> String addQuotes(T label) {
        return QUOTE + label + QUOTE;
    }

    /**
     * Each node attribute is exported tagged as AttributeType.BOOLEAN whatever its value; on
     * import the values come back as strings through getValue.
     */
    private Function<T, Map<String, Attribute>> getVertexAttributeProvider() {
        return (vertex) -> {
            HashMap<String, Attribute> result = new HashMap<>();
            vertex.getAttributes().forEach((attrName, value) -> result.put(attrName, new DefaultAttribute<>(value, AttributeType.BOOLEAN)));
            return result;
        };
    }

    public Graph<T> importFromDot(Path dotFilePath) {
        DefaultDirectedGraph<String, LabeledEdge> jgrapht = new DefaultDirectedGraph<>(LabeledEdge.class);
        GraphAttributes graphAttributes = importJGraphT(dotFilePath, jgrapht);
        return fromJGraphT(jgrapht, graphAttributes);
    }

    /**
     * The vertex supplier gives each imported vertex a fresh sequential string id: "0", "1" and so
     * on. These ids key GraphAttributes.vertexAttrs, and the identifiers written in the file are
     * read back later from the collected attributes in getNodeID.
     */
    private GraphAttributes importJGraphT(Path dotFilePath, DefaultDirectedGraph<String, LabeledEdge> jgrapht) {
        DOTImporter<String, LabeledEdge> importer = new DOTImporter<>();
        GraphAttributes graphAttributes = setAttributesConsumers(importer);
        AtomicInteger seqId = new AtomicInteger();
        jgrapht.setVertexSupplier(() -> String.valueOf(seqId.getAndIncrement()));
        importer.importGraph(jgrapht, dotFilePath.toFile());
        return graphAttributes;
    }

    /**
     * The consumers run during importGraph and store each attribute under its vertex or edge, so
     * the returned holder is filled only once the import finishes. A repeated attribute name keeps
     * the last value.
     */
    private static GraphAttributes setAttributesConsumers(DOTImporter<String, LabeledEdge> importer) {
        GraphAttributes graphAttributes = new GraphAttributes();
        importer.addVertexAttributeConsumer((pair, attribute) -> {
            Map<String, Attribute> map = graphAttributes.vertexAttrs.computeIfAbsent(pair.getFirst(), key -> new HashMap<>());
            map.put(pair.getSecond(), attribute);
        });
        importer.addEdgeAttributeConsumer((pair, attribute) -> {
            Map<String, Attribute> map = graphAttributes.edgeAttrs.computeIfAbsent(pair.getFirst(), key -> new HashMap<>());
            map.put(pair.getSecond(), attribute);
        });
        return graphAttributes;
    }

    /**
     * Nodes are first built from every vertex. Each edge's endpoints are then resolved again
     * through nodeGenerator and given the same imported attributes before the edge is added. An
     * edge whose attr attribute is present is added with the JavaEdgeAttribute of that exact name;
     * any other text makes valueOf throw IllegalArgumentException.
     */
    public Graph<T> fromJGraphT(DefaultDirectedGraph<String, LabeledEdge> jgrapht, GraphAttributes attrs) {
        Graph<T> graph = Graph.create();

        Set<String> vertices = jgrapht.vertexSet();
        Set<T> nodes = getNodes(vertices, attrs);
        graph.addNodes(nodes);

        for (LabeledEdge edge : jgrapht.edgeSet()) {
            String source = jgrapht.getEdgeSource(edge);
            String target = jgrapht.getEdgeTarget(edge);
            String sourceID = getNodeID(attrs, source);
            String targetID = getNodeID(attrs, target);
            T sourceNode = nodeGenerator.get(sourceID);
            T targetNode = nodeGenerator.get(targetID);
            attrs.vertexAttrs.get(source).forEach((attrName, value) ->
                    sourceNode.setAttribute(attrName, value.getValue()));
            attrs.vertexAttrs.get(target).forEach((attrName, value) ->
                    targetNode.setAttribute(attrName, value.getValue()));
            String edgeAttribute = getEdgeAttribute(attrs, edge);
            if (edgeAttribute != null) {
                graph.addEdge(sourceNode, targetNode, JavaEdgeAttribute.valueOf(edgeAttribute));
            } else {
                graph.addEdge(sourceNode, targetNode);
            }
        }
        return graph;
    }

    private Set<T> getNodes(Set<String> vertices, GraphAttributes attrs) {
        Set<T> nodes = new HashSet<>();
        for (String vertex : vertices) {
            String sourceID = getNodeID(attrs, vertex);
            T node = nodeGenerator.get(sourceID);
            attrs.vertexAttrs.get(vertex).forEach((attrName, value) ->
                    node.setAttribute(attrName, value.getValue()));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * label takes precedence over ID. A vertex with neither, or with no recorded attributes at
     * all, makes this throw NullPointerException, so every vertex in the file must carry one of
     * them.
     */
    private static String getNodeID(GraphAttributes attrs, String node) {
        Map<String, Attribute> attributes = attrs.vertexAttrs.get(node);
        Attribute label = attributes.get("label");
        if (label != null) {
            return label.getValue();
        }
        Attribute id = attributes.get("ID");
        return id.getValue();
    }

    private static String getEdgeAttribute(GraphAttributes attrs, LabeledEdge edge) {
        Map<String, Attribute> attributes = attrs.edgeAttrs.get(edge);
        if (attributes != null) {
            Attribute attribute = attributes.get("attr");
            if (attribute != null) {
                // DefaultAttribute.toString yields the stored value, which is the enum constant
                // name fromJGraphT passes to valueOf.
                return attribute.toString();
            }
        }
        return null;
    }

    /**
     * Vertices are taken from the node list and also from edge endpoints, so an edge to a node
     * absent from getNodes still exports. DefaultDirectedGraph keeps at most one edge per ordered
     * pair, so a repeated source-target pair keeps only the first edge. Edges that have an
     * attribute carry it in a LabeledEdge.
     */
    public org.jgrapht.Graph<T, LabeledEdge> toJgraphT(Graph<T> graph) {
        DefaultDirectedGraph<T, LabeledEdge> jgrapht = new DefaultDirectedGraph<>(LabeledEdge.class);
        graph.getNodes().forEach(node -> {
            if (!jgrapht.containsVertex(node)) {
                jgrapht.addVertex(node);
            }
        });
        graph.getEdgesStream().forEach(edge -> {
            T source = edge.getSource();
            T target = edge.getTarget();

            if (!jgrapht.containsVertex(source)) {
                jgrapht.addVertex(source);
            }
            if (!jgrapht.containsVertex(target)) {
                jgrapht.addVertex(target);
            }

            if(edge.hasAttribute()){
                jgrapht.addEdge(source, target, new LabeledEdge(edge.getAttribute()));
            }else{
                jgrapht.addEdge(source, target);
            }
        });
        return jgrapht;
    }

    /**
     * Import-time attribute store: vertexAttrs is keyed by the sequential vertex id from
     * importJGraphT, and edgeAttrs by the edge object the importer created.
     */
    public static class GraphAttributes {
        Map<String, Map<String, Attribute>> vertexAttrs = new HashMap<>();
        Map<LabeledEdge, Map<String, Attribute>> edgeAttrs = new HashMap<>();
    }
}
