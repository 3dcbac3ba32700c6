/*
 * Builds, for one parsed JavaScript file, a local reachability graph with a vertex for the file
 * and one edge to each module it imports. The constructor sets up an import resolver from the
 * module storage's map of external package.json paths and the configuration flags.
 * getLocalReachabilityGraph then walks the Closure Compiler AST depth first, and each ES import
 * declaration and each require call with a string-literal argument is resolved and turned into a
 * target vertex plus an edge from the file vertex. Vertices and edges carry an "internal"
 * attribute, and messages from lookups and resolution are gathered into one list returned with the
 * graph.
 */
package io.mend.javascript.core.reachability.gcc;

import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.interfaces.AstNodeReachabilityGraphBuilder;
import io.mend.core.reachability.builder.util.ReachabilityAstNode;
import io.mend.core.reachability.model.AttributeEdge;
import io.mend.core.reachability.model.LocalReachabilityGraph;
import io.mend.core.reachability.model.ReachabilityVertex;
import io.mend.javascript.core.imports.ImportResolution;
import io.mend.javascript.core.imports.ImportResolver;
import io.mend.javascript.core.imports.JsImportResolver;
import io.mend.javascript.core.imports.JsImportResolverConfiguration;
import io.mend.javascript.core.reachability.model.JavascriptModulesStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import org.jgrapht.nio.DefaultAttribute;

public class GccAstNodeReachabilityGraphBuilder implements AstNodeReachabilityGraphBuilder<Node> {

    private final ImportResolver importResolver;

    private final JavascriptModulesStorage moduleStorage;

    /**
     * The resolver is created before the storage field is set, so createImportResolver works from
     * its parameter rather than the field.
     */
    public GccAstNodeReachabilityGraphBuilder(Path rootPath, JavascriptModulesStorage moduleStorage, GccGraphBuilderConfiguration configuration) {
        this.importResolver = createImportResolver(rootPath, moduleStorage, configuration);
        this.moduleStorage = moduleStorage;
    }

    /**
     * The two builder flags map one to one onto the resolver configuration, which is set on the
     * resolver before it is returned.
     */
    private JsImportResolver createImportResolver(Path rootPath, JavascriptModulesStorage moduleStorage, GccGraphBuilderConfiguration configuration) {
        final Map<String, Path> modulesPackageJsonPaths = moduleStorage.buildExternalLibrariesInformation();
        final JsImportResolver resolver = new JsImportResolver(rootPath, modulesPackageJsonPaths);
        final JsImportResolverConfiguration importResolverConfiguration = JsImportResolverConfiguration.builder()
                .resolveLocalNodeModulesImportsAsExternal(configuration.isResolveLocalNodeModulesImportsAsExternal())
                .forceExactExternalResolution(configuration.isForceExactExternalResolution())
                .build();
        resolver.setJsImportResolverConfig(importResolverConfiguration);
        return resolver;
    }

    /**
     * Messages from the root identifier lookup come first in the returned list, followed by those
     * of each import in traversal order. If the storage has no identifier for the file, the empty
     * graph is returned and no imports are scanned.
     */
    @Override
    public WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(ReachabilityAstNode<Node> root) {
        final Path filePath = root.path();
        final Node rootNode = root.node();

        final LocalReachabilityGraph graph = new LocalReachabilityGraph();

        final WithMessages<String> rootStringIdentifierWM = moduleStorage.getStringIdentifierForFileOrNull(filePath);
        final List<MessageDto> errorMessages = new ArrayList<>(rootStringIdentifierWM.getMessages());
        if (rootStringIdentifierWM.isEmpty()) {
            return WithMessages.of(graph, errorMessages);
        }
        // The file's own vertex is always marked internal, unlike import targets, whose flag comes
        // from the resolution.
        final ReachabilityVertex rootVertex = new ReachabilityVertex(rootStringIdentifierWM.getValue());
        rootVertex.addVertexAttribute(
                "internal",
                DefaultAttribute.createAttribute(true)
        );
        graph.addVertex(rootVertex);

        // errorMessages is shared and appended to throughout the recursive traversal.
        collectImportsForNode(filePath, rootNode, rootVertex, graph, errorMessages);

        return WithMessages.of(graph, errorMessages);
    }

