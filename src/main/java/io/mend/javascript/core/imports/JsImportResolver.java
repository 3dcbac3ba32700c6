/*
 * Resolves a JavaScript or TypeScript import specifier, seen from the file that contains it, to a
 * Node core module, a file on disk, or a file inside an external package whose package.json
 * location is known up front. `resolve` tries the cases in a fixed order: optional node_modules
 * prefix stripping, core module names, local paths, '#' subpath imports, the Jest and tsconfig
 * name mappers, and finally external packages. Local paths are probed as a file with extensions,
 * then as a folder through package.json "main" and index files. Each failure branch of `resolve`
 * returns `WithMessages.ofError` with a specific message.
 */
package io.mend.javascript.core.imports;

import com.google.common.collect.Maps;

import io.mend.analysis.utils.Configuration;
import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.WithMessages;
import io.mend.core.util.Pair;
import io.mend.javascript.core.utils.PackageJsonUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NOT_RESOLVED;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NO_PACKAGE_JSON;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_FOUND;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_RESOLVED;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NO_PACKAGE_JSON;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_WRONG_FORMAT;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_AS_LOCAL_PATH;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_RESOLVE_IMPORT_EXTERNAL_MODULE_INFORMATION_IS_NOT_PRESENT;

@Slf4j
public class JsImportResolver implements ImportResolver {

    /**
     * Maps an external module name to its package.json path. It is copied in the constructor, so
     * later changes to the caller's map have no effect. Its keys also decide where
     * `getImportedExternalLibNameAndPath` splits a bare import into module name and subpath.
     */
    private final Map<String, Path> modulesPackageJsonPaths;
    /**
     * Made absolute once here so that `relativize` in
     * `createImportResolutionForSourcesModuleWithAbsolutePath` compares two absolute paths; when
     * null, resolved sources carry only their absolute path.
     */
    private final Path projectRootAbsolutePathOrNull;
    /**
     * The trailing slash means only a real path segment matches, so a name like
     * "node_modules_extra" is left alone.
     */
    private final String NODE_MODULES_FOLDER = "node_modules/";
    private final JestModuleNameMapper jestModuleNameMapper;
    private final TsConfigPathMapper tsConfigPathMapper;

    /**
     * Defaults to a configuration with both flags false; it is read on every `resolve` call, so a
     * change through the setter applies to later calls.
     */
    @Setter
    private JsImportResolverConfiguration jsImportResolverConfig = JsImportResolverConfiguration.builder().build();

    // Node.js built-in module names
    private static final List<String> nodeCoreModules = List.of("_http_agent", "_http_client", "_http_common", "_http_incoming", "_http_outgoing", "_http_server", "_stream_duplex",
            "_stream_passthrough", "_stream_readable", "_stream_transform", "_stream_wrap", "_stream_writable", "_tls_common", "_tls_wrap", "assert", "assert/strict",
            "async_hooks", "buffer", "child_process", "cluster", "console", "constants", "crypto", "dgram", "diagnostics_channel", "dns", "dns/promises", "domain", "events",
            "fs", "fs/promises", "http", "http2", "https", "inspector", "inspector/promises", "module", "net", "os", "path", "path/posix", "path/win32", "perf_hooks",
            "process", "punycode", "querystring", "readline", "readline/promises", "repl", "stream", "stream/consumers", "stream/promises", "stream/web", "string_decoder",
            "sys", "timers", "timers/promises", "tls", "trace_events", "tty", "url", "util", "util/types", "v8", "vm", "wasi", "worker_threads", "zlib");

    /**
     * With an empty module map, any import that reaches the external step fails with the "external
     * module information is not present" message.
     */
    public JsImportResolver(Path projectRoot) {
        this(projectRoot, Maps.newHashMap());
    }

