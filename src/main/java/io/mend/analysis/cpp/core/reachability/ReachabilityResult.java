/*
 * Holds the outcome of one reachability request: the written dot file path, or error messages with
 * success false.
 */
package io.mend.analysis.cpp.core.reachability;

import java.nio.file.Path;
import java.util.Collection;

public record ReachabilityResult(
        String responseId,
        Path outputDotFilePath,
        Collection<String> errorMessages,
        boolean success
) {
}
