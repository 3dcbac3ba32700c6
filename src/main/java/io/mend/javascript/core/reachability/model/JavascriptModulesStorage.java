/*
 * Resolves the string identifiers the reachability code uses for source files and imported
 * modules, in the form name, or name-version when versions are on, followed by an optional
 * slash-separated path. The constructor reads the root package.json's name and version first, then
 * copies each external module's version into one shared name-to-version map; identifier lookups
 * only read that map. Bin commands are read from the external modules' package.json files on the
 * first bin lookup and cached.
 */
package io.mend.javascript.core.reachability.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.util.Pair;
import io.mend.javascript.core.imports.ImportResolution;
import io.mend.javascript.core.imports.JsImportResolver;
import io.mend.javascript.core.utils.JsCoreErrorMessages;
import io.mend.javascript.core.utils.PackageJsonUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptModulesStorage {
    private static final Logger logger = LoggerFactory.getLogger(JavascriptModulesStorage.class);

    /**
     * Iterated when versions are copied, when bin commands are built and when the name-to-path map
     * is built; since equality includes the configuration path, two entries can share a module
     * name.
     */
    private final Set<JavascriptModuleInformation> modulesInformation;

    /**
     * The root module is added before the external modules, so an external module with the same
     * name replaces the root version. Between external modules with the same name, whichever the
     * set iterates last wins.
     */
    private final Map<String, String> moduleVersions = new HashMap<>();
    //bin command to (module, relative path) pairs
    private Map<String, List<Pair<JavascriptModuleInformation, String>>> binCommands = null;
    @Getter private final Path modulePath;
    /**
     * Stays null when the root package.json has no string name; identifiers for source files then
     * fail with UNKNOWN_MODULE_NAME.
     */
    private String baseModuleName;

    private final boolean isIncludeModuleVersion;

    public JavascriptModulesStorage(Path modulePath, Set<JavascriptModuleInformation> modulesInformation, boolean isIncludeModuleVersion) {
        this.modulesInformation = modulesInformation;
        this.modulePath = modulePath;
        this.isIncludeModuleVersion = isIncludeModuleVersion;
        fillBaseModuleInformation();
        fillExternalLibrariesVersions();
    }

    /**
     * The first call parses every external package.json; later calls reuse the map. Returns null
     * for a command that no module declares, and a list with one entry per declaring module
     * otherwise.
     */
    public List<Pair<JavascriptModuleInformation, String>> getRelevantPathStringForBin(String command) {
        if (binCommands == null) {
            fillBinCommands();
        }
        return binCommands.get(command);
    }

    /**
     * filePath must be the same kind of path as modulePath (both absolute or both relative), or
     * relativize throws. For example, modulePath /p and file /p/src/a.js give the relative path
     * src/a.js.
     */
    public WithMessages<String> getStringIdentifierForFileOrNull(Path filePath) {
        Path relativePath = modulePath.relativize(filePath);
        return getStringIdentifierFromModuleAndRelativePath(baseModuleName, relativePath);
    }

    public WithMessages<String> getStringIdentifierForImportResolution(ImportResolution importResolution) {
        // Imports that resolve into the project's own sources are named after the root module
        // rather than the module the import names.
        String moduleName = importResolution.isFromSources() ? baseModuleName : importResolution.getImportedModule();
        return getStringIdentifierFromModuleAndRelativePath(moduleName, importResolution.getPathInModule());
    }

    /**
     * For module foo at version 1.2.0 with versions on and relative path lib\x.js, this gives
     * foo-1.2.0/lib/x.js; separators become forward slashes. A null path leaves the bare module
     * identifier, while an empty path adds just a trailing slash.
     */
    public WithMessages<String> getStringIdentifierFromModuleAndRelativePath(String moduleName, Path relativePath) {
        return getStringIdentifierFromModule(moduleName)
                .rawMap(s -> relativePath == null ? s : (s + "/" + FilenameUtils.separatorsToUnix(relativePath.toString())));
    }

    private WithMessages<String> getStringIdentifierFromModule(String moduleName) {
        if (moduleName == null) {
            return WithMessages.ofError(JsCoreErrorMessages.UNKNOWN_MODULE_NAME.withArguments());
        }
        // Names that JsImportResolver.isCoreModule accepts never need a version, so they resolve
        // even when absent from the map.
        if (isIncludeModuleVersion && !JsImportResolver.isCoreModule(moduleName)) {
            String version = moduleVersions.get(moduleName);
            if (version == null) {
                return WithMessages.ofError(JsCoreErrorMessages.FAILED_TO_RESOLVE_MODULE_VERSION.withArguments(moduleName));
            }
            return WithMessages.of(moduleName + "-" + version);
        } else {
            return WithMessages.of(moduleName);
        }
    }

    private void fillBaseModuleInformation() {
        String moduleName = PackageJsonUtils.getStringValueFromModulePathOrNull(modulePath, "name");
        if (moduleName == null) {
            String errorMessage = String.format("Could not resolved module name in path %s", modulePath);
            logger.warn(errorMessage);
        } else {
            this.baseModuleName = moduleName;
            String baseVersion = PackageJsonUtils.getStringValueFromModulePathOrNull(modulePath, "version");
            // With versions off, a missing version is still stored as null, which is harmless
            // because versions are then never read.
            if (baseVersion == null && isIncludeModuleVersion) {
                String errorMessage = String.format("Could not resolved module version in path %s", modulePath);
                logger.warn(errorMessage);
            } else {
                moduleVersions.put(baseModuleName, baseVersion);
            }
        }
    }

    private void fillExternalLibrariesVersions() {
        for (JavascriptModuleInformation moduleInformation : modulesInformation) {
            moduleVersions.put(moduleInformation.getModuleName(), moduleInformation.getVersion());
        }
    }

    private void fillBinCommands() {
        binCommands = new HashMap<>();
        for (JavascriptModuleInformation moduleInformation : modulesInformation) {
            JsonObject rootObject = PackageJsonUtils.parseConfigOrNull(moduleInformation.getModuleConfigurationPath());
            if (rootObject == null) {
                continue;
            }
            // Two layouts are read: an object maps each command to a script path, and a single
            // string declares one command named after the module itself. Other shapes are skipped.
            JsonElement binElement = rootObject.get("bin");
            if (binElement == null) {
                continue;
            }
            if (binElement.isJsonObject()) {
                Map<String, JsonElement> binsMap = binElement.getAsJsonObject().asMap();
                for (Map.Entry<String, JsonElement> entry : binsMap.entrySet()) {
                    tryAddToBinCommand(entry.getKey(), moduleInformation, entry.getValue());
                }
            }
            if (binElement.isJsonPrimitive()) {
                tryAddToBinCommand(moduleInformation.getModuleName(), moduleInformation, binElement);
            }
        }
    }

    private void tryAddToBinCommand(String binCommand, JavascriptModuleInformation moduleInformation, JsonElement element) {
        // Non-string values inside a bin object are ignored rather than recorded.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsJsonPrimitive().getAsString();
            if (!binCommands.containsKey(binCommand)) {
                binCommands.put(binCommand, new ArrayList<>());
            }
            binCommands.get(binCommand).add(Pair.of(moduleInformation, value));
        }
    }

    /**
     * Build map: moduleName -> path to package.json
     */
    public Map<String, Path> buildExternalLibrariesInformation() {
        // Module names are the keys, so when two entries share a name only the last one iterated
        // keeps its path.
        Map<String, Path> externalLibrariesInformation = new HashMap<>();
        for (JavascriptModuleInformation moduleInformation : modulesInformation) {
            externalLibrariesInformation.put(moduleInformation.getModuleName(), moduleInformation.getModuleConfigurationPath());
        }
        return externalLibrariesInformation;
    }
}
