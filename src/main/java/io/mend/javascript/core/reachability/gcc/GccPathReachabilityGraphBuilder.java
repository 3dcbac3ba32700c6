/*
 * Parses files under a module root into GCC AST nodes and turns them into reachability graph
 * edges, supplying the superclass with an AST creator and an AST node graph builder. Both are
 * chosen once in the constructor from the configuration.
 */
package io.mend.javascript.core.reachability.gcc;

import com.google.javascript.rhino.Node;

import io.mend.core.parser.ast.AstCreator;
import io.mend.core.reachability.builder.impl.AstReachabilityGraphBuilder;
import io.mend.core.reachability.builder.interfaces.AstNodeReachabilityGraphBuilder;
import io.mend.core.util.filedetection.FilePredicatePresets;
import io.mend.javascript.core.ast.HtmlAstCreator;
import io.mend.javascript.core.ast.JavascriptGccAstCreator;
import io.mend.javascript.core.ast.JsAndHtmlAstCreator;
import io.mend.javascript.core.reachability.model.JavascriptModulesStorage;

import java.nio.file.Path;
import java.util.List;

public class GccPathReachabilityGraphBuilder extends AstReachabilityGraphBuilder<Node> {
    private final AstCreator<Node> astCreator;
    private final AstNodeReachabilityGraphBuilder<Node> astNodeGraphBuilder;

    public GccPathReachabilityGraphBuilder(final Path moduleRoot,
                                           final JavascriptModulesStorage modulesStorage,
                                           final GccReachabilityConfiguration configuration) {
        super(moduleRoot);
        this.astCreator = createAstCreator(configuration);
        this.astNodeGraphBuilder = createAstNodeGraphBuilder(moduleRoot, modulesStorage, configuration);
    }

    @Override
    protected AstCreator<Node> getAstCreator() {
        return astCreator;
    }

    @Override
    protected AstNodeReachabilityGraphBuilder<Node> getAstGraphBuilder() {
        return astNodeGraphBuilder;
    }

    private static AstCreator<Node> createAstCreator(final GccReachabilityConfiguration configuration) {
        // When Babel is not used, the JS AST creator is told never to transpile.
        final boolean neverTranspile = !configuration.isUseBabelTranslator();
        final JavascriptGccAstCreator jsAstCreator = new JavascriptGccAstCreator(neverTranspile);
        final List<FilePredicatePresets.FileLanguageType> relevantTypes = configuration.getRelevantLanguageTypes();
        // A null type list counts as allowing every type, so HTML parsing is enabled in that case
        // and whenever HTML is listed. The HTML creator reuses the same JS creator to parse
        // embedded scripts.
        if (relevantTypes == null || relevantTypes.contains(FilePredicatePresets.FileLanguageType.HTML)) {
            return new JsAndHtmlAstCreator(
                    jsAstCreator,
                    new HtmlAstCreator(jsAstCreator));
        } else {
            return jsAstCreator;
        }
    }

    private static AstNodeReachabilityGraphBuilder<Node> createAstNodeGraphBuilder(
            final Path moduleRoot, final JavascriptModulesStorage modulesStorage,
            final GccReachabilityConfiguration configuration) {
        // Only these two flags from the reachability configuration reach the node graph builder;
        // the module root and the shared storage are passed directly.
        final GccAstNodeReachabilityGraphBuilder.GccGraphBuilderConfiguration c =
                GccAstNodeReachabilityGraphBuilder.GccGraphBuilderConfiguration.builder()
                        .forceExactExternalResolution(configuration.isForceExactExternalResolution())
                        .resolveLocalNodeModulesImportsAsExternal(configuration.isResolveLocalNodeModulesImportsAsExternal())
                        .build();
        return new GccAstNodeReachabilityGraphBuilder(moduleRoot, modulesStorage, c);
    }
}
