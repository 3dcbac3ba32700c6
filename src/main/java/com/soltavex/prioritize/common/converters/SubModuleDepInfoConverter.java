/*
 * Finds sub-modules by flattening every descendant of a dependency, mapping the flattened infos to
 * module infos, and keeping only what DependencyUtils.shortestModulePaths returns. The dependency
 * itself is never included, only its children and their descendants.
 */
package com.soltavex.prioritize.common.converters;

import com.soltavex.prioritize.common.model.ModuleInfo;
import com.soltavex.prioritize.common.utils.DependencyUtils;

import java.util.Collection;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;

public class SubModuleDepInfoConverter extends DepInfoConverter {

    @Override
    public Set<ModuleInfo> getSubModuleInfos(DependencyInfo dependencyInfo) {
        Collection<DependencyInfo> children = dependencyInfo.getChildren();
        Collection<DependencyInfo> flatDepInfos = DependencyUtils.getFlatDepInfos(children, false);
        Set<ModuleInfo> moduleInfos = DependencyUtils.toModuleInfos(flatDepInfos);
        return DependencyUtils.shortestModulePaths(moduleInfos);
    }
}
