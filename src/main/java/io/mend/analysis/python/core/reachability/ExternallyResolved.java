/*
 * Import resolved to an external package, keeping module, imported file, package name, version and
 * an optional comment.
 */
package io.mend.analysis.python.core.reachability;

public record ExternallyResolved(
        java.lang.String module,
        java.lang.String importedFile,
        java.lang.String packageName,
        java.lang.String packageVersion,
        java.lang.String commentOrNul) implements IResolved {
    @Override
    public java.lang.String toString() {
        return "ext:" + module + "[" + packageName + ":" + packageVersion + "]";
    }

    /**
     * Other IResolved kinds are ordered by class name. Two external entries compare by toString,
     * which leaves out importedFile and the comment.
     */
    @Override
    public int compareTo(IResolved o) {
        if (! (o instanceof ExternallyResolved)) {
            return getClass().getName().compareTo(o.getClass().getName());
        }
        return toString().compareTo(o.toString());
    }

    @Override
    public java.lang.String mkLabel() {
        return importedFile;
    }
}
