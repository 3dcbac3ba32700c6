package com.valsanor.scanner.registry.scanners;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.codehaus.plexus.util.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds manifest files under a project folder, and the registry files next to them.
 */
public class FilesScanner {
    private static final Logger logger = LoggerFactory.getLogger(FilesScanner.class);
    private static final String ANY_FOLDER = "**/";

    /**
     * Returns the files under the folder that match the include globs and none of the exclude globs,
     * relative to the folder. A glob without a folder part, like "build.gradle", matches in every folder.
     */
    public String[] searchForLocalManifestFiles(LogContext logContext, String folderPath, String[] includes, String[] excludes) {
        try {
            DirectoryScanner directoryScanner = new DirectoryScanner();
            directoryScanner.setBasedir(folderPath);
            directoryScanner.setIncludes(toAnyFolderGlobs(includes));
            directoryScanner.setExcludes(toAnyFolderGlobs(excludes));
            // Symlinks are not followed, so the scan keeps within the folder and link cycles
            // cannot loop.
            directoryScanner.setFollowSymlinks(false);
            directoryScanner.scan();
            // Paths are relative to folderPath, e.g. "sub/build.gradle".
            String[] manifestFiles = directoryScanner.getIncludedFiles();
            logger.info(LogUtils.formatLogMessage(logContext, "Found {} manifest files in {}"), manifestFiles.length, folderPath);
            return manifestFiles;
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() + " - searchForLocalManifestFiles - " +
                    "error while scanning the folder {} "), folderPath);
        }
        return new String[0];
    }

    /**
     * Returns the first of the registry files that exists in the manifest's folder, or null when none does.
     */
    public String getExistingLocalRegistryFile(LogContext logContext, String manifestFilePath, List<String> registryFileNames) {
        // A manifest path without a folder part has a null parent, and the File below then
        // resolves against the working directory.
        File manifestFolder = new File(manifestFilePath).getParentFile();
        for (String registryFileName : registryFileNames) {
            // Only the last name part is used, so "conf/repositories" looks for "repositories"
            // beside the manifest.
            File registryFile = new File(manifestFolder, Paths.get(registryFileName).getFileName().toString());
            if (registryFile.isFile()) {
                logger.debug(LogUtils.formatLogMessage(logContext, "Found the registry file {} next to {}"), registryFile, manifestFilePath);
                return registryFile.getPath();
            }
        }
        // The list order sets precedence: the first name that exists wins.
        return null;
    }

    private String[] toAnyFolderGlobs(String[] globs) {
        return Arrays.stream(globs).map(glob -> glob.contains("/") ? glob : ANY_FOLDER + glob).toArray(String[]::new);
    }
}
