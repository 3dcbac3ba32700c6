package io.mend.javascript.core.utils;

import io.mend.core.util.filedetection.PredicateRelevantFileDetector;
import io.mend.core.util.filedetection.RelevantFileDetector;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Accepts the paths under the root that belong to no inner module, i.e. no folder strictly between
 * the root and the path holds a package.json. The root's own package.json is accepted.
 */
public class SkipJsInnerModulesRelevantFileDetector implements RelevantFileDetector {

    @Override
    public Set<Path> detectRelevantFiles(Path root) {
        // Each folder is checked for a package.json once per walk.
        final Map<Path, Boolean> isModuleFolder = new HashMap<>();
        // The cache lives for one walk only, so a package.json created later is seen by the next
        // call.
        return new PredicateRelevantFileDetector(path -> !isInInnerModule(root, path, isModuleFolder))
                .detectRelevantFiles(root);
    }

    private static boolean isInInnerModule(Path root, Path path, Map<Path, Boolean> isModuleFolder) {
        // The walk climbs from the path's parent and stops before the root, so the root's
        // package.json never counts. With root /r and path /r/a/b/x.js, it checks /r/a/b, then
        // /r/a. The startsWith check stops paths outside the root from climbing to the file system
        // root.
        for (Path folder = path.getParent(); folder != null && !folder.equals(root) && folder.startsWith(root);
             folder = folder.getParent()) {
            if (isModuleFolder.computeIfAbsent(folder, PackageJsonUtils::containsPackageJson)) {
                return true;
            }
        }
        return false;
    }
}
