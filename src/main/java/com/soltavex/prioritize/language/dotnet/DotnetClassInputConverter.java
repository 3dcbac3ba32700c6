/*
 * Adapts dependency input for .NET class reachability. Only NUGET-type dependencies are accepted,
 * and module dependencies are exempt from validation. Dependencies are flattened, then grouped by
 * the project directory their manifest points to, with the source root as fallback.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.SubModuleDepInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
    Input of type nuget.
*/

@Component
public class DotnetClassInputConverter extends InputConverter<ClassElement> {

    private static final String OBJ_PROJECT_ASSETS_JSON = "/obj/project.assets.json";
    private static final String CSPROJ_EXT = ".csproj";

    public DotnetClassInputConverter() {
        // Entry nodes are built by a fresh DotnetClassEntryNodeConverter created here, not by the
        // Spring bean.
        super(new DotnetClassEntryNodeConverter(), new SubModuleDepInfoConverter());
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        return isDotnet(dependencyInfo);
    }

    @Override
    protected Predicate<DependencyInfo> ignoreValidation() {
        // The predicate exempts any dependency whose isModule flag is set from the system path and
        // coordinate checks below.
        return DependencyInfo::getIsModule;
    }

    @Override
    protected boolean isValidSystemPath(DependencyInfo dependencyInfo) {
        return ValidationUtils.isValidSystemPath(dependencyInfo);
    }

    @Override
    protected boolean isValidCoordinates(DependencyInfo dependencyInfo) {
        return ValidationUtils.isValidCoordinates(dependencyInfo);
    }

    private boolean isDotnet(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.NUGET.equals(dependencyType);
    }

    @Override
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        // Grouping runs over the output of getFlatDeps rather than the raw collection.
        Collection<Dependency> flatDeps = DependencyUtils.getFlatDeps(dependencies, true);
        return groupBySubModules(srcRoot, flatDeps);
    }

    @Override
    protected Path getSubModulePath(Path srcRoot, Dependency dependency) {
        // Example: an existing /repo/App/obj/project.assets.json maps to /repo/App, and
        // /repo/App/App.csproj maps to /repo/App. A missing file or any other manifest name maps
        // to srcRoot.
        String manifestPath = dependency.getManifestPath();
        if (ValidationUtils.isValidFile(manifestPath)) {
            Path manifestFile = Path.of(manifestPath);
            // compare as text, Path.endsWith matches whole path elements only
            String normalizedPath = manifestFile.toString().replace('\\', '/');
            if (normalizedPath.endsWith(OBJ_PROJECT_ASSETS_JSON)) {
                return manifestFile.getParent().getParent();
            }
            if (normalizedPath.endsWith(CSPROJ_EXT)) {
                return manifestFile.getParent();
            }
        }
        return srcRoot;
    }
}
