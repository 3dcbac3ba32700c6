package io.mend.analysis.python.core.reachability;

import io.mend.analysis.python.core.ImportInfo;
import io.mend.analysis.python.core.PythonAstCreator;
import io.mend.analysis.python.core.PythonAstNode;
import io.mend.analysis.python.core.PythonAstNodeUtil;
import io.mend.analysis.python.core.PythonParseDataForOneFile;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.ast.AbstractAstTraversal;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Computes for each Python file beneath a root directory the files it imports, either files of the
 * project (internal) or files of installed packages named in {@link PythonModuleInfo}s (external), and
 * writes them as a dot graph.
 */
@Slf4j
public class PythonImportedEntitiesComputation {

    /**
     * Each pattern is searched for, not fully matched, in the "/"-prefixed relative path. The
     * slashes on both sides make only whole folder names match, so a file "tests.py" is kept while
     * a folder "tests" is excluded. Matching is case-sensitive, hence the separate Test and TEST
     * variants.
     */
    private static final List<Pattern> DEFAULT_URI_EXCLUSION_PATTERNS =
            Stream.of(
                    "\\.Test(s?)/", // .Tests and .Test directory
                    "/release/", // "release" folder
                    "/e2e/", // "e2e" folder
                    "/test(s?)/", // "test", "tests" folders
                    "/target/", // "target" folder
                    "/public/plugins/", // "public/plugins" folder
                    "/TEST(S?)/", // "TEST", "TESTS" folders
                    "/build/", // "build" folders
                    "/vendor/", // "vendor" folders
                    "/out/", // "out" folders
                    "/dist/", // "dist" folders
                    "/\\.yarn/", // ".yarn" folder
                    "/\\.git/", // .git folder
                    "/\\.github/", // .github folder
                    "/features/", // "features" folder
                    "/__spec(s?)__/", // "__spec__" and "__specs__" folders
                    "/\\.vscode/", // ".vscode" folders
                    "/node_modules/", // "node_modules" folders
                    "/bin/", // "bin" folder
                    "/Test(s?)/", // "Test", "Tests" folders
                    "/locales/", // "locales" folder
                    "/spec/", // "spec" folders
                    "/cypress/", // "cypress" folder
                    "/\\.idea/", // ".idea" folders
                    "/__test(s?)__/" // "__test__" and "__tests__" folders
            )
            .map(Pattern::compile)
            .toList();

    private static final Predicate<String> DEFAULT_URI_EXCLUSION_PREDICATE = pathUriAsString -> DEFAULT_URI_EXCLUSION_PATTERNS.stream()
            .anyMatch(pat -> pat.matcher(pathUriAsString).find());

    private static final String INIT_PY = "__init__.py";

    private final Predicate<String> uriExclusionPredicate;
    /**
     * Stays null unless set, and is passed to PythonAstCreator as it is.
     */
    private Path pythonParserExecutableOrNull;

    public PythonImportedEntitiesComputation() {
        this(DEFAULT_URI_EXCLUSION_PREDICATE);
    }

    public PythonImportedEntitiesComputation(final Predicate<String> uriExclusionPredicate) {
        this.uriExclusionPredicate = uriExclusionPredicate;
    }

    public void setPythonParserExecutable(final Path pythonParserExecutable) {
        this.pythonParserExecutableOrNull = pythonParserExecutable;
    }

