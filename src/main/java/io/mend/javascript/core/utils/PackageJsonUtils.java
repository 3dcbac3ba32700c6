/*
 * Locates package.json and tsconfig.json files on disk and reads string values from them through
 * Gson. The lookups go from a directory or a walk up the directory tree, to a checked file path,
 * to a parsed root object, to one string field. Every failure along that chain becomes null rather
 * than an exception.
 */
package io.mend.javascript.core.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;

public class PackageJsonUtils {
    public static final String PACKAGE_JSON_NAME = "package.json";
    public static final String TSCONFIG_NAME = "tsconfig.json";
    public static final String INDEX_JS_FILE = "index.js";

    private PackageJsonUtils() {
    }

    /**
     * Looks for package.json in modulePath only; parent directories are not searched.
     */
    public static String getStringValueFromModulePathOrNull(Path modulePath, String key) {
        Path packageJsonPath = findPackageJsonAbsolutePathOrNull(modulePath);
        if (packageJsonPath == null) {
            return null;
        }
        return getStringValueFromConfigOrNull(packageJsonPath, key);
    }

    public static String getStringValueFromConfigOrNull(Path configPath, String key) {
        return getStringValueFromConfigOrDefault(configPath, key, null);
    }

    public static String getStringValueFromConfigOrDefault(Path configPath, String key, String defaultValue) {
        JsonObject configObject = parseConfigOrNull(configPath);
        return getStringValueFromConfigOrDefault(configObject, key, defaultValue);
    }

    /**
     * The outcomes differ by case: a null object gives null even when a default is supplied, a
     * missing key gives the default, and a key holding a number, boolean, array or object gives
     * null.
     */
    public static String getStringValueFromConfigOrDefault(JsonObject configObject, String key, String defaultValue) {
        if (configObject == null) {
            return null;
        }
        JsonElement stringValue = configObject.get(key);
        if (stringValue == null) {
            return defaultValue;
        }
        if (stringValue.isJsonPrimitive() && stringValue.getAsJsonPrimitive().isString()) {
            return stringValue.getAsString();
        }
        return null;
    }

    /**
     * Read errors and malformed JSON give null, and so does valid JSON whose root is an array or
     * primitive.
     */
    public static JsonObject parseConfigOrNull(Path configPath) {
        try (Reader reader = new FileReader(configPath.toFile())) {
            JsonElement jsonElement = JsonParser.parseReader(reader);
            if (jsonElement instanceof JsonObject configObject) {
                return configObject;
            }
            return null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    /**
     * @param rootPath module path
     * @return true if module in <code>rootPath</code> contains <code>package.json</code> file, false otherwise
     */
    public static boolean containsPackageJson(Path rootPath) {
        Path packageJsonPath = findPackageJsonAbsolutePathOrNull(rootPath);
        return packageJsonPath != null;
    }

    public static Path findClosestPackageJsonAbsolutePathOrNull(Path path) {
        return findClosestConfigAbsolutePathOrNull(path, PACKAGE_JSON_NAME);
    }

    public static Path findClosestPackageJsonAbsolutePathOrNull(Path path, Path directoryLimit) {
        return findClosestConfigAbsolutePathOrNull(path, PACKAGE_JSON_NAME, directoryLimit);
    }

    public static Path findClosestTsConfigAbsolutePathOrNull(Path path) {
        return findClosestConfigAbsolutePathOrNull(path, TSCONFIG_NAME);
    }

    public static Path findClosestTsConfigAbsolutePathOrNull(Path path, Path directoryLimit) {
        return findClosestConfigAbsolutePathOrNull(path, TSCONFIG_NAME, directoryLimit);
    }

    public static Path findClosestConfigAbsolutePathOrNull(Path path, String configName) {
        return findClosestConfigAbsolutePathOrNull(path, configName, null);
    }

    /**
     * Checks path and then each parent in turn, stopping at the first match or at the filesystem
     * root. A limit is checked itself but nothing above it. For example, /a/b/c with limit /a
     * checks /a/b/c, /a/b and /a, then stops at /. When the limit is not an ancestor of path, or
     * has no parent, the walk runs to the root.
     */
    public static Path findClosestConfigAbsolutePathOrNull(Path path, String configName, Path directoryLimit) {
        Path configPath = null;
        while (configPath == null
                && path != null
                && (directoryLimit == null || !path.equals(directoryLimit.getParent()))) {
            configPath = findConfigAbsolutePathOrNull(path, configName);
            path = path.getParent();
        }
        return configPath;
    }

    /**
     * @param rootPath module path
     * @return <code>package.json</code> file path or null
     */
    public static Path findPackageJsonAbsolutePathOrNull(Path rootPath) {
        return findConfigAbsolutePathOrNull(rootPath, PACKAGE_JSON_NAME);
    }

    public static Path getTsConfigAbsolutePathOrNull(Path rootPath) {
        return findConfigAbsolutePathOrNull(rootPath, TSCONFIG_NAME);
    }

    /**
     * The candidate must exist and be a regular file, so a directory named like the config is
     * rejected.
     */
    public static Path findConfigAbsolutePathOrNull(Path rootPath, String configName) {
        Path configPath = rootPath.resolve(configName);
        if (configPath.toFile().exists() && configPath.toFile().isFile()) {
            return configPath;
        }
        return null;
    }
}