    /**
     * Mappers are built from the project root only when their global Configuration flag is on and
     * a root is known; otherwise they are obtained with an empty string argument.
     */
    public JsImportResolver(Path projectRootOrNull, Map<String, Path> modulesPackageJsonPaths) {
        this.modulesPackageJsonPaths = Maps.newHashMap(modulesPackageJsonPaths);
        this.projectRootAbsolutePathOrNull = projectRootOrNull == null ? null : projectRootOrNull.toAbsolutePath();
        if (Configuration.getInstance().isJestNameMapper() && projectRootAbsolutePathOrNull != null) {
            jestModuleNameMapper = JestModuleNameMapper.getInstance(projectRootAbsolutePathOrNull.toString());
        } else {
            jestModuleNameMapper = JestModuleNameMapper.getInstance("");
        }
        if (Configuration.getInstance().isTsConfigNameMapper() && projectRootAbsolutePathOrNull != null) {
            tsConfigPathMapper = TsConfigPathMapper.getInstance(projectRootAbsolutePathOrNull.toString());
        } else {
            tsConfigPathMapper = TsConfigPathMapper.getInstance("");
        }
        // Only logs the mapper setup for the root; it does not change how imports resolve.
        if (Configuration.getInstance().isLogJsNameMappers() && projectRootAbsolutePathOrNull != null) {
            ImportNameMapperChecker.logImportNameMappers(projectRootAbsolutePathOrNull.toString());
        }
    }

    /**
     * Order matters: core names win over everything, '#' imports never reach the name mappers, and
     * mapper aliases are tried before the catch-all external lookup. For example, "node:fs" stops
     * at the core check, while "lodash/debounce" passes every earlier check and resolves as an
     * external package.
     */
    @Override
    public WithMessages<ImportResolution> resolve(String importName, Path importingSource) {
        // An absolute path guarantees `getParent` has a directory to resolve relative imports
        // against.
        Path importingSourceAbsolutePath = importingSource.toAbsolutePath();
        // Adapting first lets the stripped name go through every later check: with the flag set,
        // "../../node_modules/lodash/debounce" becomes "lodash/debounce" and resolves as external
        // instead of as a local path.
        importName = adaptImportName(importName);
        if (isCoreModule(importName)) {
            return resolveAsCoreModule(importName);
        }
        if (isLocalImport(importName)) {
            return resolveImportAsPath(importName, importingSourceAbsolutePath);
        }
        if (isSubpathImport(importName)) {
            return resolveAsSubpathImportFromPackageJson(importName, importingSourceAbsolutePath, projectRootAbsolutePathOrNull);
        }
        // The flag is checked again here, and a null translation falls through to the next step. A
        // translated name is resolved against the importing file's folder; if it is absolute,
        // `Path.resolve` simply returns it.
        if (Configuration.getInstance().isJestNameMapper() && !jestModuleNameMapper.isModuleNameMapperEmpty()) {
            String moduleName = jestModuleNameMapper.translatePathOrNull(importName);
            if (moduleName != null) {
                return resolveImportAsPath(moduleName, importingSourceAbsolutePath);
            }
        }
        if (Configuration.getInstance().isTsConfigNameMapper() && !tsConfigPathMapper.isPathMappingsEmpty()) {
            String moduleName = tsConfigPathMapper.translatePathOrNull(importName);
            if (moduleName != null) {
                return resolveImportAsPath(moduleName, importingSourceAbsolutePath);
            }
        }
        if (isExternalModuleImport(importName)) {
            return resolveImportAsExternalLib(importName, importingSourceAbsolutePath);
        }
        MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT.withArguments(importName, importingSourceAbsolutePath.toString());
        return WithMessages.ofError(messageDto);
    }

    private String adaptImportName(String importName) {
        // `indexOf` picks the first occurrence, so "a/node_modules/b/node_modules/c" becomes
        // "b/node_modules/c".
        if (jsImportResolverConfig.isResolveLocalNodeModulesImportsAsExternal() && importName.contains(NODE_MODULES_FOLDER)) {
            importName = importName.substring(importName.indexOf(NODE_MODULES_FOLDER) + NODE_MODULES_FOLDER.length());
        }
        return importName;
    }

    /**
     * @param importedModuleName For example: <ul>
     *                           <li>'http' => true</li>
     *                           <li>'node:http' => true</li>
     *                           <li>'lodash' => false</li>
     *                           </ul>
     * @return True if the name refers to a node core module
     */
    public static boolean isCoreModule(String importedModuleName) {
        // Matching is exact against the list, so "fs/promises" is core but "fs/foo" is not, and
        // "node:lodash" is stripped to "lodash" and returns false.
        String coreModuleName = getCoreModuleName(importedModuleName);
        return nodeCoreModules.contains(coreModuleName);
    }

