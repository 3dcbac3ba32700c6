/*
 * Selects files under a root by testing each path streamed by FileUtil.walk against a predicate
 * and collecting the matches into a set.
 */
package io.mend.core.util.filedetection;

import io.mend.core.file.FileUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PredicateRelevantFileDetector implements RelevantFileDetector {
    Predicate<Path> filterPredicate;

    public PredicateRelevantFileDetector(Predicate<Path> predicate) {
        this.filterPredicate = predicate;
    }

    @Override
    public Set<Path> detectRelevantFiles(Path root) {
        // Try-with-resources closes the stream; an IOException yields an empty set rather than an
        // error.
        try (var stream = FileUtil.walk(root)) {
            return stream.filter(filterPredicate).collect(Collectors.toSet());
        } catch (IOException ignored) {
        }
        return Collections.emptySet();
    }
}
