/*
 * Collects, for each C or C++ function, method, constructor or destructor definition with a body
 * found under a directory tree, the mangled names its body references, plus the files that hold
 * each definition. processDirectoryTree filters files by path patterns and extension, has
 * CppAstCreator write JSON ASTs, then loads each file's parse data and walks its AST. During the
 * walk a stack of open definitions attributes each DeclRefExpr or MemberExpr reference to the
 * innermost enclosing definition. Results accumulate in the two getter-exposed maps, which callers
 * read after processing.
 */
package io.mend.analysis.cpp.core.reachability;

import io.mend.analysis.cpp.core.CppAbstractAstTraversal;
import io.mend.analysis.cpp.core.clang.CppAstCreator;
import io.mend.analysis.cpp.core.clang.CppAstNode;
import io.mend.analysis.cpp.core.clang.CppAstUtil;
import io.mend.analysis.cpp.core.clang.CppClangIncludeProcessing;
import io.mend.analysis.cpp.core.clang.CppParseDataForOneFile;
import io.mend.analysis.cpp.core.clang.ILibraryIncludesHandler;
import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppDefedAndRefedMangledNameCollector {

    /**
     * Each pattern is tested with find() against a path relative to the root directory, so it
     * matches anywhere in the path; for example a file under "lib/build/x.c" is excluded by
     * "/build/".
     */
    private static final List<Pattern> DEFAULT_URI_EXCLUSION_PATTERNS = List.of(
            "\\.Test(s?)/",
            "/release/",
            "/e2e/",
            "/test(s?)/",
            "/target/",
            "/public/plugins/",
            "/TEST(S?)/",
            "/build/",
            "/vendor/",
            "/out/",
            "/dist/",
            "/\\.yarn/",
            "/\\.git/",
            "/\\.github/",
            "/features/",
            "/__spec(s?)__/",
            "/\\.vscode/",
            "/node_modules/",
            "/bin/",
            "/Test(s?)/",
            "/locales/",
            "/spec/",
            "/cypress/",
            "/\\.idea/",
            "/__test(s?)__/"
    ).stream().map(Pattern::compile).toList();
    /**
     * True as soon as any default pattern matches, so the order of the patterns does not change
     * the outcome.
     */
    private static final Predicate<String> DEFAULT_URI_EXCLUSION_PREDICATE = (pathUriAsString) ->
            DEFAULT_URI_EXCLUSION_PATTERNS.stream().anyMatch(pat -> pat.matcher(pathUriAsString).find());

    /**
     * Applied to each candidate path's relative string; a true result excludes the file from AST
     * creation.
     */
    private final Predicate<String> uriExclusionPredicate;
    /**
     * Stays null until setCppParserExecutable is called, and is passed unchanged to CppAstCreator.
     */
    private Path cppParserExecutableOrNull;

    /**
     * Keyed by the mangled name of each definition with a body; such a definition always gets an
     * entry, possibly an empty set, so the keys list every collected definition even if it
     * references nothing.
     */
    @Getter
    private final TreeMap<String, TreeSet<String>> defedMangledNameToRefedMangledNames = new TreeMap<>();
    /**
     * A name defined in several files (for example, an inline function in a header) collects every
     * declaring file. collectMangledNameData does not clear this map, so entries from earlier runs
     * on the same instance remain.
     */
    @Getter
    private final Map<String, Set<String>> defedMangledNameToCuFiles = new HashMap<>();

    public CppDefedAndRefedMangledNameCollector() {
        this(DEFAULT_URI_EXCLUSION_PREDICATE);
    }

    public CppDefedAndRefedMangledNameCollector(List<String> additionalExcludePatterns) {
        this(mkUriExclusionPredicate(additionalExcludePatterns));
    }

    /**
     * An empty list returns the default predicate itself; otherwise a path is excluded when either
     * a default or an additional pattern finds a match.
     */
    private static Predicate<String> mkUriExclusionPredicate(List<String> additionalExcludePatterns) {
        if (additionalExcludePatterns.isEmpty()) {
            return DEFAULT_URI_EXCLUSION_PREDICATE;
        } else {
            List<Pattern> additionalCompiledExcludePatterns = additionalExcludePatterns.stream()
                    .map(Pattern::compile).toList();
            Predicate<String> additionalExcludePred = (pathUriAsString) ->
                        additionalCompiledExcludePatterns.stream().anyMatch(
                                pat -> pat.matcher(pathUriAsString).find());
            return uri -> DEFAULT_URI_EXCLUSION_PREDICATE.test(uri) || additionalExcludePred.test(uri);
        }
    }

    public CppDefedAndRefedMangledNameCollector(Predicate<String> uriExclusionPredicate) {
        this.uriExclusionPredicate = uriExclusionPredicate;
    }

    public void setCppParserExecutable(Path cppParserExecutable) {
        cppParserExecutableOrNull = cppParserExecutable;
    }

    /**
     * The root is made absolute before relative pattern strings are built from it, and
     * Long.MAX_VALUE is passed as the batch timeout.
     */
    public void processDirectoryTree(Path rootDir, List<Path> dirsWith3rdPartyIncludes, int numberOfThreadsToBeUsed,
                                     boolean logReasonsForDependencies) {
        Path absRootDir = rootDir.toAbsolutePath();
        collectMangledNameData(absRootDir, dirsWith3rdPartyIncludes, numberOfThreadsToBeUsed, logReasonsForDependencies,
                Long.MAX_VALUE);
    }

    private void collectMangledNameData(Path rootPath, List<Path> dirsWith3rdPartyIncludes, int numberOfThreadsToBeUsed,
                                         boolean logReasonsForDependencies, long batchTimeoutMillis) {
        // Returns true to skip a path: either a URI pattern matches or the lowercased name has
        // none of the eight C/C++ extensions, so "Foo.CPP" is kept while "notes.txt" is skipped.
        Predicate<Path> exclusionPredicate = (path) -> {
                        if (uriExclusionPredicate.test(FileUtil.mkRelativeStringForPatternMatching(rootPath, path))) {
                            return true;
                        }
                        String lcFileName = path.getFileName().toString().toLowerCase();
                        return !lcFileName.endsWith(".c") && !lcFileName.endsWith(".cc")
                                && !lcFileName.endsWith(".cxx") && !lcFileName.endsWith(".cpp")
                                && !lcFileName.endsWith(".h") && !lcFileName.endsWith(".hh") && !lcFileName.endsWith(".hxx")
                                && !lcFileName.endsWith(".hpp");
        };
        // Filled by mkJsonAstsForReachability with source file to AST file entries; its keys drive
        // the loop below and its get method resolves AST files when parse data is loaded.
        HashMap<Path,Path> srcFileToAstFileAccu = new HashMap<>();
        CppClangIncludeProcessing cppIncludeProcessing = mkCppIncludeProcessing(dirsWith3rdPartyIncludes);
        CppAstCreator.mkJsonAstsForReachability(rootPath, srcFileToAstFileAccu, cppParserExecutableOrNull, exclusionPredicate,
                    cppIncludeProcessing, numberOfThreadsToBeUsed, Configuration.getInstance().isGzipCppParseJsons(),
                    null, false, batchTimeoutMillis);

        // Parse json ASTs and collect symbols in all CppParseDataForOneFile
        defedMangledNameToRefedMangledNames.clear();
        int sz = srcFileToAstFileAccu.keySet().size();
        int i = 0;
        for (Path srcFile : srcFileToAstFileAccu.keySet()) {
            i++;
            log.info("collecting mangled names from file {}/{}: {}", i, sz, srcFile);
            CppParseDataForOneFile parseData;
            // A thrown exception or a null result only skips that file, so one unreadable AST does
            // not stop collection for the rest.
            try {
                parseData = CppParseDataForOneFile.mkOrNull(srcFile, srcFileToAstFileAccu::get);
            } catch (Exception ex) {
                log.warn("Unable to determine parse data for '{}', skipping symbol table filling", srcFile, ex);
                continue;
            }

            if (null == parseData) {
                log.warn("No parse data for '{}', skipping symbol table filling", srcFile);
                continue;
            }
            collectMangledNameDataForOneSourceFile(srcFile, parseData);
        }
    }

    private void collectMangledNameDataForOneSourceFile(Path srcFile, CppParseDataForOneFile parseData) {
        // functionStack holds the mangled names of definitions with bodies whose subtrees are
        // being walked; astIdToMangledName maps AST node ids of callable declarations to mangled
        // names and is rebuilt for each file.
        ArrayList<String> functionStack = new ArrayList<>();
        HashMap<String, String> astIdToMangledName = new HashMap<>();
        // Use AST root for searching relevant parts of the AST
        CppAbstractAstTraversal traversal = new CppAbstractAstTraversal<CppAstNode>() {
            @Override
            protected boolean preChildren(CppAstNode node) {
                if (null == node.getType()) {
                    return true;
                }
                switch (node.getType()) {
                    case "FunctionDecl":
                    case "FunctionTemplateDecl":
                    case "CXXMethodDecl":
                    case "CXXConstructorDecl":
                    case "CXXDestructorDecl":
                        // The id is mapped for every callable declaration, even one without a
                        // body, so calls to prototypes resolve; only definitions with bodies are
                        // pushed and get a file entry.
                        String mangledName = CppAstUtil.mkMangledNameForCallableDeclOrNullForStringKeyMap(node, astIdToMangledName);
                        if (null != mangledName) {
                            astIdToMangledName.put(node.id, mangledName);
                            if (CppAstUtil.hasFunctionOrMethodDeclBody(node)) {
                                // Add mapping from the defed mangled name to the files holding the definitions with bodies
                                defedMangledNameToRefedMangledNames.computeIfAbsent(mangledName, (x) -> new TreeSet<>());
                                String declFile = mkDeclFileOrNull(node);
                                if (null != declFile) {
                                    defedMangledNameToCuFiles.computeIfAbsent(mangledName, (x) -> new HashSet<>()).add(declFile);
                                }
                                functionStack.add(mangledName);
                            }
                        }
                        break;

                    // A reference resolves only if its declaration's id was mapped earlier in this
                    // traversal; references to declarations not yet visited or not in this file's
                    // AST are dropped.
                    case "DeclRefExpr":
                        CppAstNode.AstNodeReferencedDecl refedDecl = node.referencedDecl;
                        if (null == refedDecl) {
                            return true;
                        }
                        String refedFuncOrVarMangledName = astIdToMangledName.get(refedDecl.id);
                        if (null == refedFuncOrVarMangledName) {
                            return true;
                        }
                        registerReferenceForTos(refedFuncOrVarMangledName);
                        return true;

                    // Member accesses such as obj.m() carry the member declaration id in
                    // referencedMemberDecl instead of a referencedDecl object, hence the separate
                    // lookup.
                    case "MemberExpr":
                        String refedMemberDeclId = node.referencedMemberDecl;
                        if (null != refedMemberDeclId) {
                            String refedMemberQualifier = astIdToMangledName.get(refedMemberDeclId);
                            if (null != refedMemberQualifier) {
                                registerReferenceForTos(refedMemberQualifier);
                            }
                        }
                        break;
                }
                return true;
            }

            // Walks from the node up through its parents and returns the file of the first
            // location that names one, or null when none does.
            private String mkDeclFileOrNull(CppAstNode node) {
                for (CppAstNode runner = node; null != runner; runner = runner.getParent()) {
                    String candidate;
                    CppAstNode.AstNodePos loc = runner.loc;
                    if (null != loc && null != (candidate = loc.file)) {
                            return candidate;
                    }
                }
                return null;
            }

            // For example, while walking f's body with stack [f], a call to g adds g's mangled
            // name to f's set; in a nested definition the innermost one receives the reference.
            private void registerReferenceForTos(String refedMangledName) {
                if (functionStack.isEmpty()) {
                    return; // Ignore references outside of any function body
                }
                String tos = functionStack.get(functionStack.size() - 1);
                defedMangledNameToRefedMangledNames.computeIfAbsent(tos, (x) -> new TreeSet<>()).add(refedMangledName);
            }

            // The mangled name is recomputed and the stack popped only when it is non-null and the
            // declaration has a body, mirroring the push in preChildren so the stack stays
            // balanced.
            @Override
            protected void postChildren(CppAstNode node) {
                if (null == node.getType()) {
                    return;
                }
                switch (node.getType()) {
                    case "FunctionDecl":
                    case "FunctionTemplateDecl":
                    case "CXXMethodDecl":
                    case "CXXConstructorDecl":
                    case "CXXDestructorDecl":
                        String mangledName = CppAstUtil.mkMangledNameForCallableDeclOrNullForStringKeyMap(node, astIdToMangledName);
                        if (null != mangledName && CppAstUtil.hasFunctionOrMethodDeclBody(node)) {
                                functionStack.remove(functionStack.size() - 1);
                        }
                }
            }
        };
        traversal.traverse(parseData.getRoot());
    }

    /**
     * Each include argument is normalized and looked up as a regular file in every third-party
     * directory in turn; those found in none are added to nonHandledIncludesAccu. With an empty
     * directory list every include is reported as not handled. The full directory list is returned
     * in either case.
     */
    private static CppClangIncludeProcessing mkCppIncludeProcessing(List<Path> dirsWith3rdPartyIncludes) {
        ILibraryIncludesHandler libraryIncludesHandler = (includeDirectiveArgumentsWithDelimiters, nonHandledIncludesAccu) -> {
            for (String includeDirectiveArgWithDelimiters : includeDirectiveArgumentsWithDelimiters) {
                String normalized = CppClangIncludeProcessing.mkNormalizedIncludedFileName(includeDirectiveArgWithDelimiters);
                boolean found = false;
                for (Path dir : dirsWith3rdPartyIncludes) {
                    Path resolved = dir.resolve(normalized);
                    if (Files.isRegularFile(resolved)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    nonHandledIncludesAccu.add(includeDirectiveArgWithDelimiters);
                }
            }
            return dirsWith3rdPartyIncludes;
        };
        return new CppClangIncludeProcessing(libraryIncludesHandler);
    }
}