    /**
     * Recurses into every child, including those of import and require nodes, so require calls
     * nested in arguments or function bodies are found too; recursion depth equals the AST depth.
     * The two checks run independently for each node.
     */
    private void collectImportsForNode(Path filePath, Node node,
                                       ReachabilityVertex rootVertex,
                                       LocalReachabilityGraph graph,
                                       List<MessageDto> errorMessages
    ) {
        final Token token = node.getToken();
        if (token == Token.IMPORT) {
            collectImportsForImportNode(filePath, node, rootVertex, graph, errorMessages);
        }
        if (token == Token.CALL && checkIfRequireCall(node)) {
            collectImportsForRequireNode(filePath, node, rootVertex, graph, errorMessages);
        }
        for (int childIndex = 0; childIndex < node.getChildCount(); childIndex++) {
            collectImportsForNode(filePath, node.getChildAtIndex(childIndex), rootVertex, graph, errorMessages);
        }
    }

    /**
     * A call needs at least one argument besides the callee. Example: require("x") matches, but
     * require() with no argument does not, nor does require.resolve("x"), whose callee is neither
     * a name nor a string literal.
     */
    private boolean checkIfRequireCall(Node node) {
        // Only the callee's name is checked, not what it refers to.
        final Node target = node.getChildAtIndex(0);
        if (node.getChildCount() < 2 ||
                (target.getToken() != Token.STRINGLIT && target.getToken() != Token.NAME)
        ) {
            return false;
        }
        return target.getString().equals("require");
    }

    private void collectImportsForImportNode(Path filePath,
                                             Node node, ReachabilityVertex rootVertex,
                                             LocalReachabilityGraph graph,
                                             List<MessageDto> errorMessages
    ) {
        // The third child of the import node supplies the module specifier. Its resolution is
        // mapped to an edge, and the resulting messages are appended to the shared list.
        final String importName = node.getChildAtIndex(2).getString();
        final WithMessages<Void> result = importResolver.resolve(importName, filePath).map(
                ir -> addEdgeForImportResolution(ir, rootVertex, graph)
        );
        errorMessages.addAll(result.getMessages());
    }

    private void collectImportsForRequireNode(Path filePath,
                                              Node node, ReachabilityVertex rootVertex,
                                              LocalReachabilityGraph graph,
                                              List<MessageDto> errorMessages
    ) {
        // Only a string-literal first argument is resolved; require(name) with a variable or
        // computed expression is skipped without any message.
        if (node.getChildAtIndex(1).getToken() == Token.STRINGLIT) {
            final String importName = node.getChildAtIndex(1).getString();
            final WithMessages<Void> result = importResolver.resolve(importName, filePath).map(
                    ir -> addEdgeForImportResolution(ir, rootVertex, graph)
            );
            errorMessages.addAll(result.getMessages());
        }
    }

    private WithMessages<Void> addEdgeForImportResolution(ImportResolution importResolution,
                                                          ReachabilityVertex rootVertex,
                                                          LocalReachabilityGraph graph
    ) {
        // isFromSources sets the same "internal" value on both the target vertex and its edge.
        final boolean isInternalEdge = importResolution.isFromSources();
        final WithMessages<String> vertexIdentifier = moduleStorage.getStringIdentifierForImportResolution(importResolution);
        // When the storage gives no identifier, nothing is added to the graph and its messages are
        // returned as errors.
        if (vertexIdentifier.isPresent()) {
            final ReachabilityVertex vertex = new ReachabilityVertex(vertexIdentifier.getValue());
            vertex.addVertexAttribute(
                    "internal",
                    DefaultAttribute.createAttribute(isInternalEdge)
            );
            graph.addVertex(vertex);
            final AttributeEdge edge = new AttributeEdge();
            edge.addEdgeAttribute(
                    "internal",
                    DefaultAttribute.createAttribute(isInternalEdge)
            );
            graph.addEdge(rootVertex, vertex, edge);
            return WithMessages.empty();
        }
        return WithMessages.ofErrors(vertexIdentifier.getMessages());
    }

    /**
     * Defaults: forceExactExternalResolution is off and resolveLocalNodeModulesImportsAsExternal
     * is on, unless the builder overrides them.
     */
    @Data
    @Builder
    public static class GccGraphBuilderConfiguration {
        @Builder.Default
        private boolean forceExactExternalResolution = false;

        @Builder.Default
        private boolean resolveLocalNodeModulesImportsAsExternal = true;
    }
}
