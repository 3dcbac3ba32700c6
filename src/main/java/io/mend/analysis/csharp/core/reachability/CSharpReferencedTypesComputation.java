/*
 * Builds a type-to-type dependency graph for C# code and writes it as a Graphviz DOT file. The
 * input is either a source directory, which an external parser turns into JSON ASTs, or a single
 * DLL, which the same executable analyses in its `--dll-extract` mode. `mkReachabilityResult`
 * calls `fillIn`, which first reads the declared types of the extra DLLs. It then runs the
 * directory path (two AST passes) or the DLL path, removes self references and relabels external
 * types with their DLL names. `writeAsDotFile` then numbers the vertices and prints them and the
 * edges. `setCSharpParserExecutable` must be called before any analysis, and the `dllInfos` and
 * `targetDll` subdirectories of the configured temp directory are shared scratch space, deleted
 * after each `fillIn`.
 */
package io.mend.analysis.csharp.core.reachability;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.mend.analysis.csharp.core.CSharpAstCreator;
import io.mend.analysis.csharp.core.CSharpAstNode;
import io.mend.analysis.csharp.core.CSharpParseDataForOneFile;
import io.mend.analysis.csharp.core.CSharpSymbolTable;
import io.mend.analysis.csharp.core.CsAstNodeUtil;
import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.ast.AbstractAstTraversal;
import io.mend.core.util.FqnUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Instances hold only the exclusion predicate and the parser path; every analysis result goes into
 * caller-supplied accumulators or temp files.
 */
@Slf4j
public class CSharpReferencedTypesComputation {
    
    /**
     * Each pattern is searched with find, so it may match anywhere in the relative path string;
     * for example, `src/tests/A.cs` is excluded by `/test(s?)/`. Matching is case-sensitive, which
     * is why lower-case, capitalised and upper-case variants are listed separately and a mixed
     * form like `/TeSt/` is not excluded.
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

    /**
     * True as soon as any one pattern is found in the string.
     */
    private static final Predicate<String> DEFAULT_URI_EXCLUSION_PREDICATE = pathUriAsString -> DEFAULT_URI_EXCLUSION_PATTERNS.stream()
            .anyMatch(pat -> pat.matcher(pathUriAsString).find());
    
    /**
     * Only consulted in directory mode, where it decides which source files get no AST.
     */
    private final Predicate<String> uriExclusionPredicate;
    /**
     * Used both for AST creation and for DLL extraction; while null, DLL extraction is skipped
     * with a warning, so no external types and no DLL-mode references are found.
     */
    private Path csharpParserExecutableOrNull;

    public CSharpReferencedTypesComputation() {
        // Uses the built-in folder exclusions above.
        this(DEFAULT_URI_EXCLUSION_PREDICATE);
    }

    public CSharpReferencedTypesComputation(final Predicate<String> uriExclusionPredicate) {
        // The predicate receives each file's path relative to the root directory, as built by
        // `FileUtil.mkRelativeStringForPatternMatching`.
        this.uriExclusionPredicate = uriExclusionPredicate;
    }

    public void setCSharpParserExecutable(final Path csharpParserExecutable) {
        // Must happen before `fillIn` or `mkReachabilityResult` for DLL extraction to run at all.
        this.csharpParserExecutableOrNull = csharpParserExecutable;
    }

