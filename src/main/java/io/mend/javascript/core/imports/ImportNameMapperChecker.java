/*
 * Logs, once per project root, which common JavaScript build and test tool settings for remapping
 * import names are present under that root. The public entry point runs six checks in a fixed
 * order. Most checks read a known config file as text and look for a marker substring, while the
 * tsconfig and Parcel checks parse JSON and test for a non-empty object. A static concurrent set
 * of visited roots, guarded by a class-level lock, keeps repeated or parallel calls for the same
 * root from logging twice. Nothing is returned; results appear only in the log.
 */
package io.mend.javascript.core.imports;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImportNameMapperChecker {
    /**
     * Roots already handled, shared by all threads; a root is added even when its checks fail, so
     * it is not retried.
     */
    private static final Set<String> visitedProjectPaths = ConcurrentHashMap.newKeySet();
    private static final String COMPILER_OPTIONS = "compilerOptions";

    private ImportNameMapperChecker() {
        // Private constructor to prevent instantiation
    }

    /**
     * Builds a fresh mapper on each call; the enabled read features let it parse hand-written
     * config files such as tsconfig.json, which often hold comments and trailing commas that
     * strict JSON rejects.
     */
    private static ObjectMapper getObjectMapper() {
        // Create a JsonFactory with JsonReadFeatures enabled
        JsonFactory factory = JsonFactory.builder()
                .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)                     // Allow trailing commas
                .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)                      // Allow Java-style comments
                .enable(JsonReadFeature.ALLOW_YAML_COMMENTS)                      // Allow YAML-style comments
                .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)               // Allow unquoted field names
                .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)                      // Allow single quotes
                .enable(JsonReadFeature.ALLOW_MISSING_VALUES)                     // Allow missing values
                .enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)                // Allow NaN, Infinity, -Infinity
                .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)   // Allow escaping any character with backslash
                .enable(JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS)  // Allow leading decimal points
                .enable(JsonReadFeature.ALLOW_LEADING_PLUS_SIGN_FOR_NUMBERS)      // Allow leading plus sign for numbers
                .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)          // Allow leading zeros
                .enable(JsonReadFeature.ALLOW_TRAILING_DECIMAL_POINT_FOR_NUMBERS) // Allow trailing decimal points
                .build();

        // Create an ObjectMapper with the customized JsonFactory
        return new ObjectMapper(factory);
    }

    /**
     * Runs all checks for a root at most once per JVM; any exception is logged and swallowed, so
     * callers never see a failure.
     */
    public static void logImportNameMappers(String projectRoot) {
        try {
            // Lock-free fast path for roots already seen.
            if (visitedProjectPaths.contains(projectRoot)) {
                return;
            }
            synchronized (ImportNameMapperChecker.class) {
                // Checked again under the lock because another thread may have finished the same
                // root while this one waited.
                if (visitedProjectPaths.contains(projectRoot)) {
                    return;
                }
                log.info("ImportNameMappers: Checking import name mappers for project: {}", projectRoot);
                // Checks run in sequence, so an IOException in one, such as a malformed
                // tsconfig.json, skips every later check for this root, which the finally block
                // still marks as visited.
                logJestConfigNameMapper(projectRoot);
                logTsConfigNameMapper(projectRoot);
                logWebpackConfigNameMapper(projectRoot);
                logBabelConfigNameMapper(projectRoot);
                logViteConfigNameMapper(projectRoot);
                logParcelConfigNameMapper(projectRoot);
            }
        } catch (IOException e) {
            log.error("ImportNameMappers: IOException Error while checking import name mappers", e);
        } catch (Exception e) {
            log.error("ImportNameMappers: Unexpected error", e);
        } finally {
            visitedProjectPaths.add(projectRoot);
        }
    }

    /**
     * Both files are scanned as plain text, so the key is reported even if it only appears in a
     * comment or string; package.json is read here and parsed again by the Parcel check.
     */
    private static void logJestConfigNameMapper(String projectRoot) throws IOException {
        Path jestConfigPath = Paths.get(projectRoot, "jest.config.js");
        Path packageJsonPath = Paths.get(projectRoot, "package.json");

        // Jest
        if (Files.exists(jestConfigPath)) {
            String content = Files.readString(jestConfigPath);
            if (content.contains("moduleNameMapper")) {
                log.info("ImportNameMappers: jest.config.js contains moduleNameMapper(Jest)");
            }
        }
        if (Files.exists(packageJsonPath)) {
            String content = Files.readString(packageJsonPath);
            if (content.contains("moduleNameMapper")) {
                log.info("ImportNameMappers: package.json contains moduleNameMapper(Jest)");
            }
        }
    }

    private static void logTsConfigNameMapper(String projectRoot) throws IOException {
        // Tsconfig
        Path tsConfigPath = Paths.get(projectRoot, "tsconfig.json");
        if (Files.exists(tsConfigPath)) {
            ObjectMapper mapper = getObjectMapper();
            JsonNode root = mapper.readTree(new File(tsConfigPath.toString()));
            if (root.has(COMPILER_OPTIONS) && root.get(COMPILER_OPTIONS).has("paths")) {
                JsonNode pathsNode = root.get(COMPILER_OPTIONS).get("paths");
                if (pathsNode.size() > 0) {
                    log.info("ImportNameMappers: tsconfig.json contains non empty paths");
                }
            }
        }
    }

    private static void logWebpackConfigNameMapper(String projectRoot) throws IOException {
        // Webpack
        Path webpackConfigPath = Paths.get(projectRoot, "webpack.config.js");
        if (Files.exists(webpackConfigPath)) {
            String content = Files.readString(webpackConfigPath);
            // Only the literal text resolve.alias matches; a config written as resolve: { alias:
            // ... } does not contain that substring and is not reported.
            if (content.contains("resolve.alias")) {
                log.info("ImportNameMappers: webpack.config.js contains resolve.alias(Webpack)");
            }
        }
    }

    private static void logBabelConfigNameMapper(String projectRoot) throws IOException {
        // Babel
        Path babelConfigPath = Paths.get(projectRoot, "babel.config.js");
        if (Files.exists(babelConfigPath)) {
            String content = Files.readString(babelConfigPath);
            // Matches module-resolver anywhere in the file text, including longer names that
            // contain it.
            if (content.contains("module-resolver")) {
                log.info("ImportNameMappers: babel.config.js contains module-resolver");
            }
        }
    }

    private static void logViteConfigNameMapper(String projectRoot) throws IOException {
        // Vite
        Path viteConfigPath = Paths.get(projectRoot, "vite.config.js");
        if (Files.exists(viteConfigPath)) {
            String content = Files.readString(viteConfigPath);
            // Same substring test as the Webpack check, applied to vite.config.js only; other file
            // extensions are not looked at.
            if (content.contains("resolve.alias")) {
                log.info("ImportNameMappers: vite.config.js contains resolve.alias");
            }
        }
    }

    private static void logParcelConfigNameMapper(String projectRoot) throws IOException {
        // Parcel
        Path packageJsonPath = Paths.get(projectRoot, "package.json");
        if (Files.exists(packageJsonPath)) {
            ObjectMapper mapper = getObjectMapper();
            JsonNode root = mapper.readTree(new File(packageJsonPath.toString()));
            // alias is read from the top level of package.json; size() counts an object's fields,
            // so a string value or an empty object counts as zero and is not logged.
            if (root.has("alias")) {
                JsonNode aliasNode = root.get("alias");
                if (aliasNode.size() > 0) {
                    log.info("ImportNameMappers: package.json contains non empty alias(Parcel)");
                }
            }
        }
    }
}
