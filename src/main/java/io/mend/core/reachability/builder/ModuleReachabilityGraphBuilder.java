/*
 * Fixes the reachability graph builder input to a Path and adds no members.
 */
package io.mend.core.reachability.builder;

import io.mend.core.reachability.builder.interfaces.ReachabilityGraphBuilder;

import java.nio.file.Path;

public interface ModuleReachabilityGraphBuilder extends ReachabilityGraphBuilder<Path> {
}
