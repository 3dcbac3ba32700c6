/*
 * Describes one entry point: its type and file, flags for argument tainting and response handling,
 * framework names, argument and local variable details, and URL data. Two factories build minimal
 * instances, and a clone method rebinds an existing instance to another type and file.
 */
package io.mend.analysis.entries;

import io.mend.analysis.EntryArgumentInfo;
import io.mend.analysis.LocalVariableInfo;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record EntryPointInfo(
    Path path, ArType arType, boolean alsoInSubclasses, boolean entryMethodParametersAreTainted, boolean returnValueIsSinkForFrameworkSimulationUnrenderedResponse,
    boolean arTypeQuitePossiblyProducesHtml, Set<String> frameworkNames, List<String> paramNamesToBeTaintedOrNull, List<EntryArgumentInfo> argumentInfos,
    List<LocalVariableInfo> localVariableInfos, boolean isBackup, boolean isLow, UrlData urls) {

  public static EntryPointInfo mkWithTaintedArguments(ArType arType) {
    String filePathOrNull = arType.getFilepathOrNull();
    // Types without a file path get Path.of("dummy"). The two factories differ only in whether
    // method parameters are tainted.
    Path path = null == filePathOrNull ? Path.of("dummy") : Path.of(filePathOrNull);
    return new EntryPointInfo(path, arType, false, true, false, false, Set.of(), null, List.of(), List.of(), false, false, new UrlData());
  }

  public static EntryPointInfo mkWithoutTaintedArguments(ArType arType) {
    String filePathOrNull = arType.getFilepathOrNull();
    Path path = null == filePathOrNull ? Path.of("dummy") : Path.of(filePathOrNull);
    return new EntryPointInfo(path, arType, false, false, false, false, Set.of(), null, List.of(), List.of(), false, false, new UrlData());
  }

  public EntryPointInfo cloneWithNewTypeAndFile(Path path, ArType arType) {
    // Only the argument and local variable lists are copied into new ArrayLists. Their elements,
    // the framework names, the parameter names and the urls stay shared with this record.
    return new EntryPointInfo(
        path,
        arType,
        alsoInSubclasses,
        entryMethodParametersAreTainted,
        returnValueIsSinkForFrameworkSimulationUnrenderedResponse,
        arTypeQuitePossiblyProducesHtml,
        frameworkNames,
        paramNamesToBeTaintedOrNull,
        new ArrayList<>(argumentInfos),
        new ArrayList<>(localVariableInfos),
        isBackup,
        isLow,
        urls);
  }

}
