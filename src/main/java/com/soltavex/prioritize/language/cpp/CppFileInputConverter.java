/*
 * Decides which reported dependencies take part in C++ file analysis and how they are checked.
 * Only dependencies of type CONAN are supported. The ignoreValidation predicate selects those
 * whose version is the literal system. The path check requires conandata.yml inside the system
 * path and an s/src directory next to it, and coordinates are checked by ValidationUtils.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.SubModuleDepInfoConverter;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

@Component
public class CppFileInputConverter extends InputConverter<FileElement> {

    private static final String SYSTEM = "system";
    private static final String CONANDATA_YML = "conandata.yml";

    public CppFileInputConverter() {
        super(new FileEntryNodeConverter(), new SubModuleDepInfoConverter());
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        return isConan(dependencyInfo);
    }

    @Override
    protected Predicate<DependencyInfo> ignoreValidation() {
        return CppFileInputConverter::isSystemVersion;
    }

    private static boolean isSystemVersion(DependencyInfo dependencyInfo) {
        String version = dependencyInfo.getVersion();
        // The comparison is exact and case-sensitive, and a null version does not count as system.
        return SYSTEM.equals(version);
    }

    @Override
    protected boolean isValidSystemPath(DependencyInfo dependencyInfo) {
        // Example: system path /cache/foo/p requires both /cache/foo/p/conandata.yml and
        // /cache/foo/s/src. That source directory is the one CppFileGraphUtils later uses as an
        // include directory.
        String systemPath = dependencyInfo.getSystemPath();
        Path conanDataYml = Paths.get(systemPath, CONANDATA_YML);
        Path srcPath = CppFileGraphUtils.getSrcPath(systemPath);
        return ValidationUtils.isValidPath(conanDataYml) && ValidationUtils.isValidPath(srcPath);
    }

    @Override
    protected boolean isValidCoordinates(DependencyInfo dependencyInfo) {
        return ValidationUtils.isValidCoordinates(dependencyInfo);
    }

    private boolean isConan(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.CONAN.equals(dependencyType);
    }

}
