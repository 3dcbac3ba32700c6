/*
 * Records, for one source file, the set of files reachable from it across procedures. The paths
 * are kept as strings so Jackson can serialize them, and Path-based accessors convert them for
 * callers.
 */
package io.mend.analysis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Holds a mapping from a file path to all its inter-procedurally reachable files
 */
@Getter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ReachableFilesByFileDto {
    private String filePath;
    /**
     * The TreeSet removes duplicates and keeps entries in string order, so the serialized output
     * is stable whatever the insertion order.
     */
    private final Set<String> reachableFiles = new TreeSet<>();


    public ReachableFilesByFileDto(Path filePath) { this.filePath = filePath.toString(); }

    @JsonIgnore
    public Path getFilePathAsPath() { return Path.of(this.filePath); }

    public void setFilePath(Path filePath) { this.filePath = filePath.toString(); }

    @JsonIgnore
    public Set<Path> getReachableFilesAsPaths(){ return reachableFiles.stream().map(Path::of).collect(Collectors.toSet()); }

    public void addToReachabilityFiles(Path relativeOriginalPath) { reachableFiles.add(relativeOriginalPath.toString()); }

    public void addToReachabilityFiles(Collection<Path> relativeOriginalPaths) {
        reachableFiles.addAll(relativeOriginalPaths.stream().map(Path::toString).toList());
    }
}
