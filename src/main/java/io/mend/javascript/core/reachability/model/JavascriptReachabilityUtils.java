/*
 * Builds a JavascriptModuleInformation from a package.json, giving null whenever the file is
 * absent or lacks a string name or version.
 */
package io.mend.javascript.core.reachability.model;

import io.mend.javascript.core.utils.PackageJsonUtils;

import java.nio.file.Path;

public class JavascriptReachabilityUtils {
    private JavascriptReachabilityUtils() {
    }

    /**
     * Looks only in modulePath itself, not in its parent directories.
     */
    public static JavascriptModuleInformation collectJavascriptModuleInformationFromModulePathOrNull(Path modulePath) {
        Path packageJsonPath = PackageJsonUtils.findPackageJsonAbsolutePathOrNull(modulePath);
        if (packageJsonPath == null) {
            return null;
        }
        return collectJavascriptModuleInformationFromPackageJsonOrNull(packageJsonPath);
    }

    public static JavascriptModuleInformation collectJavascriptModuleInformationFromPackageJsonOrNull(Path packageJson) {
        String moduleName = PackageJsonUtils.getStringValueFromConfigOrNull(packageJson, "name");
        String versionName = PackageJsonUtils.getStringValueFromConfigOrNull(packageJson, "version");
        // Both fields are required; a non-string value counts as missing, because the lookup gives
        // null for it.
        if (moduleName == null || versionName == null) {
            return null;
        }
        return new JavascriptModuleInformation(moduleName, versionName, packageJson);
    }
}
