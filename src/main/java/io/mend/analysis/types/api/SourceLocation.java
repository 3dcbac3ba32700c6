/*
 * Pairs a file path with a range inside it. Equality covers both fields, and locations within one
 * file can be ordered.
 */
package io.mend.analysis.types.api;

import io.mend.core.parser.mapping.ArRange;

import java.nio.file.Path;
import java.util.Objects;

public class SourceLocation {

    private final Path sourcePath;
    private final ArRange location;

    public SourceLocation(Path sourcePath, ArRange location) {
        this.sourcePath = sourcePath;
        this.location = location;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public ArRange getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceLocation that = (SourceLocation) o;
        return Objects.equals(sourcePath, that.sourcePath) &&
                Objects.equals(location, that.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourcePath, location);
    }

    /**
     * Returns 1 if this instance comes later in the same source path than other, -1 if it's earlier,
     * and zero if they are equal.
     */
    public int comesAfter(SourceLocation other){
        // Equality is tested first, so identical locations return 0 before the path check.
        if(equals(other)){
            return 0;
        }
        // Differing paths throw instead of being ordered; this includes one null path and one
        // non-null path.
        if(!Objects.equals(sourcePath, other.sourcePath)){
            throw new IllegalStateException("cannot compare locations of different files");
        }

        // Only start positions are compared, so a start that is not after the other's start gives
        // -1, including an equal start with a different range.
        if(location.getStart().isAfter(other.location.getStart())){
            return 1;
        }else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "SourceLocation{" +
                "sourcePath=" + sourcePath +
                ", location=" + location +
                '}';
    }
}
