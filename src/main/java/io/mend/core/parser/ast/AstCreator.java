package io.mend.core.parser.ast;

import io.mend.core.exceptions.WithMessages;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface defining the function a specific language parser needs to provide for creating an AST out of a source code file
 * @param <T> - node type of AST
 */
public interface AstCreator<T> {

    /**
     * function returning the AST for the given file, if the AST could be created
     * @param rootPath      - the root path for language agnostic mangling
     * @param relativePath  - the relative path of the file below the root path
     *
     * @return with messages and AstBuildResult
     */
    WithMessages<? extends AstBuildResult<T>> getAstBuildResultFromFileWithMessages(Path rootPath, final Path relativePath);
    
    /**
     * function returning the AST for the given file, if the AST could be created
     * @param rootPath      - the root path for language agnostic mangling
     * @param relativePath  - the relative path of the file below the root path
     *
     * @return with messages and AST
     */
    default WithMessages<T> getAstFromFileWithMessages(Path rootPath, final Path relativePath) {
        // The messages are kept and only the carried value is reduced from the build result to its
        // node.
        return getAstBuildResultFromFileWithMessages(rootPath, relativePath).rawMap(AstBuildResult::getNode);
    }

    /**
     * function returning the AST build result for the given file
     * @param rootPath      - the root path for language agnostic mangling
     * @param relativePath  - the relative path of the file below the root path
     *
     * @return the resulting (or intermediate) Ast build result for the given file
     */
    default AstBuildResult<T> getAstBuildResultFromFile(Path rootPath, final Path relativePath) {
        // The messages are dropped here; callers that need diagnostics should use the WithMessages
        // variant instead.
        return getAstBuildResultFromFileWithMessages(rootPath, relativePath).getValue();
    }
    
    /**
     * function returning the AST for the given file
     * @param rootPath      - the root path for language agnostic mangling
     * @param relativePath  - the relative path of the file below the root path
     *
     * @return the resulting (or intermediate) Ast for the given file
     */
    default T getAstFromFile(Path rootPath, final Path relativePath) {
        // Same as the AST-only variant, with messages discarded.
        return getAstFromFileWithMessages(rootPath, relativePath).getValue();
    }
    
    /**
     * function returning the AST build results for the given files
     * @param rootPath         - the root path for language agnostic mangling
     * @param relativePathList - the list of files whose ASTs need to be created
     *
     * @return mapping paths to values describing the result of creating the ASTs
     */
    default Map<Path, WithMessages<? extends AstBuildResult<T>>> getAstBuildResultFromFilesWithMessages(Path rootPath,
                                                                                                       final Collection<Path> relativePathList) {
        // A HashMap keyed by path, so duplicate paths in the input collapse to the last result and
        // iteration order is not preserved. An empty collection yields an empty map.
        Map<Path, WithMessages<? extends AstBuildResult<T>>> result = new HashMap<>();

        for (final Path relativePath: relativePathList) {
            // Files are built one after another, on the caller's thread.
            result.put(relativePath, getAstBuildResultFromFileWithMessages(rootPath, relativePath));
        }

        return result;
    }
    
    /**
     * function returning the ASTs for the given files
     * @param rootPath         - the root path for language agnostic mangling
     * @param relativePathList - the list of files whose ASTs need to be created
     *
     * @return mapping paths to values describing the result of creating the ASTs
     */
    default Map<Path, WithMessages<T>> getAstFromFilesWithMessages(Path rootPath, final Collection<Path> relativePathList) {
        // Same rules as the build result variant: duplicates collapse and order is lost.
        Map<Path, WithMessages<T>> result = new HashMap<>();

        for (final Path relativePath: relativePathList) {
            result.put(relativePath, getAstFromFileWithMessages(rootPath, relativePath));
        }

        return result;
    }
    
}
