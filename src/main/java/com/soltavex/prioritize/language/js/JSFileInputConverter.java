/*
 * Spring input converter for npm dependencies, set up with a file entry-node converter and a
 * sub-module dependency converter. It accepts only DependencyInfo of type NPM and skips validation
 * for optional ones. Path and coordinate checks are delegated to ValidationUtils. Before grouping,
 * the dependency tree is flattened and then passed to the inherited groupBySubModules.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.SubModuleDepInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileEntryNodeConverter;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

@Component
public class JSFileInputConverter extends InputConverter<FileElement> {

    public JSFileInputConverter() {
        super(new FileEntryNodeConverter(), new SubModuleDepInfoConverter());
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        // Any other type, including a null type, is unsupported, because NPM.equals(null) is
        // false.
        return isNpm(dependencyInfo);
    }

    @Override
    protected Predicate<DependencyInfo> ignoreValidation() {
        // Optional dependencies bypass validation, matching
        // JSFileGraphRepository.ignoreValidation.
        return DependencyInfo::isOptional;
    }

    @Override
    protected boolean isValidSystemPath(DependencyInfo dependencyInfo) {
        return ValidationUtils.isValidSystemPath(dependencyInfo);
    }

    @Override
    protected boolean isValidCoordinates(DependencyInfo dependencyInfo) {
        return ValidationUtils.isValidCoordinates(dependencyInfo);
    }

    private boolean isNpm(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.NPM.equals(dependencyType);
    }

    @Override
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        // Flattening first means nested dependencies are grouped by sub-module along with the
        // top-level ones.
        Collection<Dependency> flatDeps = DependencyUtils.getFlatDeps(dependencies, false);
        return groupBySubModules(srcRoot, flatDeps);
    }
}