    /**
     * Files that cannot be parsed are left out of the graph and named in the error messages of an
     * otherwise successful result.
     */
    public ReachabilityResult mkReachabilityResult(
            final String requestId,
            final Path srcRoot_,
            final Path tgtDirForDotFile,
            final List<PythonModuleInfo> moduleInfos
    ) {
        // Absolute and normalized, because the resolution below relies on startsWith(srcRoot) and
        // relativize against file paths normalized the same way.
        final var srcRoot = FileUtil.normalizeQuietly(srcRoot_.toAbsolutePath());

        // Sorted by relative path, so source files are numbered as vertices in path order.
        final var resultMap = new TreeMap<Path, ImportedEntities>();
        final var errorMessages = new ArrayList<String>();

        // Only a failure of AST creation as a whole ends here. Single files that cannot be parsed
        // go to errorMessages instead.
        final var errorMessageOrNull = fillIn(srcRoot, mkExternalResolver(moduleInfos), resultMap, errorMessages);
        if (null != errorMessageOrNull) {
            return new ReachabilityResult(requestId, null, List.of(errorMessageOrNull), false);
        }

        try {
            Files.createDirectories(tgtDirForDotFile);
        } catch (final Exception ex) {
            final String msg = "Caught exception while creating output directory";
            log.warn(msg, ex);
            return new ReachabilityResult(
                    requestId,
                    null,
                    List.of(msg + ": " + ex.getMessage()),
                    false
            );
        }

        // The request id names the file, and newOutputStream truncates an existing file of that
        // name.
        final var outputFile = tgtDirForDotFile.resolve(requestId + ".dot");
        try (final var printStream = new PrintStream(Files.newOutputStream(outputFile))) {
            writeAsDotFile(resultMap, printStream);
        } catch (final Exception ex) {
            final String msg = String.format("Caught exception while writing dot output file '%s'", outputFile);
            log.warn(msg, ex);
            return new ReachabilityResult(
                    requestId,
                    null,
                    List.of(msg + ": " + ex.getMessage()),
                    false
            );
        }

        return new ReachabilityResult(requestId, outputFile, errorMessages, true);
    }

    /**
     * Source files are keyed by their path relative to the root; every parsed file becomes an internal
     * vertex, also when it imports nothing.
     */
    private static void writeAsDotFile(final TreeMap<Path, ImportedEntities> importedEntitiesByFile, final PrintStream printStream) {
        // Vertex numbers start at 1, in order of first appearance. A file imported from several
        // places gets one vertex.
        final var vertexToNumber = new TreeMap<IResolved, Integer>();
        final var edges = new TreeMap<Integer, TreeSet<Integer>>();

        // With "strict", Graphviz merges duplicate edges between the same two vertices.
        printStream.println("strict digraph G {");

        for (var e : importedEntitiesByFile.entrySet()) {
            final var startNumber = mkNumberPrintingNewVertex(new InternallyResolved(e.getKey()), vertexToNumber, printStream);
            final var endNumbers = edges.computeIfAbsent(startNumber, x -> new TreeSet<>());
            for (var resolved : e.getValue().resolved()) {
                endNumbers.add(mkNumberPrintingNewVertex(resolved, vertexToNumber, printStream));
            }
        }

        // Edges come after all vertex lines, in ascending start and end number.
        for (var e : edges.entrySet()) {
            final var startNumber = e.getKey();
            for (var endNumber : e.getValue()) {
                printStream.println("  " + startNumber + " -> " + endNumber + ";");
            }
        }

        printStream.println("}");
    }

    private static int mkNumberPrintingNewVertex(
            final IResolved vertex, final Map<IResolved, Integer> vertexToNumber, final PrintStream printStream
    ) {
        final var numberOrNull = vertexToNumber.get(vertex);
        if (null != numberOrNull) {
            return numberOrNull;
        }
        // Entries are never removed, so size + 1 gives consecutive numbers: the third distinct
        // vertex gets 3.
        final var number = vertexToNumber.size() + 1;
        vertexToNumber.put(vertex, number);
        // Double quotes in the label are escaped so that they cannot end the attribute value.
        printStream.println(
                "  "
                        + number
                        + " [ internal=\"" + (vertex instanceof InternallyResolved) + "\""
                        + " label=\"" + vertex.mkLabel().replace("\"", "\\\"") + "\" ];");
        return number;
    }

    /**
     * A module listed by several packages resolves to the first of them.
     */
    private static IExternalResolver mkExternalResolver(final List<PythonModuleInfo> moduleInfos) {
        // When several packages list a module, putIfAbsent keeps the first package in list order.
        final var moduleToResolution = new HashMap<String, ExternallyResolved>();
        for (var moduleInfo : moduleInfos) {
            for (var e : moduleInfo.moduleNameToFileName().entrySet()) {
                moduleToResolution.putIfAbsent(e.getKey(), new ExternallyResolved(
                        e.getKey(), e.getValue(), moduleInfo.packageName(), moduleInfo.version(), null));
            }
        }
        // The longest dotted prefix that names a module wins, so "from a.b import C" resolves to the
        // file of module "a.b" when "a.b.C" is no module.
        return module -> {
            // parentModuleName("a") is "", which ends the loop, so "a.b.C" tries "a.b.C", then
            // "a.b", then "a". An empty module name returns null at once.
            for (var candidate = module; !candidate.isEmpty(); candidate = parentModuleName(candidate)) {
                final var resolutionOrNull = moduleToResolution.get(candidate);
                if (null != resolutionOrNull) {
                    return resolutionOrNull;
                }
            }
            return null;
        };
    }

