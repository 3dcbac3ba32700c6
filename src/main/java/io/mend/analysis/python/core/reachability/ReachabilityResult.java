/*
 * Outcome of a reachability run: response id, DOT output path, error messages and success flag.
 */
package io.mend.analysis.python.core.reachability;

import java.nio.file.Path;
import java.util.Collection;

public record ReachabilityResult(
        String responseId,
        Path outputDotFilePath,
        Collection<String> errorMessages,
        boolean success
) {}