    private WithMessages<ImportResolution> resolveAsCoreModule(String importedModuleName) {
        // The prefix is dropped, so "node:http" and "http" produce the same resolution.
        String coreModuleName = getCoreModuleName(importedModuleName);
        return WithMessages.of(ImportResolution.createImportResolutionForModule(coreModuleName));
    }

    private static String getCoreModuleName(String importedModuleName) {
        // 5 is the length of "node:".
        return importedModuleName.startsWith("node:") ? importedModuleName.substring(5) : importedModuleName;
    }

    private boolean isSubpathImport(String importedModuleName) {
        // A bare "#" also passes here and is rejected by the format check in the subpath resolver.
        return importedModuleName.startsWith("#");
    }

    // Alternative imports from inside internal package starting with '#' (subpath imports)
    private WithMessages<ImportResolution> resolveAsSubpathImportFromPackageJson(String importName, Path importingSourceAbsolutePath, Path projectRootAbsolutePathOrNull) {
        // Make sure the import is a subpath import starting with # and not only the symbol '#'
        if (importName.equals("#") || importName.startsWith("#/")) {
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_WRONG_FORMAT.withArguments(importName, importingSourceAbsolutePath.toString());
            return WithMessages.ofError(messageDto);
        }
        // The project root, which may be null, is passed along with the importing file to locate
        // the package.json whose "imports" section is used.
        Path packageJsonPath = PackageJsonUtils.findClosestPackageJsonAbsolutePathOrNull(importingSourceAbsolutePath, projectRootAbsolutePathOrNull);
        if (packageJsonPath == null) {
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NO_PACKAGE_JSON.withArguments(importName, importingSourceAbsolutePath.toString());
            return WithMessages.ofError(messageDto);
        }
        // The mapping of the '#' name to a file path is done against that package.json by
        // `JsPathImportsUtils.internalPackageResolve`.
        Optional<Path> importedFilePathOptional = JsPathImportsUtils.internalPackageResolve(importName, packageJsonPath);
        if (importedFilePathOptional.isEmpty()){
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_RESOLVED.withArguments(importName, importingSourceAbsolutePath.toString());
            return WithMessages.ofError(messageDto);
        }
        Path importedFilePath = importedFilePathOptional.get();
        // Both checks are needed: a mapped path that is a folder fails with the "not found"
        // message, which also reports the mapped path.
        if (importedFilePath.toFile().exists() && importedFilePath.toFile().isFile()) {
            return WithMessages.of(createImportResolutionForSourcesModuleWithAbsolutePath(importedFilePath.normalize().toAbsolutePath()));
        }
        MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_FOUND.withArguments(importName, importedFilePath.toString(), importingSourceAbsolutePath.toString());
        return WithMessages.ofError(messageDto);
    }

    /**
     * @param importedModuleName For example: <ul>
     *                           <li>'./index' => true</li>
     *                           <li>'/src/main' => true</li>
     *                           <li>'.' => true</li>
     *                           <li>'../lib' => true</li>
     *                           <li>'@scope/pkg' => false</li>
     *                           <li>'react' => false</li>
     *                           </ul>
     * @return True if the import is '.' or a local import starting with ./, ../ or a single /
     */
    private boolean isLocalImport(String importedModuleName) {
        // "//cdn/x" is excluded by the second clause, and ".." alone does not match "../", so it
        // falls through to the later steps.
        return importedModuleName.equals(".")
                || (importedModuleName.startsWith("/") && !importedModuleName.startsWith("//"))
                || importedModuleName.startsWith("./")
                || importedModuleName.startsWith("../");
    }

