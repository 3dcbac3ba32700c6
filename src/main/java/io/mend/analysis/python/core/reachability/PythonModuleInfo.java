/*
 * Package name and version with a map from module names to file names.
 */
package io.mend.analysis.python.core.reachability;

import java.util.Map;

public record PythonModuleInfo(String packageName, String version, Map<String, String> moduleNameToFileName) {}
