package io.mend.javascript.core.imports;

import java.nio.file.Path;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;

/**
 * This class defines the result of an import resolution.
 * It always contains the imported module name (a package name).
 * In some cases it may also contain an absolute path, to some file inside the imported module, most likely a package file
 * from a dependency.
 * It may also contain a path of a file inside the imported module (it could be a module that we analyze, or from a
 * dependency module).
 */
@Getter
public class ImportResolution {
    /**
     * Module name given to imports resolved inside the analyzed sources rather than to a
     * dependency package.
     */
    public static final String SOURCES_MODULE_NAME = ".";

    private final String importedModule;
    private final Path absolutePath;
    private final Path pathInModule;

    private ImportResolution(String importedModule, Path absolutePath, Path pathInModule) {
        this.importedModule = importedModule;
        // Paths are normalized here, so "a/./b/../c" is stored as "a/c" and equal targets compare
        // equal.
        this.absolutePath = absolutePath == null ? null : absolutePath.normalize();
        if (pathInModule == null) {
            this.pathInModule = pathInModule;
        } else {
            // Normalizing first means a path like "/x/../src" becomes "/src" before the leading
            // slash is stripped.
            pathInModule = pathInModule.normalize();
            // A leading "/" is not a module name and is removed from the path, e.g.:
            // import SourceMap from '/src/utils/sourceMap';
            this.pathInModule = pathInModule.startsWith("/")
                    ? Path.of(pathInModule.toString().substring(1))
                    : pathInModule;
        }
    }

    public static ImportResolution createImportResolutionForModule(String importedModule) {
        return new ImportResolution(importedModule, null, null);
    }

    public static ImportResolution createImportResolutionFromAbsolutePath(String importedModule, Path absolutePath) {
        return new ImportResolution(importedModule, absolutePath, null);
    }

    public static ImportResolution createImportResolutionFromRelativePath(String importedModule, Path relativePath) {
        return new ImportResolution(importedModule, null, relativePath);
    }

    public static ImportResolution createFullImportResolution(String importedModule, Path absolutePath, Path relativePath) {
        return new ImportResolution(importedModule, absolutePath, relativePath);
    }

    /**
     * The identifier will look like: {imported_module}/{imported_path_inside_module} (if there is a path inside the
     * module). Otherwise null.
     * In general the string will look like: 'sinon.js/lib/sinon/spy.js'
     *
     * @return A string identifier of the "import resolution", or null if there is no pathInModule.
     */
    public String getImportResolutionIdentifierOrNull() {
        // Separators are forced to "/" so the identifier is the same on Windows, e.g. "lodash" and
        // "fp\map.js" give "lodash/fp/map.js".
        return pathInModule == null ? null :
                importedModule + '/' + FilenameUtils.separatorsToUnix(pathInModule.toString());
    }

    /**
     * When the imported target is collected directly from the source code and not from dependencies folder inside the
     * node_modules.
     * In the following case it is true:
     * import Something from './something';
     */
    public boolean isFromSources() {
        return importedModule.equals(SOURCES_MODULE_NAME);
    }
}
