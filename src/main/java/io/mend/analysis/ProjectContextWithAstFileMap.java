package io.mend.analysis;

import io.mend.analysis.utils.HeuristicLimits;
import io.mend.core.IParsedFileCache;
import io.mend.core.ISymbolTable;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A subclass of {@link ProjectContext} that also holds a map
 * from source files to their AST files.
 */
public abstract class ProjectContextWithAstFileMap extends ProjectContext {

    /**
     * Keys and values are compared by Path equality, so a lookup must use the same path form
     * (relative or absolute, normalized or not) that was stored.
     */
    private final Map<Path, Path> sourceFileToAstFile = new HashMap<>();

    
    protected ProjectContextWithAstFileMap(
            Path rootPath,
            ISymbolTable symbolTable,
            IParsedFileCache parsedFileCache,
            HeuristicLimits heuristicLimits,
            IExternalTypeInfo externalTypeInfo) {
        super(rootPath, symbolTable, parsedFileCache, heuristicLimits, externalTypeInfo);
    }

    /**
     * Returns the live map from source files to their AST files.
     * @return the map
     */
    public Map<Path, Path> getLiveSourceFileToAstFile() {
        // Callers get the backing map itself, not a copy; entries they add or remove are what
        // getAstFileOrNull later sees.
        return sourceFileToAstFile;
    }

    /**
     * Returns the path to the AST file associated with specified source file.
     * @param filePath the source file
     * @return the path to the associated AST file or {@code null} if no such file exists
     */
    public Path getAstFileOrNull(Path filePath) {
        // Returns null both for a source file that was never registered and for one mapped to a
        // null value.
        return sourceFileToAstFile.get(filePath);
    }

}
