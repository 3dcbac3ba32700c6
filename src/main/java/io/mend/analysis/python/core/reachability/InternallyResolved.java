/*
 * Import resolved to a file inside the project, identified by its relative path.
 */
package io.mend.analysis.python.core.reachability;

import java.nio.file.Path;

public record InternallyResolved(Path relativeFile) implements IResolved {
    @Override
    public String toString() {
        return "int:" + relativeFile;
    }

    @Override
    public int compareTo(IResolved o) {
        // Other IResolved kinds are ordered by class name; two internal entries compare by their
        // paths, and the label is the path as a string.
        if (! (o instanceof InternallyResolved ir)) {
            return getClass().getName().compareTo(o.getClass().getName());
        }
        return relativeFile.compareTo(ir.relativeFile);
    }

    @Override
    public String mkLabel() {
        return relativeFile.toString();
    }
}
