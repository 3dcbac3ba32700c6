/*
 * Spring component that decides whether a Python or Conda dependency can be converted into file
 * elements, handing conversion to a file-node converter and a Python dependency-info converter. A
 * directory system path passes if it holds a pip-style metadata file, is a Conda location, or has
 * an `__init__.py` anywhere below it. Any other path must be a valid file. Conda coordinates are
 * checked more loosely than the shared rule.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

@Component
public class PythonFileInputConverter extends InputConverter<FileElement> {

    private static final Logger logger = LoggerFactory.getLogger(PythonFileInputConverter.class);

    private static final String RECORD = "RECORD";
    private static final String PKG_INFO = "PKG-INFO";
    private static final String SOURCES_TXT = "SOURCES.txt";
    private static final String TOP_LEVEL_TXT = "top_level.txt";
    private static final String INIT_PY = "__init__.py";

    public PythonFileInputConverter() {
        super(new FileEntryNodeConverter(), new PythonDepInfoConverter());
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        return isPython(dependencyInfo);
    }

    @Override
    protected Predicate<DependencyInfo> ignoreValidation() {
        // Predicate selecting dependencies flagged optional; the base class decides how it is
        // applied.
        return DependencyInfo::isOptional;
    }

    @Override
    protected boolean isValidSystemPath(DependencyInfo dependencyInfo) {
        String systemPath = dependencyInfo.getSystemPath();
        if (ValidationUtils.isValidDir(systemPath)) {
            Path record = Paths.get(systemPath, RECORD);
            Path pkgInfo = Paths.get(systemPath, PKG_INFO);
            Path sources = Paths.get(systemPath, SOURCES_TXT);
            Path topLevel = Paths.get(systemPath, TOP_LEVEL_TXT);
            // Cheap single-file checks come first and `||` short-circuits, so the recursive walk
            // in containsPythonModule runs only when all the others fail.
            return ValidationUtils.isValidPath(record) ||
                    ValidationUtils.isValidPath(pkgInfo) ||
                    ValidationUtils.isValidPath(sources) ||
                    ValidationUtils.isValidPath(topLevel) ||
                    PythonFileGraphUtils.isConda(systemPath) ||
                    containsPythonModule(systemPath);
        }
        // A non-directory path is accepted only if it is a valid file.
        return ValidationUtils.isValidFile(systemPath);
    }

    @Override
    protected boolean isValidCoordinates(DependencyInfo dependencyInfo) {
        String systemPath = dependencyInfo.getSystemPath();
        // Conda entries skip the shared coordinate check and need only a non-null artifactId and
        // version; empty strings still pass.
        if (PythonFileGraphUtils.isConda(systemPath)) {
            String artifactId = dependencyInfo.getArtifactId();
            String version = dependencyInfo.getVersion();
            return artifactId != null &&
                    version != null;
        }
        return ValidationUtils.isValidCoordinates(dependencyInfo);
    }

    private boolean containsPythonModule(String systemPath) {
        Path folderPath = Paths.get(systemPath);
        // Files.walk descends to any depth; anyMatch stops at the first hit, and
        // try-with-resources closes the stream so directory handles are released.
        try (Stream<Path> stream = Files.walk(folderPath)) {
            return stream.anyMatch(this::isInitPy);
        } catch (IOException e) {
            logger.debug("Failed to check if system path contains python module {}", systemPath);
            return false;
        }
    }

    private boolean isInitPy(Path path) {
        String fileName = path.getFileName().toString();
        // Exact, case-sensitive match on the last path element only.
        return INIT_PY.equals(fileName);
    }

    private boolean isPython(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.PYTHON.equals(dependencyType) ||
                DependencyType.CONDA.equals(dependencyType);
    }
}
