/*
 * Reports no sub-modules for any Java dependency: every call returns a new, empty, mutable set. It
 * is not a Spring component; JavaClassInputConverter constructs it.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.model.ModuleInfo;

import java.util.HashSet;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;

public class JavaDepInfoConverter extends DepInfoConverter {

  @Override
  public Set<ModuleInfo> getSubModuleInfos(DependencyInfo dependencyInfo) {
    return new HashSet<>();
  }
}