    /**
     * Every failure result carries a null output path, exactly one message and false; success
     * carries the path of `<requestId>.dot` and an empty message list.
     */
    public ReachabilityResult mkReachabilityResult(
            final String requestId,
            final Path rootDirOrDll_,
            final Path tgtDirForDotFile,
            final List<Path> dlls
    ) {
        // Made absolute so the directory-or-file test and any path strings handed to the extractor
        // do not depend on the working directory.
        final var rootDirOrDll = rootDirOrDll_.toAbsolutePath();

        final var internallyDefinedFqns = new TreeSet<String>();
        final var resultMap = new TreeMap<String, Set<String>>();

        // The analysis runs before the output directory is touched, so an analysis failure writes
        // nothing.
        final var errorMessageOrNull = fillIn(rootDirOrDll, dlls, resultMap, internallyDefinedFqns);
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

        // The request id is used verbatim as the file name stem.
        final var outputFile = tgtDirForDotFile.resolve(requestId + ".dot");
        try (final var printStream = new PrintStream(Files.newOutputStream(outputFile))) {
            writeAsDotFile(resultMap, internallyDefinedFqns, printStream);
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

        return new ReachabilityResult(requestId, outputFile, List.of(), true);
    }

    /**
     * Assigns each distinct label a number starting at 1 in first-seen order, prints vertex lines
     * as numbers are handed out, and prints all edges afterwards. Example: `{A: {B, X[lib.dll]}}`
     * with B internal yields vertices 1 "A", 2 "B" and 3 "X[lib.dll]" with internal="false", then
     * `1 -> 2;` and `1 -> 3;`.
     */
    private void writeAsDotFile(
            final TreeMap<String, Set<String>> dependencyGraph,
            final Set<String> internallyDefinedFqns,
            final PrintStream printStream
    ) throws Exception {
        // A one-element array, so the `computeIfAbsent` lambdas can increment the shared counter.
        final int[] lastNumber = new int[] { 0 };
        // Internal and external labels get separate maps, so the internal flag chosen at first
        // sight of a label stays with its number.
        final var internalLabelToNumber = new HashMap<String, Integer>();
        final var externalLabelToNumber = new HashMap<String, Integer>();
        // Sorted maps and sets make edges print in ascending start, then end, order, independent
        // of hash ordering.
        final var edges = new TreeMap<Integer, TreeSet<Integer>>();

        printStream.println("strict digraph G {");

        for (var e : dependencyGraph.entrySet()) {
            final var startNumberAndLabel = mkNumberAndLabel(e.getKey(), internalLabelToNumber, lastNumber);
            final var startNumber = startNumberAndLabel.number();
            // Equal to `lastNumber` right after `computeIfAbsent` allocated the number for this
            // key.
            if (startNumberAndLabel.number() == lastNumber[0]) {
                printVertex(startNumberAndLabel, printStream);
            }

            // Keys are visited in `TreeMap` order, so sources are numbered in alphabetical label
            // order before their targets.
            final var endNumbers = edges.computeIfAbsent(startNumber, x -> new TreeSet<>());
            final var refedTypeFqns = e.getValue();
            for (var refedTypeFqn : refedTypeFqns) {
                final var endNumberAndLabel = mkNumberAndLabel(
                        refedTypeFqn, internalLabelToNumber, externalLabelToNumber, lastNumber, internallyDefinedFqns);
                // Same check as for the source: a freshly allocated target number equals the
                // counter.
                if (endNumberAndLabel.number() == lastNumber[0]) {
                    printVertex(endNumberAndLabel, printStream);
                }
                endNumbers.add(endNumberAndLabel.number());
            }
        }

        // Edges are printed only after every vertex line.
        for (var e : edges.entrySet()) {
            final var startNumber = e.getKey();
            for (var endNumber : e.getValue()) {
                printStream.println("  " + startNumber + " -> " + endNumber + ";");
            }
        }

        printStream.println("}");
    }

    private static void printVertex(final NumberAndLabel numberAndLabel, final PrintStream printStream) {
        printStream.println(
                "  "
                        + numberAndLabel.number
                        + " [ internal=\"" + numberAndLabel.isInternal + "\""
                        + " label=\"" + mkDotStringContent(numberAndLabel.label) + "\" ];");
    }

    /**
     * Prefixes each double quote with a backslash so it stays inside the quoted DOT attribute
     * value.
     */
    private static String mkDotStringContent(final String raw) {
        return raw.replace("\"", "\\\"");
    }

    /**
     * `number` is the DOT vertex id, `label` the type name or external label, `isInternal` the
     * value printed as the internal attribute.
     */
    private record NumberAndLabel(int number, String label, boolean isInternal) {}

    /**
     * Used for graph keys, which are always marked internal and looked up only in the internal
     * map.
     */
    private NumberAndLabel mkNumberAndLabel(
            final String typeFqn, final Map<String, Integer> internalLabelToNumber, final int[] lastNumber
    ) {
        final var label = typeFqn;
        final var number = internalLabelToNumber.computeIfAbsent(label, x -> ++ lastNumber[0]);
        return new NumberAndLabel(number, label, true);
    }
    
    /**
     * Used for referenced types: membership in `internallyDefinedFqns` picks both the flag and
     * which numbering map is used. Relabeled external names such as `X[lib.dll]` are never in that
     * set, so they land in the external map.
     */
    private NumberAndLabel mkNumberAndLabel(
            final String typeFqn,
            final Map<String, Integer> internalLabelToNumber,
            final Map<String, Integer> externalLabelToNumber,
            final int[] lastNumber,
            final Set<String> internallyDefinedFqns
    ) {
        final var label = typeFqn;
        final var isInternal = internallyDefinedFqns.contains(label);
        final var labelToInt = isInternal ? internalLabelToNumber : externalLabelToNumber;
        final var number = labelToInt.computeIfAbsent(label, x -> ++ lastNumber[0]);
        return new NumberAndLabel(number, label, isInternal);
    }

    /**
     * Adds edges into `resultMapAccu` (referencing type to referenced names) and declared type
     * names into `internallyDefinedFqnsAccu`, both owned by the caller. Returns an error message,
     * or null on success.
     */
    public String fillIn(
            final Path rootDirOrDll_,
            final Collection<Path> dlls,
            final TreeMap<String, Set<String>> resultMapAccu,
            final Set<String> internallyDefinedFqnsAccu
    ) {
        final var rootDirOrDll = rootDirOrDll_.toAbsolutePath();

        try {
            return fillIn_inner(rootDirOrDll, resultMapAccu, internallyDefinedFqnsAccu, dlls);
        } finally {
            // Runs on success, on error return and on exception, so extractor output never carries
            // over into the next call.
            final var tmpDir = Configuration.getInstance().getTempDirAsPath();
            FileUtil.deleteRecursively(tmpDir.resolve("dllInfos"));
            FileUtil.deleteRecursively(tmpDir.resolve("targetDll"));
        }
    }

    /**
     * Gathers external types from the extra DLLs, runs directory or DLL mode, then post-processes
     * the map. Self references are removed, and references to types that only external DLLs
     * declare are rewritten to `Fqn[dll,...]` labels.
     */
    private String fillIn_inner(
            final Path rootDirOrDll,
            final Map<String, Set<String>> resultMapAccu,
            final Set<String> internallyDefinedFqnsAccu,
            final Collection<Path> dlls
    ) {
        final var csharpDllInfos = new ArrayList<CSharpDllInfo>();
        // Extraction problems are only logged here, leaving the list empty or partial, and the
        // analysis continues without those external types.
        fillInDllInfos(dlls, csharpDllInfos);

        final var allExternalTypeFqns = new HashSet<String>();
        for (var csharpDllInfo : csharpDllInfos) {
            allExternalTypeFqns.addAll(csharpDllInfo.typeFqns());
        }

        final String errorOrNull;
        if (Files.isDirectory(rootDirOrDll)) {
            // External types are only needed in directory mode, where they widen the set of names
            // that references may resolve to.
            errorOrNull = fillInForDir_inner(rootDirOrDll, resultMapAccu, internallyDefinedFqnsAccu, allExternalTypeFqns);
        } else {
            // In DLL mode the target DLL's own metadata supplies both the declared types and the
            // references.
            errorOrNull = fillInForDll_inner(rootDirOrDll, resultMapAccu, internallyDefinedFqnsAccu);
        }
        if (null != errorOrNull) {
            return errorOrNull;
        }

        // Iterates over a copy of the entries because entries are removed from the map during the
        // loop. A type's reference to itself is dropped, and a type left with no references loses
        // its entry entirely.
        for (var e : new ArrayList<>(resultMapAccu.entrySet())) {
            e.getValue().remove(e.getKey());
            if (e.getValue().isEmpty()) {
                resultMapAccu.remove(e.getKey());
            }
        }

        // Types also defined internally are skipped, so an internal definition wins and keeps its
        // plain name. The list keeps DLLs in extraction order when several declare the same name.
        final var externalFqnToDlls = new HashMap<String, List<String>>();
        for (var dllInfo : csharpDllInfos) {
            final var dll = dllInfo.dll();
            for (var externalTypeFqn : dllInfo.typeFqns()) {
                if (!internallyDefinedFqnsAccu.contains(externalTypeFqn)) {
                    externalFqnToDlls.computeIfAbsent(externalTypeFqn, x -> new LinkedList<>()).add(dll);
                }
            }
        }

        final var externalFqnToLabel = new HashMap<String, String>();
        for (var e : externalFqnToDlls.entrySet()) {
            final var externalFqn = e.getKey();
            final var dlls_ = e.getValue();
            // For example, `Lib.Util` declared in `a.dll` and `b.dll` gets the label
            // `Lib.Util[a.dll,b.dll]`.
            externalFqnToLabel.put(externalFqn, mkExternalLabel(dlls_, externalFqn));
        }

        for (var fqns : resultMapAccu.values()) {
            // Iterates over a copy because the set is modified in place. Each matching name is
            // replaced by its label, so `{A: {Lib.Util}}` becomes `{A: {Lib.Util[a.dll]}}`.
            for (var fqn : new ArrayList<>(fqns)) {
                final var label = externalFqnToLabel.get(fqn);
                if (null != label) {
                    fqns.remove(fqn);
                    fqns.add(label);
                }
            }
        }

        return null;
    }

    /**
     * Types declared in the target DLL are treated as internal. Each declared-to-referenced pair
     * becomes an edge after both names are normalised, and a pair is skipped when either side
     * normalises to null.
     */
    private String fillInForDll_inner(
            final Path dll,
            final Map<String, Set<String>> resultMapAccu,
            final Set<String> internallyDefinedFqnsAccu
    ) {
        final var dllReferences = mkDllReferencesOrNull(dll);
        if (null == dllReferences) {
            // This is the only error this mode reports; it covers every failure inside
            // `mkDllReferencesOrNull`.
            return "DLL references for '" + dll + "' could not be determined";
        }

        for (var candidate_ : dllReferences.declaredTypeFqns) {
            final var candidate = normalizeFqnOrNull(candidate_);
            if (null != candidate) {
                internallyDefinedFqnsAccu.add(candidate);
            }
        }

        for (var e : dllReferences.declaredToRefedTypeFqns.entrySet()) {
            final var fqn = normalizeFqnOrNull(e.getKey());
            if (null == fqn) {
                continue;
            }
            for (var candidateRef_ : e.getValue()) {
                final var candidateRef = normalizeFqnOrNull(candidateRef_);
                if (null == candidateRef) {
                    continue;
                }
                resultMapAccu.computeIfAbsent(fqn, x -> new TreeSet<>()).add(candidateRef);
            }
        }

        return null;
    }
    
    /**
     * Strips a trailing arity marker such as ``List`1`` to `List`.
     */
    private static final Pattern BACKQUOTE_PATTERN = Pattern.compile("^(.*)`[0-9]+$");
    /**
     * The greedy group keeps everything before the last slash, so `A/B/C` becomes `A/B` and then,
     * on the next loop pass, `A`.
     */
    private static final Pattern SLASH_PATTERN = Pattern.compile("^(.*)/.*$");
    /**
     * Dotted ASCII identifiers only; anything else is merely logged as suspicious.
     */
    private static final Pattern FQN_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+([.][a-zA-Z0-9_]+)*$");

    /**
     * Reduces a metadata type name to a plain dotted name by applying the first rewrite that
     * matches and restarting, until none applies. Each rewrite makes the string shorter, so the
     * loop ends. Example: ``NS.List`1<NS.Item>&`` drops `&`, then the balanced `<NS.Item>`, then
     * the arity, giving `NS.List`.
     */
    private static String normalizeFqnOrNull(String dllFqn) {
        // Names starting with `<` or `!` are discarded entirely.
        if (dllFqn.startsWith("<") || dllFqn.startsWith("!")) {
            return null;
        }
    
        outer:
        while (true) {
            // Trailing `&` and `*` are the by-reference and pointer markers of metadata type
            // names.
            if (dllFqn.endsWith("&") || dllFqn.endsWith("*")) {
                dllFqn = dllFqn.substring(0, dllFqn.length() - 1);
                continue;
            }

            {
                var m = BACKQUOTE_PATTERN.matcher(dllFqn);
                if (m.matches()) {
                    dllFqn = m.group(1);
                    continue;
                }
            }
            
            {
                var m = SLASH_PATTERN.matcher(dllFqn);
                if (m.matches()) {
                    dllFqn = m.group(1);
                    continue;
                }
            }

            {
                // Remove a balanced [...] section; an unbalanced one is left as is
                final var bracketIdx = dllFqn.indexOf('[');
                // For example, `Int32[]` and `Int32[,]` both become `Int32`. When no closing
                // bracket balances the first `[`, the loop falls through to the next rewrite.
                if (-1 != bracketIdx) {
                    int depth = 1;
                    final var sz = dllFqn.length();
                    for (int i = bracketIdx + 1; i < sz; i ++) {
                        final var ch = dllFqn.charAt(i);
                        if (ch == '[') {
                            ++ depth;
                        } else if (ch == ']') {
                            if (0 == -- depth) {
                                dllFqn = dllFqn.substring(0, bracketIdx) + dllFqn.substring(i + 1);
                                continue outer;
                            }
                        }
                    }
                }
            }

            {
                // Remove a balanced <...> section; an unbalanced one cuts off the rest
                final var pointyBracketIdx = dllFqn.indexOf('<');
                // For example, `Foo<Bar<Baz>>Tail` becomes `FooTail`, while the unbalanced
                // `Foo<Bar` is cut to `Foo`.
                if (-1 != pointyBracketIdx) {
                    int depth = 1;
                    final var sz = dllFqn.length();
                    for (int i = pointyBracketIdx + 1; i < sz; i ++) {
                        final var ch = dllFqn.charAt(i);
                        if (ch == '<') {
                            ++ depth;
                        } else if (ch == '>') {
                            if (0 == -- depth) {
                                dllFqn = dllFqn.substring(0, pointyBracketIdx) + dllFqn.substring(i + 1);
                                continue outer;
                            }
                        }
                    }
                    dllFqn = dllFqn.substring(0, pointyBracketIdx);
                    continue;
                }
            }

            {
                // Everything from the first space on is dropped, so `A B` becomes `A`.
                final var spaceIdx = dllFqn.indexOf(' ');
                if (-1 != spaceIdx) {
                    dllFqn = dllFqn.substring(0, spaceIdx);
                    continue;
                }
            }
            
            // A constant true, so the check always runs; a suspicious name is logged at info level
            // and still returned.
            final boolean logSuspiciousFqns = true;
            if (logSuspiciousFqns) {
                if (!FQN_PATTERN.matcher(dllFqn).matches()) {
                    log.info("Suspicious normalized FQN: " + dllFqn);
                }
            }

            return dllFqn;
        }
    }
    
    /**
     * Requires two passes over all files. The first pass collects every declared type and every
     * global using directive, because a reference can point to a type declared in a later file and
     * a global using applies to all files. Only the second pass resolves references.
     */
    private String fillInForDir_inner(
            final Path rootDir,
            final Map<String, Set<String>> resultMapAccu,
            final Set<String> internallyDefinedFqnsAccu,
            final Set<String> allExternalTypeFqns
    ) {

        final var csharpToAstFile = new HashMap<Path, Path>();
        // Fills `csharpToAstFile` with one entry per processed source file, mapping it to its JSON
        // AST; excluded files get no entry.
        final boolean astCreationSucceeded = CSharpAstCreator.mkJsonAsts(
                rootDir,
                csharpToAstFile,
                csharpParserExecutableOrNull,
                file -> uriExclusionPredicate.test(FileUtil.mkRelativeStringForPatternMatching(rootDir, file))
        );
        if (!astCreationSucceeded) {
            final var msg = "AST creation failed";
            log.warn(msg);
            return msg;
        }


        final var globalUsingDirectivesAccu = new ArrayList<UsingDirective>();
        fillInNamesOfDefinedFqns(csharpToAstFile, internallyDefinedFqnsAccu, globalUsingDirectivesAccu);

        // A resolution candidate counts as a reference only if it names a type defined in the
        // sources or declared by one of the extra DLLs.
        final var allTypeFqns = new HashSet<String>(internallyDefinedFqnsAccu);
        allTypeFqns.addAll(allExternalTypeFqns);
        fillInReferences(csharpToAstFile, resultMapAccu, allTypeFqns, globalUsingDirectivesAccu);

        return null;
    }
    
    /**
     * Writes the single DLL path to `dllNames.txt`, runs the extractor into the `targetDll` temp
     * directory and reads back its one JSON file. It returns the entry whose key equals the DLL
     * path string exactly, or null after a logged warning on any failure.
     */
    private JsonForOneDll mkDllReferencesOrNull(final Path targetDll) {
        final var tmpDir = Configuration.getInstance().getTempDirAsPath().resolve("targetDll");
        try {
            Files.createDirectories(tmpDir);
        } catch (Exception ex) {
            log.warn("Problem creating directory {}", tmpDir, ex);
            return null;
        }

        final var dllNamesFile = tmpDir.resolve("dllNames.txt");
        try (final var writer = Files.newBufferedWriter(dllNamesFile)) {
            writer.write(targetDll.toString());
        } catch (Exception ex) {
            log.warn("Problem writing dlls names to {}", dllNamesFile, ex);
            return null;
        }

        // The extractor's outcome is not returned; a failed run shows up below as a JSON file
        // count other than one.
        callDllExtractor(dllNamesFile, tmpDir);

        final List<Path> jsonFiles;
        try (final var stream = Files.list(tmpDir)) {
            jsonFiles = stream.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        } catch (Exception ex) {
            log.warn("Unable to determine json file in {}", tmpDir, ex);
            return null;
        }

        // Zero or several JSON files are both treated as failure.
        if (1 != jsonFiles.size()) {
            log.warn("Expecting exactly one json file in {}, got {}: {}", tmpDir, jsonFiles.size(), jsonFiles);
            return null;
        }

        try (final var rdr = Files.newBufferedReader(jsonFiles.get(0))) {
            final Map<String, JsonForOneDll> parseResult = new Gson().fromJson(rdr, new TypeToken<Map<String, JsonForOneDll>>() {}.getType());
            for (var e : parseResult.entrySet()) {
                final var dllName = e.getKey();
                // The key must equal the path string exactly as written to `dllNames.txt`.
                if (dllName.equals(targetDll.toString())) {
                    return e.getValue();
                }
            }
        } catch (Exception ex) {
            log.warn("Unable to read json file {}", jsonFiles.get(0), ex);
            return null;
        }
        
        log.warn("Unexpectedly, DLL references for {} not found in JSON", targetDll);
        return null;
    }

    /**
     * Sends all DLL paths in one extractor run and adds one `CSharpDllInfo` per JSON entry, keyed
     * by the entry's name. Every failure is only logged, so the accumulator may stay empty.
     */
    private void fillInDllInfos(final Collection<Path> dlls, final List<CSharpDllInfo> csharpDllInfosAccu) {
        final var tmpDir = Configuration.getInstance().getTempDirAsPath().resolve("dllInfos");
        try {
            Files.createDirectories(tmpDir);
        } catch (Exception ex) {
            log.warn("Problem creating directory {}", tmpDir, ex);
            return;
        }

        final var dllNamesFile = tmpDir.resolve("dllNames.txt");
        try (final var writer = Files.newBufferedWriter(dllNamesFile)) {
            // The file starts with an empty line, followed by one DLL path per line.
            writer.write("\n");
            for (var dll : dlls) {
                writer.write(dll.toString());
                writer.write("\n");
            }
        } catch (Exception ex) {
            log.warn("Problem writing dlls names to {}", dllNamesFile, ex);
            return;
        }

        callDllExtractor(dllNamesFile, tmpDir);

        final List<Path> jsonFiles;
        try (final var stream = Files.list(tmpDir)) {
            jsonFiles = stream.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        } catch (Exception ex) {
            log.warn("Unable to determine json file in {}", tmpDir, ex);
            return;
        }

        if (1 != jsonFiles.size()) {
            log.warn("Expecting exactly one json file in {}, got {}: {}", tmpDir, jsonFiles.size(), jsonFiles);
            return;
        }

        try (final var rdr = Files.newBufferedReader(jsonFiles.get(0))) {
            final Map<String, JsonForOneDll> parseResult = new Gson().fromJson(rdr, new TypeToken<Map<String, JsonForOneDll>>() {}.getType());
            for (var e : parseResult.entrySet()) {
                final var dllName = e.getKey();
                // Only the declared types are kept; the reference map of each DLL is ignored here.
                final var typeFqns = e.getValue().declaredTypeFqns;
                csharpDllInfosAccu.add(new CSharpDllInfo(dllName, typeFqns));
            }
        } catch (Exception ex) {
            log.warn("Unable to read json file {}", jsonFiles.get(0), ex);
            return;
        }
    }

    /**
     * Runs `<parser> --dll-extract <namesFile> <outDir>` and waits for it. Both output streams are
     * drained asynchronously so the child cannot stall on a full pipe, and a non-zero exit code or
     * an exception is only logged.
     */
    private void callDllExtractor(final Path dllNamesFile, final Path tmpDir) {
        final var dllExtractor = csharpParserExecutableOrNull;
        if (null == dllExtractor) {
            log.warn("Unable to determine DLL extractor");
            return;
        }

        try {
            var proc = Runtime.getRuntime().exec(new String[] {
                    dllExtractor.toString(),
                    "--dll-extract",
                    dllNamesFile.toString(),
                    tmpDir.toString()
            });

            final InputStream inputStream = proc.getInputStream();
            final InputStream errorStream = proc.getErrorStream();
            CSharpAstCreator.logAsynchronouslyAndCloseStream(inputStream, "stdout of DLL extraction thread");
            CSharpAstCreator.logAsynchronouslyAndCloseStream(errorStream, "stderr of DLL extraction thread");

            final var exitCode = proc.waitFor();
            if (0 == exitCode) {
                return;
            }

            log.warn("DLL extraction resulted in exit code {}", exitCode);
        } catch (IOException | InterruptedException ex) {
            log.warn("Unable to parse C# files", ex);
        }
    }

    /**
     * Gson fills these public fields by name from each value of a JSON object keyed by DLL path: a
     * list of declared type names and a map from each declared type to the names it references.
     */
    private static class JsonForOneDll {
        public List<String> declaredTypeFqns;
        public Map<String, List<String>> declaredToRefedTypeFqns;
    }

    /**
     * The list is never empty, because each list is created on the first add in `fillIn_inner`.
     */
    private static String mkExternalLabel(final List<String> dlls, final String fqn) {
        final var sb = new StringBuilder();

        for (var dll : dlls) {
            if (!sb.isEmpty()) {
                sb.append(",");
            }
            sb.append(dll);
        }

        return fqn + "[" + sb + "]";
    }

    /**
     * First directory pass: records the names of all declared types and the global using
     * directives across all files.
     */
    private void fillInNamesOfDefinedFqns(
            final Map<Path, Path> csharpToAstFiles,
            final Set<String> internallyDefinedTypeFqnsAccu,
            final List<UsingDirective> globalUsingDirectivesAccu
    ) {
        for (var e : csharpToAstFiles.entrySet()) {
            final var csharpFile = e.getKey();
            final var astFile = e. getValue();
            fillInNamesOfDefinedTypeFqns(csharpFile, astFile, internallyDefinedTypeFqnsAccu, globalUsingDirectivesAccu);
        }
    }


    /**
     * A file whose parse data cannot be built is skipped with a warning, so its types count as
     * undefined.
     */
    private void fillInNamesOfDefinedTypeFqns(
            final Path csharpFile,
            final Path astFile,
            final Set<String> internallyDefinedTypeFqnsAccu,
            final List<UsingDirective> globalUsingDirectivesAccu
    ) {
        final CSharpParseDataForOneFile parseData;
        try {
            parseData = CSharpParseDataForOneFile.mk(csharpFile, x -> astFile);
        } catch (Exception ex) {
            log.warn("Skipping: Unable to determine parse data for {}", csharpFile);
            return;
        }

        // Returning true descends into children, so nested types are recorded too. Names go
        // through the same `normalizeToProtocolFqn` as in `fillInReferences`, so both passes
        // produce comparable strings.
        new AbstractAstTraversal<CSharpAstNode>() {
            @Override
            protected boolean preChildren(final CSharpAstNode cur) {
                if (CsAstNodeUtil.isTypeDeclaration(cur)) {
                    final var typeFqn = CSharpSymbolTable.mkFqnOrNull(cur);
                    if (null != typeFqn) {
                        final String dotSeparatedFqn = FqnUtils.normalizeToProtocolFqn(typeFqn);
                        internallyDefinedTypeFqnsAccu.add(dotSeparatedFqn);
                    }
                } else if ("UsingDirective".equals(cur.kind())) {
                    final var usingDirective = UsingDirective.mkOrNull(cur);
                    if (null != usingDirective) {
                        if (usingDirective.isGlobal()) {
                            globalUsingDirectivesAccu.add(usingDirective);
                        }
                    }
                }
                return true;
            }
        }.traverse(parseData.getRoot());
    }


    
    /**
     * Second directory pass: records, for each declared type, the known types it references.
     */
    private void fillInReferences(
            final Map<Path, Path> csharpToAstFile,
            final Map<String, Set<String>> resultMapAccu,
            final Set<String> resolvableTypeFqns,
            final List<UsingDirective> globalUsingDirectives
    ) {
        for (var e : csharpToAstFile.entrySet()) {
            final var csharpFile = e.getKey();
            final var astFile = e. getValue();
            fillInReferences(csharpFile, astFile, resultMapAccu, resolvableTypeFqns, globalUsingDirectives);
        }
    }

    /**
     * Within one file, preChildren registers namespaces and using directives before visiting the
     * nodes below them, so by the time a name is resolved, every directive in its enclosing
     * containers that precedes it has already been seen. `typeFqnStack` tracks the innermost
     * enclosing type, and that type becomes the source of the edge.
     */
    private void fillInReferences(
            final Path csharpFile,
            final Path astFile,
            final Map<String, Set<String>> resultMapAccu,
            final Set<String> allTypeFqns,
            final List<UsingDirective> globalUsingDirectives
    ) {
        final CSharpParseDataForOneFile parseData;
        try {
            parseData = CSharpParseDataForOneFile.mk(csharpFile, x -> astFile);
        } catch (Exception ex) {
            log.warn("Skipping: Unable to determine parse data for {}", csharpFile);
            return;
        }

        // Using directives are keyed by their direct parent, such as the compilation unit or a
        // namespace, and are found later by walking up from a name.
        final var directContainerToUsingDirectives = new HashMap<CSharpAstNode, List<UsingDirective>>();
        final var astNodeToNamespace = new HashMap<CSharpAstNode, String>();
        final var typeFqnStack = new ArrayList<String>();
        new AbstractAstTraversal<CSharpAstNode>() {
            @Override
            protected boolean preChildren(final CSharpAstNode cur) {
                if (CsAstNodeUtil.isTypeDeclaration(cur)) {
                    final var typeFqn = CSharpSymbolTable.mkFqnOrNull(cur);
                    if (null != typeFqn) {
                        final String dotSeparatedFqn = FqnUtils.normalizeToProtocolFqn(typeFqn);
                        typeFqnStack.add(dotSeparatedFqn);
                    }
                } else if ("UsingDirective".equals(cur.kind())) {
                    // The directive is stored under its parent so it applies to every node below
                    // that parent.
                    final var parent = cur.parentOrNull;
                    if (null != parent) {
                        final var usingDirective = UsingDirective.mkOrNull(cur);
                        if (null != usingDirective) {
                            directContainerToUsingDirectives
                                    .computeIfAbsent(parent, x -> new ArrayList<>())
                                    .add(usingDirective);
                        }
                    }
                } else if ("NamespaceDeclaration".equals(cur.kind())) {
                    final var fqn = CSharpSymbolTable.mkFqnOrNull(cur);
                    if (null != fqn) {
                        astNodeToNamespace.put(cur, FqnUtils.normalizeToProtocolFqn(fqn));
                    }
                } else if ("FileScopedNamespaceDeclaration".equals(cur.kind())) {
                    final var parent = cur.parentOrNull;
                    if (null != parent) {
                        final var fqn = CSharpSymbolTable.mkFqnOrNull(cur);
                        if (null != fqn) {
                            // Stored under the parent node rather than the declaration itself, so
                            // the namespace applies to every node below that parent during
                            // resolution.
                            astNodeToNamespace.put(parent, FqnUtils.normalizeToProtocolFqn(fqn));
                        }
                    }
                }

                // Runs for every node; `mkRefedTypeFqns` returns an empty list for anything that
                // is not an outermost name.
                final var refedTypeFqns = mkRefedTypeFqns(
                        cur,
                        astNodeToNamespace,
                        directContainerToUsingDirectives,
                        globalUsingDirectives,
                        allTypeFqns
                );
                if (!refedTypeFqns.isEmpty()) {
                    // Names outside any type declaration, such as those in top-level using
                    // directives, have no top of stack and are dropped.
                    final var tos = getTosOrNull(typeFqnStack);
                    if (null != tos) {
                        resultMapAccu
                                .computeIfAbsent(tos, x -> new TreeSet<>())
                                .addAll(refedTypeFqns);
                    }
                }

                return true;
            }

            @Override
            protected void postChildren(final CSharpAstNode cur) {
                // Uses the same condition as the push in preChildren, so pushes and pops stay
                // paired.
                if (CsAstNodeUtil.isTypeDeclaration(cur) && null != CSharpSymbolTable.mkFqnOrNull(cur)) {
                    typeFqnStack.remove(typeFqnStack.size() - 1);
                }
            }
        }.traverse(parseData.getRoot());
    }

    /**
     * @implNote Currently, we only consider the largest expressions that are a type reference.
     */
    protected List<String> mkRefedTypeFqns(
            final CSharpAstNode astNode,
            final Map<CSharpAstNode, String> astNodeToNamespace,
            final Map<CSharpAstNode, List<UsingDirective>> directContainerToUsingDirectives,
            final List<UsingDirective> globalUsingDirectives,
            final Set<String> resolvableTypeFqns
    ) {
        // The root node has no parent and is never a reference.
        final var parent = astNode.parentOrNull;
        if (null == parent) {
            return List.of();
        }
        if (!CsAstNodeUtil.isSomeKindOfName(astNode)) {
            return List.of();
        }
        // Only the outermost name node is resolved: for `A.B.C`, the inner identifier nodes have a
        // name as parent and are skipped.
        if (CsAstNodeUtil.isSomeKindOfName(parent)) {
            return List.of();
        }

        final var nameComponents = new ArrayList<String>();
        // For example, `A.B.C` gives `[A, B, C]`.
        fillInNameComponents(astNode, nameComponents);
        if (nameComponents.isEmpty()) {
            return List.of();
        }

        final var result = new ArrayList<String>();
        final var firstComponent = nameComponents.get(0);
        nameComponents.remove(0);
        // A `global::` prefix resolves only against the global namespace, so the remaining
        // components are checked as they stand.
        if (firstComponent.equals("global")) {
            registerPrefixesThatAreTypeFqns(nameComponents, resolvableTypeFqns, result);
        } else {
            // Example: inside `namespace Foo` with `using Bar;`, the name `X.Y` yields candidates
            // `[Foo, X]`, `[Bar, X]` and `[X]`. Each is then extended to end in `Y`, and every
            // candidate prefix that is a known type is kept, so several resolutions can all match.
            final var resolutions = new ArrayList<List<String>>();
            fillInPossibleResolutions(
                    astNode,
                    firstComponent,
                    resolutions,
                    astNodeToNamespace,
                    directContainerToUsingDirectives,
                    globalUsingDirectives
            );
            for (var resolution : resolutions) {
                resolution.addAll(nameComponents);
                registerPrefixesThatAreTypeFqns(resolution, resolvableTypeFqns, result);
            }
        }
        return result;
    }

    /**
     * Collects every candidate rather than the first match, innermost containers first, then
     * global usings, then the bare name in the global namespace. Candidates hold only the first
     * component; the caller appends the rest.
     */
    private static void fillInPossibleResolutions(
            final CSharpAstNode astNode,
            final String firstNameComponent,
            final List<List<String>> resolutionsAccu,
            final Map<CSharpAstNode, String> astNodeToNamespace,
            final Map<CSharpAstNode, List<UsingDirective>> directContainerToUsingDirectives,
            final List<UsingDirective> globalUsingDirectives
    ) {
        // Resolve name components via one of the enclosing namespaces or enclosing using directives
        for (var runner = astNode; null != runner; runner = runner.parentOrNull) {
            final var namespaceForRunner = astNodeToNamespace.get(runner);
            if (null != namespaceForRunner) {
                // For namespace `A.B` and first component `X`, this yields `[A, B, X]`.
                final var namespaceCandidate = new ArrayList<>(Arrays.asList(namespaceForRunner.split("[.]")));
                namespaceCandidate.add(firstNameComponent);
                resolutionsAccu.add(namespaceCandidate);
            }

            // Directives stored under this node apply to the name being resolved.
            final var usingDirectivesForRunner = directContainerToUsingDirectives.get(runner);
            if (null != usingDirectivesForRunner) {
                resolveViaUsingDirectives(firstNameComponent, usingDirectivesForRunner, resolutionsAccu);
            }
        }
        
        // Resolve name components via global using directives
        resolveViaUsingDirectives(firstNameComponent, globalUsingDirectives, resolutionsAccu);

        // Resolve name components via the global namespace
        final var globalCandidate = new ArrayList<String>();
        // The bare name is always a candidate, so a type in the global namespace is found without
        // any directive.
        globalCandidate.add(firstNameComponent);
        resolutionsAccu.add(globalCandidate);
    }

    /**
     * An alias directive contributes only when the alias equals the first component, and then it
     * stands for the whole target. For example, with `using IO = System.IO;`, the name `IO.File`
     * becomes `[System, IO]` plus `File`. A plain directive contributes its namespace with the
     * first component appended.
     */
    private static void resolveViaUsingDirectives(
            final String firstNameComponent,
            final List<UsingDirective> usingDirectives,
            final List<List<String>> resolutionsAccu
    ) {
        for (var usingDirective : usingDirectives) {
            final var namespaceFromUsingDirective = usingDirective.getNamespace();
            final var alias = usingDirective.getAliasOrNull();
            if (null != alias) {
                if (alias.equals(firstNameComponent)) {
                    final var resolutionCandidate = new ArrayList<String>(Arrays.asList(namespaceFromUsingDirective.split("[.]")));
                    resolutionsAccu.add(resolutionCandidate);
                }
            } else {
                final var resolutionCandidate = new ArrayList<String>(Arrays.asList(namespaceFromUsingDirective.split("[.]")));
                resolutionCandidate.add(firstNameComponent);
                resolutionsAccu.add(resolutionCandidate);
            }
        }
    }

    /**
     * Builds dotted prefixes one component at a time and keeps each one that is a known type. `[A,
     * B, C]` tests `A`, `A.B` and `A.B.C`, so an outer type of a nested reference is recorded as
     * well. An empty list adds nothing.
     */
    private static void registerPrefixesThatAreTypeFqns(
            final List<String> nameComponents,
            final Set<String> resolvableTypeFqns,
            final List<String> accu
    ) {
        final var sb = new StringBuilder();

        for (var nameComponent : nameComponents) {
            if (!sb.isEmpty()) {
                sb.append(".");
            }
            sb.append(nameComponent);
            final var candidate = sb.toString();
            if (resolvableTypeFqns.contains(candidate)) {
                accu.add(candidate);
            }
        }
    }
    
    /**
     * Appends identifiers in left-to-right order. A generic name contributes only its identifier,
     * not its type arguments, and any other node kind, or a missing child, adds nothing.
     */
    private static void fillInNameComponents(final CSharpAstNode astNodeOrNull, final List<String> nameComponentsAccu) {
        if (null == astNodeOrNull) {
            return;
        }

        final var astNode = astNodeOrNull;
        switch (astNode.kind()) {
            case "IdentifierName", "GenericName" -> {
                final var identifierAstNode = astNode.getChildForFieldNameOrNull("Identifier");
                if (null != identifierAstNode) {
                    final var identifier = identifierAstNode.mkTxt();
                    nameComponentsAccu.add(identifier);
                }
            }
            case "QualifiedName" -> {
                final var leftAstNode = astNode.getChildForFieldNameOrNull("Left");
                final var rightAstNode = astNode.getChildForFieldNameOrNull("Right");
                fillInNameComponents(leftAstNode, nameComponentsAccu);
                fillInNameComponents(rightAstNode, nameComponentsAccu);
            }
            case "AliasQualifiedName" -> {
                final var aliasAstNode = astNode.getChildForFieldNameOrNull("Alias");
                final var nameAstNode = astNode.getChildForFieldNameOrNull("Name");
                fillInNameComponents(aliasAstNode, nameComponentsAccu);
                // For `global::System.String` this yields `[global, System, String]`, which
                // `mkRefedTypeFqns` detects by its first component.
                fillInNameComponents(nameAstNode, nameComponentsAccu);
            }
            default -> {/*ignore*/}
        }
    }


    /**
     * The last element is the innermost type currently being traversed, or null outside any type.
     */
    private static String getTosOrNull(final List<String> typeFqnStack) {
        return typeFqnStack.isEmpty() ? null : typeFqnStack.get(typeFqnStack.size() - 1);
    }
    
}
