package io.mend.analysis.cpp.core.clang;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

/**
 * Resolves include directories needed for external libraries.
 */
public interface ILibraryIncludesHandler {

    /**
     * @return list of directories that contain the required library includes.
     */
    List<Path> mkIncludeDirsForNeededExternalLibraries(Collection<String> preCompiledIncludesDirs, Collection<String> neededLibraryIncludeDirs);

}
