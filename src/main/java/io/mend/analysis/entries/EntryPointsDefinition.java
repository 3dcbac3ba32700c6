/*
 * Keeps entry points grouped by file path, plus a separate set of invocation candidates. Entries
 * enter one at a time through addEntryPointIfBodyNotEmpty, which appends, or as a whole file
 * through addEntryPoints, which replaces that file's list. Both skip entries whose type has an
 * empty body. getEntryPointsByNameAndFileName turns the non-backup entries under a root into pairs
 * of relative file name and type name.
 */
package io.mend.analysis.entries;

import io.mend.analysis.entries.dto.EntryPointByNameAndFileName;
import io.mend.analysis.entries.dto.InvocationCandidateDto;
import io.mend.core.util.PathComparator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EntryPointsDefinition {

  /**
   * Ordered by PathComparator, so entryFiles and every value walk follow that order; a value is
   * either a LinkedList built here or the caller's own list.
   */
  private final Map<Path, List<EntryPointInfo>> entryPointInfosByPath = new TreeMap<>(PathComparator.INSTANCE);
  @Getter
  private final Set<InvocationCandidateDto> invocationCandidates = new HashSet<>();

  public static EntryPointsDefinition empty() {
    return new EntryPointsDefinition();
  }

  public static EntryPointsDefinition copy(EntryPointsDefinition entryPointsDefinition) {
    return new EntryPointsDefinition(entryPointsDefinition);
  }

  private EntryPointsDefinition() {
    //just to create
  }

  private EntryPointsDefinition(EntryPointsDefinition other) {
    // Only the path map is carried over, not invocationCandidates, and the lists themselves are
    // shared, so appending through one instance shows in the other.
    entryPointInfosByPath.putAll(other.entryPointInfosByPath);
  }

  public void addEntryPointIfBodyNotEmpty(EntryPointInfo entryPointInfo) {
    if (entryPointInfo.arType().hasEmptyBody()) {
      return;
    }
    entryPointInfosByPath.computeIfAbsent(entryPointInfo.path(), x -> new LinkedList<>()).add(entryPointInfo);
  }

  public Set<EntryPointByNameAndFileName> getEntryPointsByNameAndFileName(Path rootPath) {
    Objects.requireNonNull(rootPath, "rootPath must not be null");
    Path normalizedRoot = rootPath.normalize();
    Set<EntryPointByNameAndFileName> result = new HashSet<>();
    for (List<EntryPointInfo> entryPoints : entryPointInfosByPath.values()) {
      for (EntryPointInfo entryPoint : entryPoints) {
        Path normalizedPath = entryPoint.path().normalize();
        // Both paths are normalized before the prefix test, so a root of /a/./b matches /a/b/c/F.x
        // and yields "c/F.x"; duplicate pairs collapse in the set.
        if (!entryPoint.isBackup() && normalizedPath.startsWith(normalizedRoot)) {
          result.add(EntryPointByNameAndFileName.of(normalizedRoot.relativize(normalizedPath).toString(), entryPoint.arType().getName()));
        }
      }
    }
    return result;
  }

  public void addToInvocationCandidates(Set<InvocationCandidateDto> invocationCandidates) {
    this.invocationCandidates.addAll(invocationCandidates);
  }

  public void addEntryPoints(List<EntryPointInfo> entryPointInfos) {
    if (entryPointInfos.isEmpty()) {
      return;
    }
    ArrayList<EntryPointInfo> entryPointInfosWithNonEmptyBody = new ArrayList<>();
    Path path = null;
    for (EntryPointInfo entryPointInfo : entryPointInfos) {
      if (path == null) {
        path = entryPointInfo.path();
      } else if (!path.equals(entryPointInfo.path())) {
        log.warn("Different paths {} and {} found when adding list of entry points", path, entryPointInfo.path());
        return;
      }
      if (!entryPointInfo.arType().hasEmptyBody()) {
        entryPointInfosWithNonEmptyBody.add(entryPointInfo);
      }
    }
    if (path != null) {
      // When no entry was dropped, the caller's list is stored as is rather than copied.
      List<EntryPointInfo> toUse = entryPointInfos.size() == entryPointInfosWithNonEmptyBody.size() ? entryPointInfos : entryPointInfosWithNonEmptyBody;
      if (!toUse.isEmpty()) {
        // Replaces any existing list for this path; if every entry had an empty body, the old list
        // stays.
        entryPointInfosByPath.put(path, toUse);
      }

    }
  }

  public List<EntryPointInfo> removeAllEntriesForPath(Path path) {
    // Returns null when the path was never registered.
    return entryPointInfosByPath.remove(path);
  }

  public Set<Path> entryFiles() {
    // A live view of the map's keys, so later additions and removals show through it.
    return entryPointInfosByPath.keySet();
  }

  public List<EntryPointInfo> entries(Path path) {
    return entryPointInfosByPath.getOrDefault(path, List.of());
  }

  public boolean isEmpty() {
    return entryPointInfosByPath.isEmpty();
  }

  public int filesCount() {
    return entryPointInfosByPath.size();
  }

  public int entriesCount() {
    return entryPointInfosByPath.values().stream().mapToInt(Collection::size).sum();
  }

  public void createEmptyEntryForPathIfItDoesNotExist(Path path) {
    // Registers the path with no entries, so it counts in filesCount and isEmpty even though
    // entriesCount is unchanged.
    entryPointInfosByPath.computeIfAbsent(path, x -> new LinkedList<>());
  }

}
