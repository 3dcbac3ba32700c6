package io.mend.core.reachability.builder.util;

import java.nio.file.Path;

/**
 * A base representation of a part of the AST with the path from which the node or one of its ancestor was created
 * @param node the node AST node
 * @param path the node path
 * @param <T> the node type
 */
public record ReachabilityAstNode<T>(T node, Path path) {
}
