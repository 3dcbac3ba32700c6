package io.mend.core.reachability.builder.interfaces;

import java.nio.file.Path;

/**
 * A {@link ReachabilityGraphBuilder} that handle each file separately (path)
 */
public interface FileReachabilityGraphBuilder extends ReachabilityGraphBuilder<Path> {
}
