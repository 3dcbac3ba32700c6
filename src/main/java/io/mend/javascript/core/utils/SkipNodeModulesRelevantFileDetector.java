package io.mend.javascript.core.utils;

import io.mend.core.util.filedetection.PredicateRelevantFileDetector;
import io.mend.core.util.filedetection.RelevantFileDetector;

import java.nio.file.Path;
import java.util.Set;

/**
 * Accepts the paths under the root that are not inside a node_modules folder. Only the part below
 * the root is checked, since a dependency root may itself lie inside node_modules.
 */
public class SkipNodeModulesRelevantFileDetector implements RelevantFileDetector {
    private static final String NODE_MODULES = "node_modules";

    @Override
    public Set<Path> detectRelevantFiles(Path root) {
        // Relativizing first lets a root such as /p/node_modules/lib keep its own files. For
        // /p/node_modules/lib/index.js, only index.js is checked.
        return new PredicateRelevantFileDetector(path -> !isInNodeModules(root.relativize(path)))
                .detectRelevantFiles(root);
    }

    private static boolean isInNodeModules(Path relativePath) {
        for (Path element : relativePath) {
            // Whole names are compared, so a folder like node_modules_old is not skipped.
            if (element.toString().equals(NODE_MODULES)) {
                return true;
            }
        }
        return false;
    }
}
