/*
 * Resolves JavaScript import specifiers through a package.json file. External imports go through
 * its "exports" map or, for the package root ".", its "main" field, and internal names go through
 * its "imports" map. Both maps share one matcher: an exact key wins, otherwise keys with a single
 * star are tried with longer fixed prefixes first, and the text the star covered replaces every
 * star in the chosen target. Only the first string target of a matched entry is used, and a failed
 * parse or a failed match yields an empty Optional.
 */
package io.mend.javascript.core.imports;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.mend.javascript.core.utils.PackageJsonUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class JsPathImportsUtils {

    /**
     * The returned path is not joined with the package directory; it is the target text as found,
     * plus ".js" if it has no extension. Example: import "utils" with exports {"./utils":
     * "./lib/utils"} is looked up as "./utils", matches exactly, yields "./lib/utils" and becomes
     * "./lib/utils.js".
     */
    public static Optional<Path> externalPackageResolve(Path packageJsonPath, String importedPath, JsImportResolverConfiguration config) {
        final JsonObject packageJsonObject = PackageJsonUtils.parseConfigOrNull(packageJsonPath);
        if (packageJsonObject == null) {
            return Optional.empty();
        }
        final JsonElement exportsElement = packageJsonObject.get("exports");
        String resolvedPath = importedPath;
        if (exportsElement != null) {
            final List<String> resolvedPaths = packageExportsResolve(exportsElement, importedPath);
            if (resolvedPaths.isEmpty()) {
                return Optional.empty();
            }
            resolvedPath = resolvedPaths.get(0);
        }
        // For the root specifier the "main" result replaces whatever the exports step chose, so
        // exports only acts as a gate here: if exports exists but has no "." target, resolution
        // has already stopped above.
        if (importedPath.equals(".")) {
            final Optional<String> mainResolution = resolveImportFromMain(packageJsonPath.getParent(), packageJsonObject, config);
            if (mainResolution.isEmpty()) {
                return Optional.empty();
            }
            resolvedPath = mainResolution.get();
        }
        // A target that has any extension is kept as is, so "./dist/index.mjs" stays, while
        // "./dist/index" becomes "./dist/index.js".
        final String extension = FilenameUtils.getExtension(resolvedPath);
        if (extension.equals("")) {
            resolvedPath = resolvedPath + ".js";
        }
        return Optional.of(Path.of(resolvedPath));
    }

    /**
     * Without forced exact resolution, the "main" text (or "index.js" when it is absent) is
     * returned unchecked. With it, the file system is probed: main plus "", ".js", ".cjs" and
     * ".mjs" in that order, and the first existing regular file wins; after that a directory
     * holding index.js is tried. A hit is returned relative to the module directory, so main
     * "lib/entry" with only lib/entry.cjs on disk gives "lib/entry.cjs".
     */
    private static Optional<String> resolveImportFromMain(Path modulePath, JsonObject packageJsonObject, JsImportResolverConfiguration config) {
        final String mainFieldPath = PackageJsonUtils.getStringValueFromConfigOrDefault(packageJsonObject, "main", "index.js");
        if (mainFieldPath == null) {
            return Optional.empty();
        }
        if (!config.isForceExactExternalResolution()) {
            return Optional.of(mainFieldPath);
        }
        final Path resolvedPath = modulePath.resolve(mainFieldPath);
        // The empty suffix comes first, so a main that already names an existing file is taken
        // verbatim before any extension is tried.
        for (String extension : List.of("", ".js", ".cjs", ".mjs")) {
            final Path pathWithExtension = Path.of(resolvedPath + extension);
            if (pathWithExtension.toFile().exists() && pathWithExtension.toFile().isFile()) {
                final Path realtivePath = modulePath.relativize(pathWithExtension);
                return Optional.of(realtivePath.toString());
            }
        }
        if (resolvedPath.toFile().exists() && resolvedPath.toFile().isDirectory()) {
            final Path targetFilePath = resolvedPath.resolve("index.js");
            if (targetFilePath.toFile().exists() && targetFilePath.toFile().isFile()) {
                final Path realtivePath = modulePath.relativize(targetFilePath);
                return Optional.of(realtivePath.toString());
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    public static Optional<Path> internalPackageResolve(String importName, Path packageJsonPath) {
        final JsonObject packageJsonObject = PackageJsonUtils.parseConfigOrNull(packageJsonPath);
        if (packageJsonObject == null) {
            return Optional.empty();
        }
        final List<String> importedPaths = packageImportsResolve(packageJsonObject, importName);
        if (importedPaths.isEmpty()) {
            return Optional.empty();
        }
        String importedPath = importedPaths.get(0);
        return Optional.of(packageJsonPath.getParent().resolve(importedPath).normalize());
    }

    /**
     * For "." an exports object contributes only its "." entry, so an exports object whose keys
     * are conditions rather than subpaths yields nothing, while a string or array exports value is
     * used directly. Other specifiers get a "./" prefix to match subpath keys, and a non-object
     * exports value yields no result for them.
     */
    private static List<String> packageExportsResolve(JsonElement exportsElement, String importedPath) {
        if (importedPath.equals(".")) {
            if (exportsElement.isJsonObject()) {
                return collectStringsFromElement(exportsElement.getAsJsonObject().get("."));
            }
            return collectStringsFromElement(exportsElement);
        }

        if (exportsElement.isJsonObject()) {
            return packageImportsExportsResolve(
                    exportsElement.getAsJsonObject().asMap(),
                    "./"+importedPath
            );
        }
        return List.of();
    }


    public static Path tryResolveJsImportFromTsConfig(String baseImport, JsonObject tsConfig, Path tsConfigPath) {
        //TODO: Not Implemented Yet.
        return null;
    }

    /**
     * An absent "imports" field means there is no internal mapping, so an empty list is returned.
     */
    private static List<String> packageImportsResolve(JsonObject packageJsonObject, String importName) {
        final JsonObject importsObject = packageJsonObject.getAsJsonObject("imports");
        if (importsObject == null) {
            return List.of();
        }
        return packageImportsExportsResolve(importsObject.asMap(), importName);
    }

    /**
     * The result is empty when no key matches or the matched value holds no string targets;
     * otherwise it has one entry per string target, in the order collectStringsFromElement yields
     * them.
     */
    private static List<String> packageImportsExportsResolve(Map<String, JsonElement> importExportMap, String importName) {
        final JsonImportMatch importPatternMatch = findBestMatch(importExportMap.keySet(), importName);
        if (importPatternMatch == null) {
            return List.of();
        }
        return collectStringsFromElement(importExportMap.get(importPatternMatch.pattern)).stream()
                .map(resultPattern -> getMatchResult(importPatternMatch, resultPattern))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Reads one level only: the string values of an object such as a condition map, the string
     * items of an array, or a lone string. Nested objects, nested arrays and non-string primitives
     * are dropped, and a null element gives an empty list.
     */
    private static List<String> collectStringsFromElement(JsonElement element) {
        final List<String> patterns = new ArrayList<>();
        if (element == null) {
            return patterns;
        }
        if (element.isJsonObject()) {
            for (JsonElement innerElement : element.getAsJsonObject().asMap().values()) {
                addElementToListIfString(innerElement, patterns);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement innerElement : element.getAsJsonArray().asList()) {
                addElementToListIfString(innerElement, patterns);
            }
        } else {
            addElementToListIfString(element, patterns);
        }
        return patterns;
    }

    private static void addElementToListIfString(JsonElement element, List<String> accumulator) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            accumulator.add(element.getAsJsonPrimitive().getAsString());
        }
    }

    /**
     * An exact key beats every pattern and carries no star text. Keys with zero stars or with
     * several stars are never tried as patterns.
     */
    private static JsonImportMatch findBestMatch(Set<String> importPatterns, String importName) {
        if (importPatterns.contains(importName)) {
            return new JsonImportMatch(importName, null);
        }
        return importPatterns.stream()
                .filter(JsPathImportsUtils::containsExactlyOneStar)
                .sorted(JsPathImportsUtils::patternKeyCompare)
                .map(pattern -> tryMatchPattern(pattern, importName))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static boolean containsExactlyOneStar(String pattern) {
        final int firstStarIndex = pattern.indexOf('*');
        if (firstStarIndex == -1) {
            return false;
        }
        return !pattern.substring(firstStarIndex + 1).contains("*");
    }

    private static JsonImportMatch tryMatchPattern(String importPattern, String importName) {
        final int starIndex = importPattern.indexOf('*');
        final String importPrefix = importPattern.substring(0, starIndex);
        final String importSuffix = importPattern.substring(starIndex + 1);
        if (importName.startsWith(importPrefix) && importName.endsWith(importSuffix)) {
            return new JsonImportMatch(importPattern, importName.substring(importPrefix.length(), importName.length() - importSuffix.length()));
        }
        return null;
    }

    private static int patternKeyCompare(String keyA, String keyB) {
        final int baseLengthA = keyA.indexOf("*") + 1;
        final int baseLengthB = keyB.indexOf("*") + 1;
        final int compareBase = Integer.signum(baseLengthB - baseLengthA);
        return compareBase == 0
                ? Integer.signum(keyB.length() - keyA.length())
                : compareBase;
    }

    private static String getMatchResult(JsonImportMatch importPatternMatch, String resultPattern) {
        if (importPatternMatch.starReplacement == null) {
            return resultPattern;
        }
        return resultPattern.replace("*", importPatternMatch.starReplacement);
    }

    /**
     * starReplacement is null only for an exact key match, which getMatchResult uses to skip
     * substitution.
     */
    private record JsonImportMatch(
            String pattern,
            String starReplacement
    ) {
    }
}
