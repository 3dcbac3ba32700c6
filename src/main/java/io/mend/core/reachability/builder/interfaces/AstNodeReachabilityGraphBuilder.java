package io.mend.core.reachability.builder.interfaces;

import io.mend.core.reachability.builder.util.ReachabilityAstNode;

/**
 * Define a {@link ReachabilityGraphBuilder} that handle a {@link ReachabilityAstNode} object (AST element + path)
 *
 * @param <T> the root of the AST
 */
public interface AstNodeReachabilityGraphBuilder<T> extends ReachabilityGraphBuilder<ReachabilityAstNode<T>> {
}