    private static String parentModuleName(final String dotSeparatedName) {
        // lastIndexOf gives -1 for a name without dots, and Math.max turns that into the empty
        // string rather than an exception.
        return dotSeparatedName.substring(0, Math.max(0, dotSeparatedName.lastIndexOf('.')));
    }

    /**
     * This returns null on success, or an error message. The map and list passed in are filled as
     * accumulators.
     */
    private String fillIn(
            final Path srcRoot,
            final IExternalResolver externalResolver,
            final Map<Path, ImportedEntities> resultMapAccu,
            final List<String> errorMessagesAccu
    ) {
        // PythonAstCreator asks the exclusion predicate about every Python file it finds, so the files
        // it hands to the parser are collected here, including those the parser then fails on.
        final var pythonFiles = new TreeSet<Path>();
        final var pythonFileToAstFile = new HashMap<Path, Path>();
        final var numExceptions = PythonAstCreator.mkJsonAsts(
                srcRoot,
                pythonFileToAstFile,
                pythonParserExecutableOrNull,
                file -> {
                    // The predicate sees "/" plus the path relative to the root, e.g.
                    // "/pkg/tests/t.py".
                    final var isExcluded = uriExclusionPredicate.test(FileUtil.mkRelativeStringForPatternMatching(srcRoot, file));
                    if (!isExcluded) {
                        // Normalized to match the normalized root in relativize below. The TreeSet
                        // processes files in path order and each one only once.
                        pythonFiles.add(FileUtil.normalizeQuietly(file));
                    }
                    return isExcluded;
                }
        );
        // -1 means AST creation failed as a whole. Any other count is tolerated, and each file is
        // checked on its own below.
        if (-1 == numExceptions) {
            final var msg = "AST creation failed";
            log.warn(msg);
            return msg;
        }

        for (var pythonFile : pythonFiles) {
            final PythonParseDataForOneFile parseDataOrNull;
            try {
                // Both an exception and a null result skip the file with an error message, so it
                // is left out of the graph.
                parseDataOrNull = PythonParseDataForOneFile.mkOrNull(pythonFile, pythonFileToAstFile::get);
            } catch (Exception ex) {
                log.warn("Skipping: Unable to determine parse data for {}", pythonFile);
                errorMessagesAccu.add(String.format("Unable to determine parse data for '%s': %s", pythonFile, ex.getMessage()));
                continue;
            }
            if (null == parseDataOrNull) {
                errorMessagesAccu.add(String.format("Unable to parse Python file '%s'", pythonFile));
                continue;
            }
            final var importedEntities = mkImportedEntities(srcRoot, pythonFile, parseDataOrNull.getRoot(), externalResolver);
            log.debug("Unresolved imports in {}: {}", pythonFile, importedEntities.unresolved());
            // Keyed relative to the root, the same form InternallyResolved uses, so a source file
            // and an import of it share one vertex.
            resultMapAccu.put(srcRoot.relativize(pythonFile), importedEntities);
        }
        log.info("Computed imported entities for {} of {} Python file(s) beneath {}",
                resultMapAccu.size(), pythonFiles.size(), srcRoot);
        return null;
    }

    private static ImportedEntities mkImportedEntities(
            final Path srcRoot, final Path pythonFile, final PythonAstNode root, final IExternalResolver externalResolver
    ) {
        // Computed once per file, since every absolute import in it starts from the same base.
        final var result = ImportedEntities.mk(mkImportBasePath(pythonFile.getParent()));
        new AbstractAstTraversal<PythonAstNode>() {
            @Override
            protected boolean preChildren(final PythonAstNode cur) {
                final List<ImportInfo> importInfos;
                if (cur.isKind("Import")) {
                    importInfos = PythonAstNodeUtil.mkImportInfosForImportNode(cur, false);
                } else if (cur.isKind("ImportFrom")) {
                    importInfos = PythonAstNodeUtil.mkImportInfosForImportFromNode(cur, false);
                } else {
                    // Returning true also visits children, so imports inside functions, classes
                    // and conditionals count too.
                    return true;
                }
                for (var importInfo : importInfos) {
                    resolve(srcRoot, pythonFile, importInfo, externalResolver, result);
                }
                return true;
            }
        }.traverse(root);
        // A package's "from . import x" can name its own __init__.py
        result.resolved().remove(new InternallyResolved(srcRoot.relativize(pythonFile)));
        return result;
    }

