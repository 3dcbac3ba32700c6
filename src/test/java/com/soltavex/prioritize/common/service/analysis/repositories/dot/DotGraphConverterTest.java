/*
 * Builds a three-node class graph, writes it to a DOT file and reads it back through the same
 * DotGraphConverter. It then checks that the reversed edge sets and each node's "ext" attribute
 * survive the round trip.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.java.JavaEdgeAttribute;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.klass.ClassElementGenerator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotGraphConverterTest {

    @Test
    void dotRoundTripKeepsEdgesEdgeLabelsAndNodeAttributes(@TempDir Path dir) throws IOException {
        ClassElement sub = new ClassElement("a.Sub");
        ClassElement base = new ClassElement("a.Base");
        base.setAttribute("ext", "true");
        ClassElement user = new ClassElement("b.User$Inner");
        user.setAttribute("ref_loader", "false");
        Graph<ClassElement> graph = Graph.create();
        graph.addEdge(sub, base, JavaEdgeAttribute.SUPERCLASS);
        // These two edges carry no attribute, unlike the SUPERCLASS edge above, so the
        // reversed-edge comparison covers both labelled and unlabelled edges.
        graph.addEdge(user, sub);
        graph.addEdge(user, base);

        DotGraphConverter<ClassElement> converter = new DotGraphConverter<>(new ClassElementGenerator());
        Graph<ClassElement> imported = converter.importFromDot(converter.exportDotFile(graph, dir.resolve("g.dot").toFile()));

        assertEquals(graph.getReversedEdges(), imported.getReversedEdges());
        Map<String, String> ext = imported.getNodes().stream()
                .collect(Collectors.toMap(ClassElement::getValue, node -> String.valueOf(node.getAttribute("ext"))));
        assertEquals(Map.of("a.Sub", "null", "a.Base", "true", "b.User$Inner", "null"), ext);
    }
}
