/*
 * Abstract base for resolvers that turn an import name, seen from a given file path, into a Path;
 * subclasses supply resolve. The base keeps a project root and an initialization scope predicate
 * over paths. Both can be built from a root alone or from an Input, and in either case a missing
 * predicate becomes one that accepts every path. canonicalizeImportTarget is a helper subclasses
 * can call before resolving.
 */
package io.mend.analysis.imports;

import java.nio.file.Path;
import java.util.function.Predicate;

public abstract class ImportResolver
{
    protected final Path projectRoot;
    protected final Predicate<Path> initializationScope;

    public static class Input {
        private Path sourcesRoot;
        private Predicate<Path> initializationScope;
        public Input(Path sourcesRoot) {
            this.sourcesRoot = sourcesRoot;
        }

        public Input(Path sourcesRoot, Predicate<Path> initializationScope) {
            this.sourcesRoot = sourcesRoot;
            this.initializationScope = initializationScope;
        }

        public Path getSourcesRoot() {
            return sourcesRoot;
        }

        public Predicate<Path> getInitializationScope() {
            return initializationScope;
        }

        public boolean isEmpty() {
            return sourcesRoot == null && initializationScope == null;
        }

    }

    public ImportResolver(Path projectRoot)
    {
        this.projectRoot = projectRoot;
        this.initializationScope = (p) -> true;
    }

    /**
     * A null sources root leaves projectRoot null; any other root is stored as an absolute path,
     * unlike the Path constructor, which keeps the root as given.
     */
    public ImportResolver(Input importResolverInput)
    {
        var sourcesRoot = importResolverInput.getSourcesRoot();
        this.projectRoot = sourcesRoot != null
                ? importResolverInput.getSourcesRoot().toAbsolutePath()
                : sourcesRoot;
        var initializationScope = importResolverInput.getInitializationScope();
        if (initializationScope == null) {
            initializationScope = p -> true;
        }
        this.initializationScope = initializationScope;
    }

    public abstract Path resolve(String importName, Path fromPath);

    public Path getProjectRoot()
    {
        return projectRoot;
    }

    /**
     * Only the bare "." and ".." gain a trailing slash; names such as "./a" or "lib" come back
     * unchanged.
     */
    protected String canonicalizeImportTarget(String importName)
    {
        if (importName.equals(".")) {
            return "./";
        }
        if (importName.equals("..")) {
            return "../";
        }
        return importName;
    }
}
