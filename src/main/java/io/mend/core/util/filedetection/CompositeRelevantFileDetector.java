package io.mend.core.util.filedetection;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link RelevantFileDetector} which relies on a list of other {@link RelevantFileDetector} to obtain multiple
 * conditions, intersecting their conditions. The result will be to return files which meet all the conditions imposed
 * by the combined {@link RelevantFileDetector}, with logical AND.
 * Without any detectors, every file found is accepted.
 */
public class CompositeRelevantFileDetector implements RelevantFileDetector {
    private final Collection<RelevantFileDetector> detectors;

    public CompositeRelevantFileDetector(Collection<RelevantFileDetector> detectors) {
        // An empty collection is replaced by a single accept-all detector, so the loop below
        // always runs at least once and the result is never null.
        this.detectors = detectors.isEmpty()
                ? Collections.singleton(new PredicateRelevantFileDetector(path -> true))
                : detectors;
    }

    @Override
    public Set<Path> detectRelevantFiles(Path root) {
        Set<Path> currentSet = null;
        for (var detector : detectors) {
            Set<Path> newSet = detector.detectRelevantFiles(root);
            if (currentSet == null) {
                // The first result is copied so that retainAll never modifies a set a detector
                // returned.
                currentSet = new HashSet<>(newSet);
            } else {
                // Intersection gives the logical AND; once the set is empty it stays empty, but
                // every remaining detector still walks the tree.
                currentSet.retainAll(newSet);
            }
        }
        return currentSet;
    }
}
