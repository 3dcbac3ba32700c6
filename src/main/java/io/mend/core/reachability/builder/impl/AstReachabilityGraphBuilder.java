package io.mend.core.reachability.builder.impl;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.parser.ast.AstCreator;
import io.mend.core.reachability.builder.interfaces.FileReachabilityGraphBuilder;
import io.mend.core.reachability.builder.interfaces.ReachabilityGraphBuilder;
import io.mend.core.reachability.builder.util.ReachabilityAstNode;
import io.mend.core.reachability.model.LocalReachabilityGraph;

import java.nio.file.Path;

/**
 * Define a {@link FileReachabilityGraphBuilder} that parse a file to an AST ({@link AstCreator})
 * and build a local reachability graph from the AST ({@link ReachabilityGraphBuilder})
 *
 * @param <T> the root of the tree created by the AST parser
 */
public abstract class AstReachabilityGraphBuilder<T> implements FileReachabilityGraphBuilder {
    /**
     * The base that the absolute file paths passed in as root are made relative to.
     */
    private final Path moduleRoot;

    /**
     * Create a new instance of the object
     *
     * @param moduleRoot the root of the module to handle
     */

    public AstReachabilityGraphBuilder(Path moduleRoot) {
        this.moduleRoot = moduleRoot;
    }

    /**
     * Get the AST parser to use
     *
     * @return the AST parser to use
     */
    protected abstract AstCreator<T> getAstCreator();

    /**
     * Get the AST graph builder to use
     *
     * @return the AST graph builder to use
     */
    protected abstract ReachabilityGraphBuilder<ReachabilityAstNode<T>> getAstGraphBuilder();

    @Override
    public WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(Path root) {
        // Here root is one file path from file detection, not the module root.
        AstCreator<T> astParser = getAstCreator();

        // Convert the path given by file detection to a relative path for AST parsing
        Path relativePath = moduleRoot.relativize(root);

        // build the graph
        ReachabilityGraphBuilder<ReachabilityAstNode<T>> astGraphGenerator = getAstGraphBuilder();
        // The AST node keeps the absolute file path, while the parser gets the root and the
        // relative path; a failed parse skips graph building but keeps its messages.
        return astParser.getAstFromFileWithMessages(moduleRoot, relativePath)
                .rawMap(node -> new ReachabilityAstNode<>(node, root))
                .map(astGraphGenerator::getLocalReachabilityGraph);
    }
}
