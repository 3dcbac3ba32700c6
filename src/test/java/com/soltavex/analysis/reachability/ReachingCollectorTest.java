/*
 * Checks that a wildcard import edge from an entry graph is matched against the classes of a
 * second graph, so reachability flows across the merged graphs only into the imported package.
 */
package com.soltavex.analysis.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.java.JavaClassNodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReachingCollectorTest {

    private static final ClassElement MAIN = new ClassElement("my.app.Main");
    private static final ClassElement CLIENT = new ClassElement("lib.api.Client");
    private static final ClassElement PARSER = new ClassElement("lib.impl.Parser");
    private static final ClassElement UNUSED = new ClassElement("lib.impl.Unused");

    @Test
    void wildcardImportReachesTargetsOnlyInItsPackageAcrossMergedGraphs() throws InterruptedException {
        Graph<ClassElement> entries = Graph.create();
        // The wildcard target is not a node of its own; the matcher must link it to classes in
        // lib.api.
        entries.addEdgeToUnknownNode(MAIN, new ClassElement("lib.api.*"));
        Graph<ClassElement> dependency = Graph.create();
        dependency.addEdge(CLIENT, PARSER);
        // lib.apix shares the text prefix "lib.api" but is another package, so UNUSED must stay
        // unreached.
        dependency.addEdge(new ClassElement("lib.apix.Tool"), UNUSED);

        ReachingCollector<ClassElement> collector = new ReachingCollector<>();
        collector.setStopOnFirstReaching(true);
        List<ClassElement> targets = List.of(PARSER, UNUSED);
        // Both targets are passed to init and to getReaching.
        collector.init(List.of(entries, dependency), targets, new JavaClassNodeMatcher());
        ReachabilityResult<ClassElement> result = collector.getReaching(Set.of(MAIN), targets);

        assertEquals(Set.of(MAIN), result.getReachingSources(PARSER));
        // The path runs from MAIN through CLIENT, reached by way of the wildcard, to PARSER.
        assertEquals(List.of(MAIN, CLIENT, PARSER), result.pathBetween(MAIN, PARSER));
        assertTrue(result.getReachingSources(UNUSED).isEmpty());
    }
}