    /**
     * The directory absolute imports of a file start from: the first ancestor that is no package,
     * i.e. has no __init__.py.
     */
    private static Path mkImportBasePath(final Path dir) {
        var base = dir;
        // Climbs while the folder has an __init__.py and stops at the file-system root. For
        // /r/p/q/m.py with __init__.py in p and q, the base is /r. It may lie above srcRoot;
        // candidates outside the root are rejected later.
        while (null != base.getParent() && Files.isRegularFile(base.resolve(INIT_PY))) {
            base = base.getParent();
        }
        return base;
    }

    /**
     * An absolute import is looked up beneath the file's import base path and the root directory,
     * then among the installed modules; a relative one only beneath the package it is relative to.
     */
    private static void resolve(
            final Path srcRoot,
            final Path pythonFile,
            final ImportInfo importInfo,
            final IExternalResolver externalResolver,
            final ImportedEntities importedEntitiesAccu
    ) {
        final var parentModule = importInfo.parentModuleOfImportedItemFromSourceOrEmpty();
        // For parent module "a.b" and simple name "C", this gives "a.b.C".
        final var module = parentModule.isEmpty()
                ? importInfo.importedThingSimpleName()
                : parentModule + "." + importInfo.importedThingSimpleName();
        // A negative level is treated as absolute.
        final var level = Math.max(0, importInfo.relativeLevelOrZeroForAbsolute());

        // Insertion order sets lookup order, and the root is dropped when it equals the import
        // base path.
        final var baseDirs = new LinkedHashSet<Path>();
        if (0 == level) {
            baseDirs.add(importedEntitiesAccu.importBasePath());
            baseDirs.add(srcRoot);
        } else {
            var packageDir = pythonFile.getParent();
            // Level 1 is the file's own folder and each further level is one up, so level 2 from
            // p/q/m.py means p. Without enough ancestors no base folder is added, and the import
            // stays unresolved.
            for (int i = 1; i < level && null != packageDir; i++) {
                packageDir = packageDir.getParent();
            }
            if (null != packageDir) {
                baseDirs.add(packageDir);
            }
        }

        IResolved resolvedOrNull = mkInternallyResolvedOrNull(srcRoot, baseDirs, module, 0 == level);
        // Relative imports never fall back to installed packages.
        if (null == resolvedOrNull && 0 == level) {
            resolvedOrNull = externalResolver.resolve(module);
        }
        if (null != resolvedOrNull) {
            importedEntitiesAccu.resolved().add(resolvedOrNull);
        } else {
            // Kept with its leading dots, e.g. "..a.b" for level 2.
            importedEntitiesAccu.unresolved().add(".".repeat(level) + module);
        }
    }

    /**
     * Tries the longest dotted prefix of the module first: "a.b.c" as a/b/c.py, a/b/c.pyi or
     * a/b/c/__init__.py, then "a.b" and so on; a relative import can also end at the package's own
     * __init__.py. Only files beneath the root directory count.
     */
    private static InternallyResolved mkInternallyResolvedOrNull(
            final Path srcRoot, final Iterable<Path> baseDirs, final String module, final boolean isAbsolute
    ) {
        final var components = Arrays.asList(module.split("\\."));
        // Zero components, meaning the package's own __init__.py, are only tried for relative
        // imports.
        final int minComponents = isAbsolute ? 1 : 0;
        // The outer loop runs over prefix length, so a longer prefix in any base folder beats a
        // shorter one in the first.
        for (int n = components.size(); n >= minComponents; n--) {
            for (var baseDir : baseDirs) {
                final var dir = baseDir.resolve(String.join("/", components.subList(0, n)));
                final var candidates = 0 == n
                        ? List.of(dir.resolve(INIT_PY))
                        : List.of(Path.of(dir + ".py"), Path.of(dir + ".pyi"), dir.resolve(INIT_PY));
                for (var candidate : candidates) {
                    // Normalizing removes "..", so the startsWith test sees where the candidate
                    // lies lexically.
                    final var normalized = candidate.normalize();
                    if (normalized.startsWith(srcRoot) && Files.isRegularFile(normalized)) {
                        return new InternallyResolved(srcRoot.relativize(normalized));
                    }
                }
            }
        }
        return null;
    }
}
