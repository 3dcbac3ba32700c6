/*
 * Resolves a Python dependency's system path to a directory. A directory path is returned as it
 * is. A recognised archive is extracted once into a sibling folder named after the dependency's
 * group id, and that folder is reused on later calls. Null is returned whenever no directory
 * results.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.prioritize.common.converters.SubModuleDepInfoConverter;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;

public class PythonDepInfoConverter extends SubModuleDepInfoConverter {

    private static final Logger logger = LoggerFactory.getLogger(PythonDepInfoConverter.class);

    private static final String ZIP_EXT = ".zip";
    private static final String TAR_GZ_EXT = ".tar.gz";
    private static final String WHL_EXT = ".whl";

    @Override
    protected File getValidArtifact(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath != null) {
            File artifact = new File(systemPath);
            // The directory check comes first, so a path that is already a package directory skips
            // archive handling entirely.
            if (ValidationUtils.isValidDir(artifact)) {
                return artifact;
            } else if (ValidationUtils.isValidArchive(systemPath)) {
                logger.debug("Handling archive file {}", systemPath);
                return handleArchive(dependencyInfo);
            }
        }
        return null;
    }

    private File handleArchive(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        if (systemPath != null) {
            File artifact = new File(systemPath);
            // For /libs/pkg-1.0.tar.gz with group id pkg the target is /libs/pkg, placed next to
            // the archive itself.
            Path destination = Paths.get(artifact.getParent(), dependencyInfo.getGroupId());
            // An existing target is taken as a previous extraction and returned as it is, so
            // repeated calls do not extract again.
            if (ValidationUtils.isValidDir(destination)) {
                logger.debug("Archive already extracted {}", destination);
                return destination.toFile();
            } else {
                // Wheels are zip archives, so they share the unzip branch; any other suffix
                // extracts nothing and falls through to the check below.
                if (systemPath.endsWith(TAR_GZ_EXT)) {
                    ArchiveUtils.extractTarGz(artifact.toPath(), destination);
                } else if (systemPath.endsWith(ZIP_EXT) || systemPath.endsWith(WHL_EXT)) {
                    ArchiveUtils.unzip(artifact, destination.toString());
                }
                // Re-checking catches an extraction that produced no directory, in which case the
                // caller gets null.
                if (ValidationUtils.isValidDir(destination)) {
                    return destination.toFile();
                }
            }
        }
        return null;
    }
}