    /**
     * Resolves import that is a local import path, by resolving it relative to the importing source file
     */
    private WithMessages<ImportResolution> resolveImportAsPath(String importName, Path importingSourceAbsolutePath) {
        // `normalize` collapses "." and ".." segments: importing "../lib" from /p/src/a.js gives
        // /p/lib. An absolute import such as "/src/main" replaces the parent entirely, so it stays
        // a file-system path and is not taken relative to the project root.
        Path resolvedPath = importingSourceAbsolutePath.getParent().resolve(importName).normalize(); // could use relativize, but this is not needed so far
        Optional<ImportResolution> importResolution;
        // Trying the file first means "./utils" resolves to utils.js even when a utils/ folder
        // with an index file also exists.
        importResolution = tryResolveImportAsFile(resolvedPath);
        if (importResolution.isPresent()) {
            return WithMessages.of(importResolution.get());
        }
        importResolution = tryResolveImportAsDirectory(resolvedPath);
        if (importResolution.isPresent()) {
            return WithMessages.of(importResolution.get());
        }
        MessageDto message = FAILED_TO_RESOLVE_IMPORT_AS_LOCAL_PATH.withArguments(importName, importingSourceAbsolutePath.toString());
        // Only this failure branch logs a warning; the other error branches just return the
        // message.
        log.warn(message.getMessage());
        return WithMessages.ofError(message);
    }

    /**
     * Tries the path as is and then with each supported extension.
     * Note: .mjs is not supported
     *
     * @return If the file on the path exists returns ImportResolution, else Optional.empty()
     */
    private Optional<ImportResolution> tryResolveImportAsFile(Path resolvedPath) {
        // `getFileName` is null for a root path, which an import of "/" produces, so there is
        // nothing to append extensions to.
        if (resolvedPath.getFileName() == null) {
            return Optional.empty();
        }
        String filename = resolvedPath.getFileName().toString();
        // Complete the path with extension to file
        for (String extension : List.of("", ".js", ".jsx", ".json", ".node", ".ts", ".tsx", ".d.ts")) {
            // Extensions are appended, never replaced: for "a.ts" the empty suffix tries "a.ts"
            // first, then "a.ts.js" and so on. Because ".js" comes before ".ts", a.js wins over
            // a.ts when both exist.
            Path resolvedPathWithJsExtension = resolvedPath.getParent().resolve(filename + extension);
            // The `isFile` check makes a folder with the same name fail here, so it is handled
            // later by `tryResolveImportAsDirectory`.
            if (resolvedPathWithJsExtension.toFile().exists() && resolvedPathWithJsExtension.toFile().isFile()) {
                return Optional.of(createImportResolutionForSourcesModuleWithAbsolutePath(resolvedPathWithJsExtension.normalize()));
            }
        }
        return Optional.empty();
    }

    /**
     * Try to resolve import path as directory (folder as module)
     */
    private Optional<ImportResolution> tryResolveImportAsDirectory(Path resolvedDirectory) {
        Optional<ImportResolution> resolution = Optional.empty();
        // The package.json is looked up from the resolved folder itself.
        Path packageJsonPath = PackageJsonUtils.findPackageJsonAbsolutePathOrNull(resolvedDirectory);
        if (packageJsonPath != null) { // If package.json exists use 'main' value
            // "index.js" is used when "main" is absent; a null result still ends the search at
            // once, skipping even the folder's own index files below.
            String relativeMainPath = PackageJsonUtils.getStringValueFromConfigOrDefault(packageJsonPath, "main", "index.js");
            if (relativeMainPath == null) {
                return Optional.empty();
            }
            // "main" is taken relative to the folder and tried first as a file with extensions,
            // then as a folder of index files. For example, "main": "lib/entry" tries lib/entry,
            // lib/entry.js and so on, then lib/entry/index.js and the other index names.
            Path mainPath = resolvedDirectory.resolve(relativeMainPath).toAbsolutePath();
            resolution = tryResolveImportAsFile(mainPath);
            resolution = resolution.or(() -> tryResolveImportAsIndex(mainPath));
        }
        // Runs whether or not a package.json was found, so a folder whose "main" does not resolve
        // still falls back to its own index files.
        resolution = resolution.or(() -> tryResolveImportAsIndex(resolvedDirectory));
        return resolution;
    }

    /**
     * Try to resolve import path relative the folder, as index
     */
    private Optional<ImportResolution> tryResolveImportAsIndex(Path directory) {
        // Order decides ties: index.js wins over index.ts when both exist.
        for (String name : List.of("index.js", "index.jsx", "index.json", "index.node", "index.ts", "index.tsx", "index.d.ts")) {
            Path indexJsPath = directory.resolve(name);
            if (indexJsPath.toFile().exists()) {
                return Optional.of(createImportResolutionForSourcesModuleWithAbsolutePath(indexJsPath.normalize()));
            }
        }
        return Optional.empty();
    }

