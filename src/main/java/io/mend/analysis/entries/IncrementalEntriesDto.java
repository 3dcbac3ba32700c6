/*
 * Serializable form of entry-finder results, keyed by path strings. fromEntryFinderResults makes
 * each result's analyzed path, relevant files and detected-entry keys relative with
 * getRelativeOriginalFile and stores them as strings. getEntryFinderResultForPath reverses this
 * for one path and rebuilds Path objects, so the path passed in must have the same relative string
 * form used when saving.
 */
package io.mend.analysis.entries;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.mend.analysis.EntryPointDto;
import io.mend.analysis.intf.IProjectContext;
import io.mend.core.util.DoNotObfuscate;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@DoNotObfuscate
@NoArgsConstructor
@Getter
@Setter
public class IncrementalEntriesDto {

  private Map<String, IncrementalEntriesForPath> incrementalInformation = new HashMap<>();

  @JsonIgnore
  public Optional<EntryFinderResult> getEntryFinderResultForPath(Path p) {
    // Exact string match; a path spelled differently from the saved key finds nothing.
    IncrementalEntriesForPath incrementalEntriesForPath = incrementalInformation.get(p.toString());
    if (incrementalEntriesForPath == null) {
      return Optional.empty();
    }
    Set<Path> relevantPathString = incrementalEntriesForPath.getRelevantPaths().stream().map(x -> Path.of(x))
        .collect(Collectors.toSet());
    Map<Path, Set<EntryPointDto>> entryPoints = incrementalEntriesForPath.getEntryPoints().entrySet().stream()
        .collect(Collectors.toMap(t -> Path.of(t.getKey()), Map.Entry::getValue));
    EntryFinderResult entryFinderResult = new EntryFinderResult(p, entryPoints, relevantPathString);
    return Optional.of(entryFinderResult);
  }

  @JsonIgnore
  public static IncrementalEntriesDto fromEntryFinderResults(Collection<EntryFinderResult> entryFinderResults,
      IProjectContext projectContext) {
    IncrementalEntriesDto result = new IncrementalEntriesDto();
    for (EntryFinderResult entryFinderResult : entryFinderResults) {
      Set<String> relevantFiles = entryFinderResult.relevantFiles.stream()
          .map(projectContext::getRelativeOriginalFile)
          .map(Path::toString)
          .collect(Collectors.toSet());
      Map<String, Set<EntryPointDto>> entryPoints = entryFinderResult.getDetectedEntries().entrySet().stream()
          .collect(Collectors.toMap(t -> projectContext.getRelativeOriginalFile(t.getKey()).toString(), Map.Entry::getValue));
      IncrementalEntriesForPath incrementalEntriesForPath = new IncrementalEntriesForPath(relevantFiles, entryPoints);
      // A later result whose analyzed path has the same relative form overwrites the earlier one.
      result.incrementalInformation.put(projectContext.getRelativeOriginalFile(entryFinderResult.getAnalyzedPath()).toString(),
          incrementalEntriesForPath);
    }
    return result;
  }

  @DoNotObfuscate
  @AllArgsConstructor
  @NoArgsConstructor
  @Data
  public static class IncrementalEntriesForPath {
    /**
     * Relative path strings of the files that the analyzed file's result depends on.
     */
    private Set<String> relevantPaths;
    private Map<String, Set<EntryPointDto>> entryPoints;

  }
}
