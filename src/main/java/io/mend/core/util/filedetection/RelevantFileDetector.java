package io.mend.core.util.filedetection;

import java.nio.file.Path;
import java.util.Set;

/**
 * Collects a set of "relevant files" complying to certain conditions.
 * Returns a set of {@link Path}.
 */
public interface RelevantFileDetector {
    /**
     * Returns the paths found under root that meet this detector's condition.
     */
    Set<Path> detectRelevantFiles(Path root);
}