    /**
     * @return Always true; reached only after the core module, local, subpath and name mapper checks
     */
    private boolean isExternalModuleImport(String importedModuleName) {
        return true;
    }

    /**
     * Resolves an import from an external module using its package.json
     */
    private WithMessages<ImportResolution> resolveImportAsExternalLib(String importName, Path importingSourceAbsolutePath) {
        // The module name is the shortest slash-delimited prefix that is a key in the module map;
        // the rest is the subpath, or "." when no prefix matches.
        Pair<String, String> importedModuleNameAndPath = getImportedExternalLibNameAndPath(importName);
        String importedModuleName = importedModuleNameAndPath.first;
        String importedPath = importedModuleNameAndPath.second;
        // A missing key and a key mapped to null give different errors: the first names the
        // import, module and importing file, the second only the module.
        if (!modulesPackageJsonPaths.containsKey(importedModuleName)) { // If this external module information is not present
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_EXTERNAL_MODULE_INFORMATION_IS_NOT_PRESENT.withArguments(importName, importedModuleName, importingSourceAbsolutePath.toString());
            return WithMessages.ofError(messageDto);
        }
        Path packageJsonPath = modulesPackageJsonPaths.getOrDefault(importedModuleName, null);
        if (packageJsonPath == null) {
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NO_PACKAGE_JSON.withArguments(importedModuleName);
            return WithMessages.ofError(messageDto);
        }
        // The resolver configuration is passed along, so its flags can affect how the subpath is
        // matched inside the package.
        Optional<Path> importedFilePathOptional = JsPathImportsUtils.externalPackageResolve(packageJsonPath, importedPath, jsImportResolverConfig);
        if (importedFilePathOptional.isEmpty()) {
            MessageDto messageDto = FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NOT_RESOLVED.withArguments(importName, importingSourceAbsolutePath.toString());
            return WithMessages.ofError(messageDto);
        }
        // The path returned by `externalPackageResolve` is stored together with the module name,
        // not joined to the project root.
        return WithMessages.of(ImportResolution.createImportResolutionFromRelativePath(importedModuleName, importedFilePathOptional.get()));
    }

    /**
     * @param importName for example: <ul>
     *                   <li>@scope/pkg/package.json => [@scope/pkg, package.json]</li>
     *                   <li>react => [react, .]</li>
     *                   <li>lodash/debounce => [lodash, debounce]</li>
     *                   <li>lodash/internal/debounce => [lodash, internal/debounce]</li>
     *                   </ul>
     * @return The module name and the imported path
     */
    private Pair<String, String> getImportedExternalLibNameAndPath(String importName) {
        // The search starts at index 1, so a slash at index 0 is never a split point. Trace for
        // "@scope/pkg/package.json" with key "@scope/pkg": the first slash, at 6, gives "@scope",
        // which is not a key; the next slash, at 10, gives "@scope/pkg", which is a key, so the
        // result is [@scope/pkg, package.json]. The loop ends because `indexOf` either moves
        // forward or returns -1.
        int slashPosition = 0;
        while (true) {
            slashPosition = importName.indexOf("/", slashPosition + 1);
            if (slashPosition == -1) { // If no other slash exists
                // When no prefix is a key, the whole name is returned, so "foo/bar" with no "foo"
                // key becomes [foo/bar, .] and then fails the `containsKey` check in the caller.
                return Pair.of(importName, "."); // Use . relative path for the input
            }
            String moduleName = importName.substring(0, slashPosition);
            if (modulesPackageJsonPaths.containsKey(moduleName)) { // Check if the local module part is present in the package json path
                String modulePath = importName.substring(slashPosition + 1);
                return Pair.of(moduleName, modulePath);
            }
            // Continue to try a longer module name
        }
    }

    /**
     * Project sources use "." as the module name; the path relative to the project root is added
     * only when a root is known.
     */
    private ImportResolution createImportResolutionForSourcesModuleWithAbsolutePath(Path absolutePath) {
        if (projectRootAbsolutePathOrNull != null) {
            return ImportResolution.createFullImportResolution(
                    ".",
                    absolutePath,
                    projectRootAbsolutePathOrNull.relativize(absolutePath));
        } else {
            return ImportResolution.createImportResolutionFromAbsolutePath(".", absolutePath);
        }
    }
}
