/*
 * Holds what entry point detection found for one analyzed path: entry points grouped by file,
 * relevant files, invocation candidates and error messages. The constructors copy their inputs
 * into mutable hash collections so that the static merge helpers can add to them. combineMultiple
 * groups results by analyzed path, and combineWithSamePath folds each group into one new result.
 * Static counters report distinct files and total entries over a set of results.
 */
package io.mend.analysis.entries;

import io.mend.analysis.EntryPointDto;
import io.mend.analysis.entries.dto.InvocationCandidateDto;
import io.mend.core.exceptions.MessageDto;
import io.mend.core.util.PathComparator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class EntryFinderResult implements Comparable<EntryFinderResult>{
    final Path analyzedPath;
    final Map<Path, Set<EntryPointDto>> detectedEntries;
    final Set<Path> relevantFiles;
    /**
     * Not final and never filled by a constructor; messages are added afterwards through
     * addMessage or addMessages, which return this for chaining.
     */
    List<MessageDto> errorMessages = new ArrayList<>();
    final Set<InvocationCandidateDto> invocationCandidates;

    public static Map<Path, Set<EntryPointDto>> collectEntries(Collection<EntryFinderResult> results) {
        final var detectedEntries = new HashMap<Path, Set<EntryPointDto>>();
        for (EntryFinderResult result : results) {
            for (final Map.Entry<Path, Set<EntryPointDto>> filePathWithEntries : result.getDetectedEntries().entrySet()) {
                // Entries for the same file from different results are unioned into a TreeSet,
                // which orders them by EntryPointDto's natural order and drops duplicates. Null
                // entries are filtered out first.
                detectedEntries
                        .computeIfAbsent(filePathWithEntries.getKey(), k -> new TreeSet<>())
                        .addAll(filePathWithEntries.getValue().stream().filter(Objects::nonNull).toList());
            }
        }
        return detectedEntries;
    }

    public static Set<InvocationCandidateDto> collectInvocationCandidates(Collection<EntryFinderResult> results) {
        return results.stream().flatMap(r -> r.getInvocationCandidates().stream()).collect(Collectors.toSet());
    }

    public EntryFinderResult(Path analyzedPath) {
        // The full constructor copies Map.of into a new HashMap, so combineWithSamePath can still
        // fill this result.
        this(analyzedPath, Map.of(), Set.of());
    }

    public EntryFinderResult(Path analyzedPath, Map<Path, ? extends Collection<EntryPointDto>> detectedEntries) {
        this(analyzedPath, detectedEntries, Set.of());
    }

    public EntryFinderResult(Path analyzedPath, Map<Path, ? extends Collection<EntryPointDto>> detectedEntries, Collection<Path> relevantFiles) {
        this(analyzedPath, detectedEntries, relevantFiles, Set.of());
    }

    public EntryFinderResult(Path analyzedPath, Map<Path, ? extends Collection<EntryPointDto>> detectedEntries, Collection<Path> relevantFiles, Set<InvocationCandidateDto> invocationCandidates) {
        final var relevantEntriesMap = new HashMap<Path, Set<EntryPointDto>>();
        for (final Map.Entry<Path, ? extends Collection<EntryPointDto>> entry : detectedEntries.entrySet()) {
            relevantEntriesMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        this.analyzedPath = analyzedPath;
        this.detectedEntries = relevantEntriesMap;
        this.relevantFiles = new HashSet<>(relevantFiles);
        this.invocationCandidates = new HashSet<>(invocationCandidates);
    }

    public static int numberOfFiles(EntryFinderResult result) {
        return numberOfFiles(List.of(result));
    }

    public static int numberOfFiles(Collection<EntryFinderResult> results) {
        return results.stream().flatMap(r -> r.getDetectedEntries().keySet().stream()).collect(Collectors.toSet()).size();
    }

    public static int numberOfEntries(EntryFinderResult result) {
        return numberOfEntries(List.of(result));
    }

    public static int numberOfEntries(Collection<EntryFinderResult> results) {
        // Files are counted once across results, but entries are summed per result. For example,
        // results {f1: {e1}} and {f1: {e1, e2}} give 1 file and 3 entries.
        return results.stream().flatMap(r -> r.getDetectedEntries().values().stream()).mapToInt(Set::size).sum();
    }

    public boolean isEmpty() {
        // Also true when files are listed with empty entry sets, and it ignores messages, relevant
        // files and candidates.
        return detectedEntries.values().stream().allMatch(Collection::isEmpty);
    }

    public EntryFinderResult addMessage(MessageDto message) {
        errorMessages.add(message);
        return this;
    }

    public EntryFinderResult addMessages(Collection<MessageDto> messages) {
        errorMessages.addAll(messages);
        return this;
    }

    public boolean hasErrors() {
        return !errorMessages.isEmpty();
    }

    public static EntryFinderResult combineWithSamePath(Collection<EntryFinderResult> entryFinderResults) {
        // Returns null for empty input and for mixed paths rather than throwing; the first
        // result's path is the one the others must match.
        if (entryFinderResults.isEmpty()) {
            log.warn("No entry finder results were provided to combine");
            return null;
        }

        final var analyzedFile = entryFinderResults.stream()
                .map(EntryFinderResult::getAnalyzedPath)
                .findFirst()
                .orElseGet(() -> null);

        final var combined = new EntryFinderResult(analyzedFile);
        for (final var entry : entryFinderResults) {
            if (!Objects.equals(analyzedFile, entry.getAnalyzedPath())) {
                log.warn("Cannot merge entry finder results, paths are different {} {}", analyzedFile, entry.getAnalyzedPath());
                return null;
            }
            combined.relevantFiles.addAll(entry.getRelevantFiles());
            combined.errorMessages.addAll(entry.getErrorMessages());
            combined.invocationCandidates.addAll(entry.getInvocationCandidates());
        }

        // Entries are merged last, through collectEntries, so nulls are dropped and each file's
        // set becomes a TreeSet.
        combined.detectedEntries.putAll(collectEntries(entryFinderResults));

        return combined;
    }

    public static Set<EntryFinderResult> combine(Collection<EntryFinderResult> entryFinderResults) {
        // Treats the collection as a single batch for combineMultiple.
        return combineMultiple(Set.of(entryFinderResults));
    }

    public static Set<EntryFinderResult> combineMultiple(Collection<Collection<EntryFinderResult>> entryFinderResults) {
        Map<Path, Set<EntryFinderResult>> combinedResults = new HashMap<>();
        for (final Collection<EntryFinderResult> entryFinderResultsCollection : entryFinderResults) {
            for (final EntryFinderResult entryFinderResult : entryFinderResultsCollection) {
                // Grouping uses HashMap key equality, the same equality that combineWithSamePath
                // checks, so each group passes its path check. Because equals is not overridden
                // here, one result object listed twice is merged only once.
                combinedResults.computeIfAbsent(entryFinderResult.getAnalyzedPath(), k -> new HashSet<>()).add(entryFinderResult);
            }
        }
        return combinedResults.values()
                .stream()
                .map(EntryFinderResult::combineWithSamePath)
                .collect(Collectors.toSet());
    }

    @Override
    public int compareTo(EntryFinderResult o) {
        // Orders by analyzed path only, using PathComparator.INSTANCE.
        return PathComparator.INSTANCE.compare(analyzedPath, o.analyzedPath);
    }
}
