package io.mend.analysis.python.core;

import io.mend.analysis.externaltypeinfo.python.PythonFqnUtil;
import io.mend.analysis.externaltypeinfo.python.jsons.IJsonPythonInfo;
import io.mend.analysis.externaltypeinfo.python.jsons.JsonPythonVariableInfo;
import io.mend.analysis.intf.IUserEntryPointTaintSourcePattern;
import io.mend.analysis.intf.IUserEntryPointTaintSourcePatternsProcessor;
import io.mend.core.ISymbolTable;
import io.mend.core.externaltypeinfo.IContainerInfo;
import io.mend.core.externaltypeinfo.IModuleInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;
import io.mend.core.parser.ast.AbstractAstTraversal;
import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;
import io.mend.core.util.Ptr;
import io.mend.core.util.StringCanonifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Class for symbols present in the Python files of a project.
 */
@Slf4j
public class PythonSymbolTable implements ISymbolTable {
    /**
     * The fully qualified name of the root class of the Python class hierarchy.
     */
    public static final String ROOT_CLASS = PythonFqnUtil.mkBuiltinTypeFqn("object");

    /**
     * The types that are under their own type hierarchies also constituting numbers
     */
    public static Set<String> NUMBER_TYPE_FQNS = Set.of(
                                                        PythonFqnUtil.mkBuiltinTypeFqn("int"),
                                                        PythonFqnUtil.mkBuiltinTypeFqn("float"),
                                                        PythonFqnUtil.mkBuiltinTypeFqn("complex"),
                                                        PythonFqnUtil.mkBuiltinTypeFqn("bool"));

    /**
     * For storing external type information for Python.
     */
    private final PythonExternalTypeInfo externalTypeInfo;

    /**
     * For a project typeFqn, contains the sets of super type fqns.
     */
    private final Map<String, Set<String>> supertypeMap = new HashMap<>();

    /**
     * For a project typeFqn, contains the sets of sub type fqns.
     */
    private final Map<String, Set<String>> subtypeMap = new HashMap<>();

    /**
     * Maps a scopeFqn to the list of imports present for that scope, as gathered from
     * Import and ImportFrom nodes in the source.
     * <p>
     * Filled in {@link #fillInSymbolTableDataPass1(PythonParseDataForOneFile) } (pass 1).
     */
    private final Map<String, List<ImportInfo>> scopeFqnToImportInfos = new HashMap<>();

    /**
     * Contains non-library module names used in import statements. We collect these dot separated module
     * names so we can later infer the structure of the source code.
     */
    private final Set<String> nonLibraryDotSeparatedModuleNamesUsedInReferences = new HashSet<>();

    /**
     * Rel file path without extension of python files in project
     */
    private final Set<String> pathsOfPythonFilesWoExtensions = new HashSet<>();

    /**
     * Maps a dot separated module name relative to a base path (e.g. {@code a.b.c}) to the fqns of the
     * corresponding project files or package directories. Filled in
     * {@link #computeMappingFromModuleCandidatesToFiles(java.util.List)}.
     */
    private final Map<String, Set<String>> sourceModuleNameToFqns = new HashMap<>();

    /**
     * The fqns of all Python files and directories found beneath the base paths. Filled in
     * {@link #computeMappingFromModuleCandidatesToFiles(java.util.List)}.
     */
    private final Set<String> moduleFqns = new HashSet<>();

    /**
     * The paths that are the roots of Python module hierarchies.
     */
    private final List<Path> basePaths = new ArrayList<>();

    /**
     * Maps the fqn of a function, lambda or class to the source files and the character positions where its name
     * (or, for lambdas, the lambda itself) starts. These paths are retrieved through
     * {@link #getPaths(java.lang.String) }
     * <p>
     * Filled in {@link #fillInSymbolTableDataPass1(PythonParseDataForOneFile) } (pass 1).
     * @see #getPaths(java.lang.String)
     * @see PathWithPosition
     */
    private final Map<String, Set<PathWithPosition>> fqnToPathsWithPositions = new HashMap<>();

    /**
     * The Python functions and methods that use {@code yield} or {@code yield from} and thus are generators.
     * Example: {@code {"/fi:foo.py/fu:bar", "/fi:foo.py/ty:C/fu:baz"}}.
     */
    private final Set<String> generatorFunctionFqns = new HashSet<>();

    /**
     * Map from source file paths to the fqns of the functions, lambdas and classes defined in them.
     * <p>
     * Filled in {@link #fillInSymbolTableDataPass1(PythonParseDataForOneFile) } (pass 1).
     */
    private final Map<Path, Set<String>> modulePathToFqns = new HashMap<>();

    /**
     * Keys: scope fqns. Values: Map from prefixed member names to values. Prefixed member names: See
     * {@link #mkDefiningScopeAndMemberOrNull(java.lang.String, java.lang.String)
     * }. Values: Sets of symbol table entries. Usually there's the same number of prefixed member names as there are
     * entries. An exception are module fqns, for which there's no corresponding syntax tree node representing their
     * "declaration".
     * <p>
     * Filled in {@link #fillInSymbolTableDataPass1(PythonParseDataForOneFile) } (pass 1).
     */
    private final Map<String, Map<String, Set<PythonSymtabEntry>>> scopeFqnToPrefixedMemberNamesToSymtabEntryData = new HashMap<>();

    /**
     * Files and directories for which this predicate holds are skipped when mapping module candidates to files.
     */
    private Predicate<Path> fileExclusionPredicate = file -> false;

    private final Path rootPath;

    /**
     * Pluggable collectors of framework-specific data, invoked in
     * {@link #fillInSymbolTableDataPass3(PythonParseDataForOneFile)}.
     */
    private final List<IPythonFrameworkDataCollector> dataCollectors = new ArrayList<>();

    /**
     * Construct a new empty symbol table instance. Generally used to fill in all kinds of information it may contain
     * and later asked about via the API {@link ISymbolTable}. Some information is filled in in a first pass over a
     * corresponding source tree (pass 1).
     * @param externalTypeInfo The external type information symbol table to use for looking up library information
     * @param rootPath         The path corresponding to the "root path of the project"
     */
    public PythonSymbolTable(PythonExternalTypeInfo externalTypeInfo, Path rootPath) {
        this.externalTypeInfo = externalTypeInfo;
        this.rootPath = rootPath;
    }

    /**
     * @return the registered framework data collectors
     */
    public List<IPythonFrameworkDataCollector> getDataCollectors() {
        // The live list is returned, so callers see and can change registrations.
        return dataCollectors;
    }

    /**
     * Add one or multiple data collectors.
     * @param dataCollectors the data collectors to add
     */
    public void addDataCollectors(IPythonFrameworkDataCollector... dataCollectors) {
        for(var dc : dataCollectors)
            this.dataCollectors.add(dc);
    }

    /**
     * Files and directories for which this predicate holds are skipped when mapping module candidates to files.
     */
    public void setFileExclusionPredicate(Predicate<Path> fileExclusionPredicate) {
        this.fileExclusionPredicate = fileExclusionPredicate;
    }

    public Map<String, Map<String, Set<PythonSymtabEntry>>> getScopeFqnToPrefixedMemberNamesToSymtabEntryData() {
        return scopeFqnToPrefixedMemberNamesToSymtabEntryData;
    }

    /**
     * Is the given fqn that of a function, lambda or class defined in the project sources?
     * @param typeFqn The fqn to be queried.
     * @return {@code true} If a definition for the fqn was registered.
     */
    @Override
    public boolean isPresent(String typeFqn) {
        return fqnToPathsWithPositions.containsKey(typeFqn);
    }

    /**
     * Is the given fqn that of a function using {@code yield} or {@code yield from}?
     * @param candidateFqn The fqn to be queried.
     * @return {@code true} If the fqn denotes a generator function.
     */
    public boolean isGeneratorFqn(String candidateFqn) {
        return generatorFunctionFqns.contains(candidateFqn);
    }

    /**
     * First pass: registers the functions, lambdas, classes, imports and variables found in the syntax tree of the
     * given file.
     * @param parseData The precomputed parse data for one input Python file.
     */
    public void fillInSymbolTableDataPass1(PythonParseDataForOneFile parseData) {
        PythonFileAstNode cu = parseData.getRoot();
        String origSourceFile = Objects.requireNonNull(cu.orig_file);
        // Backslashes are normalized so paths from different platforms compare equal.
        pathsOfPythonFilesWoExtensions.add(StringCanonifier.get(woExtension(origSourceFile.replace('\\', '/'))));

        var varsDeclaredAsGlobalOrNonLocalByScopeFqn = new HashMap<String, Set<String>>(); // fqn : set of global/nonlocal var names

        var scopeFqnStack = new ArrayList<String>();
        String moduleFqn = mkFqn(cu, parseData.getCharacterIndexToRowAndColumnConversion());
        scopeFqnStack.add(moduleFqn);
        // E.g. for moduleFqn "/fi:a/fi:b/fi:c.py", this registers member "/fi:c.py" in parent scope "/fi:a/fi:b".
        String parentModuleFqn = FqnUtils.cutOffLastComponent(moduleFqn);
        // Files directly in the root have no parent scope to register in
        if (!parentModuleFqn.isEmpty()) {
            // For moduleFqn "/fi:a/fi:b/fi:c.py" this is "/fi:c.py", registered under
            // "/fi:a/fi:b". This lets mkDefiningScopeAndMemberOrNull find sibling files by name.
            String childNameWithPfix = moduleFqn.substring(parentModuleFqn.length());
            var symtabEntry = new PythonSymtabEntry(childNameWithPfix, parentModuleFqn, false, Set.of());
            scopeFqnToPrefixedMemberNamesToSymtabEntryData.computeIfAbsent(parentModuleFqn, x -> new TreeMap<>())
                    .computeIfAbsent(childNameWithPfix, x -> new TreeSet<>()).add(symtabEntry);
        }

        var typeAndMethodRegisteringTraversal = new AbstractAstTraversal<PythonAstNode>() {
            @Override
            public boolean preChildren(PythonAstNode n) {
                String kind = n.kind();
                if (null == kind) {
                    return true;
                }
                switch (kind) {
                case "FunctionDef", "AsyncFunctionDef", "ClassDef", "Lambda" ->
                    scopeFqnStack.add(StringCanonifier.get(mkFqn(n, parseData.getCharacterIndexToRowAndColumnConversion())));
                default -> { }
                }

                // The stack top is read after the push, so a definition's own fqn is the current
                // scope for its own node.
                String tosFqn = scopeFqnStack.get(scopeFqnStack.size() - 1);

                switch(kind) {
                // yield marks the innermost enclosing function, lambda or class on the stack as a
                // generator.
                case "Yield", "YieldFrom" -> generatorFunctionFqns.add(tosFqn);
                case "ClassDef",
                     "Lambda",
                     "FunctionDef",
                     "AsyncFunctionDef" -> {
                    int startPosOfNameOrAstNode;
                    // A lambda has no name, so its own start index is recorded.
                    if(Objects.equals(kind, "Lambda"))
                        startPosOfNameOrAstNode = n.s;
                    else {
                        PythonAstNode nameAst = n.getChildForFieldNameOrNull("name");
                        String name = Objects.toString(nameAst.primitive);
                        // Word boundaries keep the name from matching inside a longer identifier.
                        // The search starts at the node's start index, so a position before the
                        // node is never returned.
                        var pattern = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
                        var matcher = pattern.matcher(n.txt);
                        // -1 is stored when the name is not found in the node text.
                        startPosOfNameOrAstNode = matcher.find(n.s) ? matcher.start() : -1;
                    }
                    fqnToPathsWithPositions.computeIfAbsent(tosFqn, x -> new HashSet<>()).add(
                            new PathWithPosition(StringCanonifier.get(origSourceFile), startPosOfNameOrAstNode));
                    modulePathToFqns.computeIfAbsent(Path.of(origSourceFile), x -> new HashSet<>()).add(tosFqn);
                    // --------------------------------------------------------
                    // Add entry for this class or method to corresponding, "upstream" scope.
                    // --------------------------------------------------------
                    String parentFqnOrEmpty = FqnUtils.cutOffLastComponent(tosFqn);
                    // Top-level definitions live directly in the file scope. Their parent is the
                    // file fqn, which is non-empty.
                    if( ! parentFqnOrEmpty.isEmpty()) {
                        String lastComponent = tosFqn.substring(parentFqnOrEmpty.length());
                        var symtabEntry = new PythonSymtabEntry(lastComponent, parentFqnOrEmpty, false, Set.of());
                        scopeFqnToPrefixedMemberNamesToSymtabEntryData.computeIfAbsent(parentFqnOrEmpty,
                                x -> new TreeMap<>())
                                .computeIfAbsent(lastComponent, x -> new TreeSet<>()).add(symtabEntry);
                    }
                }
                case "Global", "Nonlocal" -> {
                    for(PythonAstNode child : n.getChildrenForFieldNames("names")) {
                        // These names are recorded per scope so the second traversal does not
                        // register assignments to them as local variables.
                        varsDeclaredAsGlobalOrNonLocalByScopeFqn.computeIfAbsent(
                                scopeFqnStack.get(scopeFqnStack.size() - 1), x -> new TreeSet<>()).add(child.mkTxt());
                    }
                }
                case "Import" -> {
                    List<ImportInfo> importInfos = PythonAstNodeUtil.mkImportInfosForImportNode(n, false);
                    for(var importInfo : importInfos) {
                        scopeFqnToImportInfos.computeIfAbsent(tosFqn, x -> new LinkedList<>()).add(importInfo);
                    }
                    List<PythonAstNode> aliases = n.getChildrenForFieldNames("names");
                    for (PythonAstNode alias : aliases) {
                        PythonAstNode nameAst = alias.getChildForFieldNameOrNull("name");
                        String name = Objects.toString(nameAst.primitive);
                        // Only module names not known to the external type info are collected.
                        // They feed the base path heuristics.
                        if (!isKnownLibraryModule(name)) {
                            nonLibraryDotSeparatedModuleNamesUsedInReferences.add(StringCanonifier.get(name));
                        }
                    }
                }
                case "ImportFrom" -> {
                    PythonAstNode moduleAst = n.getChildForFieldNameOrNull("module");
                    String importedModuleNameOrEmpty = PythonAstNodeUtil.mkPrimitiveStringOrDefault(moduleAst, "");
                    PythonAstNode levelAst = n.getChildForFieldNameOrNull("level");
                    int levelOrMinus1 = PythonAstNodeUtil.mkPrimitiveIntegerOrDefault(levelAst, -1);
                    // "from . import x" has no module field. It is recorded when its level is relative.
                    if (!importedModuleNameOrEmpty.isEmpty() || 0 < levelOrMinus1) {
                        String importedModuleName = importedModuleNameOrEmpty;
                        // -1 marks a missing level. In that case the import is neither collected
                        // nor registered.
                        if (-1 != levelOrMinus1) {
                            // Only absolute imports (level 0) name a module independent of the
                            // importing file, so only those feed the base path heuristics.
                            if ((0 == levelOrMinus1) && !importedModuleName.isEmpty()
                                    && !isKnownLibraryModule(importedModuleName)) {
                                nonLibraryDotSeparatedModuleNamesUsedInReferences.add(StringCanonifier.get(importedModuleName));
                            }
                            List<ImportInfo> importInfos = PythonAstNodeUtil.mkImportInfosForImportFromNode(n, false);
                            for (var importInfo : importInfos) {
                                scopeFqnToImportInfos.computeIfAbsent(tosFqn, x -> new LinkedList<>()).add(importInfo);
                            }
                        }
                    }
                }
                default -> { }
                }
                return true;
            }

            @Override
            public void postChildren(PythonAstNode n) {
                String kind = n.kind();
                if (null == kind) {
                    return;
                }
                switch(kind) {
                case "FunctionDef",
                     "AsyncFunctionDef",
                     "ClassDef",
                     "Lambda",
                     "Module" -> {
                    scopeFqnStack.remove(scopeFqnStack.size() - 1);
                }
                default -> { }
                }
            }
        };

        typeAndMethodRegisteringTraversal.traverse(cu);
        // The Module case in postChildren pops the module fqn pushed before the traversal, so the
        // stack is empty here if every push was matched by a pop.
        assert scopeFqnStack.isEmpty(); // should be empty now
        // The stack is reset and reseeded so the second traversal starts from the same module
        // scope.
        scopeFqnStack.clear();
        scopeFqnStack.add(moduleFqn);

        var variableRegisteringTraversal = new AbstractAstTraversal<PythonAstNode>() {
            @Override
            public boolean preChildren(PythonAstNode n) {
                String kind = n.kind();
                if (null == kind) {
                    return true;
                }
                switch (kind) {
                case "FunctionDef", "AsyncFunctionDef", "ClassDef", "Lambda" ->
                    scopeFqnStack.add(StringCanonifier.get(mkFqn(n, parseData.getCharacterIndexToRowAndColumnConversion())));
                default -> { }
                }

                String tosFqn = scopeFqnStack.get(scopeFqnStack.size() - 1);

                switch(kind) {
                case "AnnAssign" -> {
                    var tgtAst = n.getChildForFieldNameOrNull("target");
                    String tgtKind = tgtAst.kind();
                    if (null != tgtKind) {
                        switch (tgtKind) {
                        case "Name" -> addVarNameForScope(tgtAst.mkTxt(), tosFqn, false);
                        default -> { }
                        }
                    }
                }
                case "alias" -> {
                    PythonAstNode asNameAst = n.getChildForFieldNameOrNull("asname");
                    // When there is no alias, the asname child is either absent or not of kind
                    // "str".
                    if(null != asNameAst && asNameAst.kind().equals("str")) {
                        addVarNameForScope(asNameAst.mkTxt(), tosFqn, false);
                    } else {
                        PythonAstNode nameAst = n.getChildForFieldNameOrNull("name");
                        if(null != nameAst && nameAst.kind().equals("str")) {
                            String importedPerhapsDotSeparated = nameAst.mkTxt();
                            int dotPos = importedPerhapsDotSeparated.indexOf('.');
                            if(-1 == dotPos)
                                addVarNameForScope(importedPerhapsDotSeparated, tosFqn, false);
                            else {
                                // "import a.b.c" binds "a" in the scope. The last component "c" is
                                // also registered as a variable name.
                                addVarNameForScope(importedPerhapsDotSeparated.substring(0, dotPos), tosFqn, false);
                                int lastDotPos = importedPerhapsDotSeparated.lastIndexOf('.');
                                addVarNameForScope(importedPerhapsDotSeparated.substring(1 + lastDotPos), tosFqn, false);
                            }
                        }
                    }
                }
                case "Assign" -> {
                    Set<String> lhsVarNames = new HashSet<>();
                    fillInLhsVarNamesOfAssignment(n, lhsVarNames);
                    for (String lhsVarName : lhsVarNames) {
                        // Names declared global or nonlocal in this scope are not local variables.
                        // Global ones are registered in the module scope by the "Global" case.
                        if( ! varsDeclaredAsGlobalOrNonLocalByScopeFqn.getOrDefault(tosFqn, Set.of()).contains(lhsVarName))
                            addVarNameForScope(lhsVarName, tosFqn, false);
                    }
                }
                case "ExceptHandler" -> {
                    for(var nameAst : n.getChildrenForFieldNames("name")) {
                        if(nameAst.kind().equals("str"))
                            addVarNameForScope(nameAst.mkTxt(), tosFqn, false);
                    }
                }
                case "For", "AsyncFor" -> {
                    for(var tgtAst : n.getChildrenForFieldNames("target")) {
                        Set<String> names = new HashSet<>();
                        // Tuple and list targets such as "for a, (b, c) in ..." register each
                        // bound name.
                        fillInNamesFromNamesTuplesAndLists(tgtAst, names);
                        for(var name : names)
                            addVarNameForScope(name, tosFqn, false);
                    }
                }
                case "FunctionDef", "AsyncFunctionDef", "Lambda" -> {
                    for(var outerArg : n.getChildrenForFieldNames("args")) {
                        for(var innerArg : outerArg.getChildrenForFieldNames("posonlyargs"))
                            addVarNameForScope(innerArg.mkTxt(), tosFqn, true);
                        for(var innerArg : outerArg.getChildrenForFieldNames("args"))
                            addVarNameForScope(innerArg.mkTxt(), tosFqn, true);
                        for(var innerArg : outerArg.getChildrenForFieldNames("vararg")) {
                            // A "NoneType" child means the function has no *args or **kwargs
                            // parameter.
                            if( ! innerArg.kind().equals("NoneType"))
                                addVarNameForScope(innerArg.mkTxt(), tosFqn, true);
                        }
                        for(var innerArg : outerArg.getChildrenForFieldNames("kwonlyargs"))
                            addVarNameForScope(innerArg.mkTxt(), tosFqn, true);
                        for(var innerArg : outerArg.getChildrenForFieldNames("kwarg")) {
                            if( ! innerArg.kind().equals("NoneType"))
                                addVarNameForScope(innerArg.mkTxt(), tosFqn, true);
                        }
                    }
                }
                case "Global" -> {
                    for(PythonAstNode child : n.getChildrenForFieldNames("names"))
                        addVarNameForScope(child.mkTxt(), moduleFqn, false);
                }
                case "withitem" -> {
                    for(var optionalVar : n.getChildrenForFieldNames("optional_vars")) {
                        Set<String> names = new HashSet<>();
                        fillInNamesFromNamesTuplesAndLists(optionalVar, names);
                        for(var name : names)
                            addVarNameForScope(name, tosFqn, false);
                    }
                }
                default -> { }
                }
                return true;
            }

            @Override
            public void postChildren(PythonAstNode n) {
                String kind = n.kind();
                if (null == kind) {
                    return;
                }
                switch(kind) {
                case "FunctionDef",
                     "AsyncFunctionDef",
                     "ClassDef",
                     "Lambda",
                     "Module" -> {
                    scopeFqnStack.remove(scopeFqnStack.size() - 1);
                }
                default -> { }
                }
            }
        };

        variableRegisteringTraversal.traverse(cu);
        assert scopeFqnStack.isEmpty(); // should be empty now
        // The same clearing as after the first traversal, in case assertions are disabled.
        scopeFqnStack.clear();
    }

    public void fillInSymbolTableDataPass2(PythonParseDataForOneFile parseData) {
        PythonFileAstNode cu = parseData.getRoot();

        var scopeFqnStack = new ArrayList<String>();
        String moduleFqn = mkFqn(cu, parseData.getCharacterIndexToRowAndColumnConversion());
        scopeFqnStack.add(moduleFqn);

        var resolvedSymbolsRegisteringTraversal = new AbstractAstTraversal<PythonAstNode>() {
                    @Override
                    public boolean preChildren(PythonAstNode n) {
                        String kind = n.kind();
                        if (null == kind) {
                            return true;
                        }
                        switch (kind) {
                        case "FunctionDef", "AsyncFunctionDef", "ClassDef", "Lambda" ->
                            scopeFqnStack.add(StringCanonifier.get(mkFqn(n, parseData.getCharacterIndexToRowAndColumnConversion())));
                        default -> { }
                        }
                        String tosFqn = scopeFqnStack.get(scopeFqnStack.size() - 1);

                        switch (kind) {
                        case "ClassDef" -> {
                            List<PythonAstNode> basesAstNodes = n.getChildrenForFieldNames("bases");
                            for(PythonAstNode baseAstNode : basesAstNodes) {
                                Set<String> baseClassFqns = resolveReferenceAstNodeToFqns(baseAstNode, parseData);
                                for(var baseClassFqn : baseClassFqns) {
                                    // The maps are kept in both directions so subtype queries need
                                    // no inversion.
                                    supertypeMap.computeIfAbsent(tosFqn, x -> new HashSet<>()).add(baseClassFqn);
                                    subtypeMap.computeIfAbsent(baseClassFqn, x -> new HashSet<>()).add(tosFqn);
                                }
                            }
                        }
                        case "Assign" -> {
                            List<PythonAstNode> targets = n.getChildrenForFieldNames("targets");
                            // Only single-target assignments to a plain name are typed, e.g. "x =
                            // C()", not "a = b = C()" or "a.x = C()".
                            if(1 == targets.size()) {
                                PythonAstNode targetAst = targets.get(0);
                                if("Name".equals(targetAst.kind())) {
                                    PythonAstNode valueAst = n.getChildForFieldNameOrNull("value");
                                    if(null != valueAst && "Call".equals(valueAst.kind())) {
                                        PythonAstNode funcAst = valueAst.getChildForFieldNameOrNull("func");
                                        // Only calls of a bare name are resolved. Calls like
                                        // "m.C()" are left untyped.
                                        if("Name".equals(funcAst.kind())) {
                                            Set<String> typeFuncFqns = resolveReferenceAstNodeToFqns(funcAst, parseData);
                                            // Only class fqns (last component "/ty:") are kept, so
                                            // calls to plain functions add no type.
                                            typeFuncFqns = typeFuncFqns.stream().filter(
                                                    fqn -> FqnUtils.lastFqnComponentStartsWith(fqn, "/ty:"))
                                                    .collect(Collectors.toUnmodifiableSet());
                                            if( ! typeFuncFqns.isEmpty())
                                                addTypeFqnsToSymbtabEntry(tosFqn, targetAst.mkTxt(), typeFuncFqns);
                                        }
                                    }
                                }
                            }

                        }
                        default -> { }
                        }
                        return true;
                    }

                    @Override
                    public void postChildren(PythonAstNode n) {
                        String kind = n.kind();
                        if (null == kind) {
                            return;
                        }
                        switch(kind) {
                        case "FunctionDef",
                             "AsyncFunctionDef",
                             "ClassDef",
                             "Lambda",
                             "Module" -> {
                            scopeFqnStack.remove(scopeFqnStack.size() - 1);
                        }
                        default -> { }
                        }
                    }
                };
        resolvedSymbolsRegisteringTraversal.traverse(parseData.getRoot());
    }

    /**
     * Collects data using the pluggable data collectors.
     * @param parseData Precomputed info for given root node.
     */
    public void fillInSymbolTableDataPass3(PythonParseDataForOneFile parseData) {
        // Collectors run in registration order, once for each file.
        for(var dataCollector : dataCollectors) {
            dataCollector.collectData(parseData);
        }
    }

    /**
     * Attaches the given type fqns to the symbol table entries of variable {@code varName} in scope {@code tosFqn}.
     * Used in {@link #fillInSymbolTableDataPass2(io.mend.analysis.python.core.PythonParseDataForOneFile)
     * } for assignments like 'my_var = MyClass()'.
     * @param tosFqn     The scope fqn that has the variable
     * @param varName    The variable name
     * @param typeFqns   The fqns of the types instantiated in the assignment
     */
    private void addTypeFqnsToSymbtabEntry(String tosFqn, String varName, Set<String> typeFqns) {
        // Must use the same "/va:" prefix as addVarNameForScope to hit the entries registered in
        // pass 1.
        String prefixedVarName = "/va:" + varName;
        Set<PythonSymtabEntry> oldSymtabEntries = scopeFqnToPrefixedMemberNamesToSymtabEntryData.
                getOrDefault(tosFqn, Map.of()).getOrDefault(prefixedVarName, Set.of());
        Set<PythonSymtabEntry> newSymtabEntries = oldSymtabEntries.stream().map(se -> se.withTypeFqns(typeFqns))
                .collect(Collectors.toSet());
        // The member's entry set is replaced by re-typed copies. A variable unregistered in pass 1
        // ends up with an empty set.
        scopeFqnToPrefixedMemberNamesToSymtabEntryData.
                computeIfAbsent(tosFqn, x -> new HashMap<>()).put(prefixedVarName, newSymtabEntries);
    }

    /**
     * Add all names from the {@code targets} of the Assign node
     * {@code assignment} to the set {@code accu}
     * @param assignment The input Assignment node.
     * @param accu       The set to accumulate the variable names into
     */
    private static void fillInLhsVarNamesOfAssignment(PythonAstNode assignment, Set<String> accu) {
        List<PythonAstNode> targets = assignment.getChildrenForFieldNames("targets");
        for(PythonAstNode target : targets) {
            fillInNamesFromNamesTuplesAndLists(target, accu);
        }
    }

    /**
     * Collect all names from name, tuple or list target nodes of assignments.
     * @param assignmentTgt The input node.
     * @param accu          The set to accumulate the variable names into
     */
    private static void fillInNamesFromNamesTuplesAndLists(PythonAstNode assignmentTgt, Set<String> accu) {
        String kind = assignmentTgt.kind();
        if(null == kind)
            // should never happen
            return;
        switch(kind) {
        // Only plain names, possibly nested in tuples or lists, are collected. Attribute and
        // subscript targets bind no new variable.
        case "Name" -> accu.add(assignmentTgt.mkTxt());
        case "Tuple", "List" -> {
            for(var elt : assignmentTgt.getChildrenForFieldNames("elts"))
                fillInNamesFromNamesTuplesAndLists(elt, accu);
        }
        default -> { }
        }
    }

    /**
     * Register the variable {@code varName} in the scope with fqn {@code scopeFqn}.
     * @param varName        The simple variable name
     * @param scopeFqn       The containing scope fqn
     * @param isFormalParam  The flag for indicating use of a formal parameter variable
     */
    private void addVarNameForScope(String varName, String scopeFqn, boolean isFormalParam) {
        String pfixedVarName = "/va:" + varName;
        var symtabEntry = new PythonSymtabEntry(pfixedVarName, scopeFqn, isFormalParam, Set.of());
        // TreeMap and TreeSet keep members in sorted order. A repeated registration of an equal
        // entry is kept only once.
        scopeFqnToPrefixedMemberNamesToSymtabEntryData.computeIfAbsent(scopeFqn, x -> new TreeMap<>())
                .computeIfAbsent(pfixedVarName, x -> new TreeSet<>()).add(symtabEntry);
    }

    /**
     * Is the last dot (if present) present after the last forward slash? Then return the substring up to (exclusively)
     * the last dot. If not, or if there's no dot, then return {@code fileNameWithFwdSlashes}
     * @param fileNameWithFwdSlashes The file name with forward slashes as directory separators but also with file
     *                               extension
     * @return The file name without extension considering the above specs
     */
    private static String woExtension(String fileNameWithFwdSlashes) {
        // A dot in a directory name, as in "a.b/c", is not an extension. Only a dot after the last
        // slash counts.
        int lastDotPos = fileNameWithFwdSlashes.lastIndexOf('.');
        if(-1 == lastDotPos)
            return fileNameWithFwdSlashes;
        int lastSlashPos = fileNameWithFwdSlashes.lastIndexOf('/');
        if (lastDotPos > lastSlashPos)
            return fileNameWithFwdSlashes.substring(0, lastDotPos);
        else
            return fileNameWithFwdSlashes;
    }

    /**
     * Is the given dot separated module name known as a library module?
     * @param refedModuleName The module name
     * @return The answer
     */
    private boolean isKnownLibraryModule(String refedModuleName) {
        // Converts the dotted name to a library module fqn before checking the external type info.
        return externalTypeInfo.isPresent(PythonFqnUtil.mkModuleFqnFromDotSeparatedString(refedModuleName));
    }

    /**
     * Make a fully qualified name for the given syntax tree node
     * @param n The syntax tree node
     * @param characterIndexToRowAndColumnConversion The support data for character index to row and column conversion
     * @return The corresponding fully qualified name
     */
    public String mkFqn(PythonAstNode n,
            CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion) {
        var sb = new StringBuilder();
        // Walks from the node up to the root, prepending one component per naming node. Nodes
        // without a name (null) add nothing.
        while( n != null ) {
            String localName = mkPrefixedShortNameOrNull(n, characterIndexToRowAndColumnConversion);
            if( null != localName )
                sb.insert(0, localName);
            n = n.parentOrNull;
        }
        return sb.toString();
    }

    /**
     * Create a prefixed short name for, if possible, the given syntax tree node. Example:
     * '/fi:a/fi:b/fi:c.py' for {@code FileNode} with {@code orig_file} "a/b/c.py".
     *
     * @param n The node to create the short name for
     * @param characterIndexToRowAndColumnConversion The support data for character index to row and column conversion
     * @return   The corresponding short name or {@code null}.
     */
    private String mkPrefixedShortNameOrNull(PythonAstNode n,
            CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion) {
        // A file node yields its whole path, e.g. "a/b/c.py" becomes "/fi:a/fi:b/fi:c.py". Parent
        // nodes contribute nothing further for it.
        if (n instanceof PythonFileAstNode fn) {
            return PythonFqnUtil.mkFileFqnFromAbsFileName(fn.orig_file);
        }
        String kind = n.kind();
        if (null == kind) {
            return null;
        }
        switch (kind) {
        case "FunctionDef",
             "AsyncFunctionDef" -> {
            String ident = mkIdentifierValueOrNull(n);
            // A missing name still produces a scope component, "<unknown>", so scope nesting stays
            // intact.
            return "/fu:" + (null == ident ? "<unknown>" : ident);
        }
        case "Lambda" -> {
            String ident = mkIdentifierForLambda(n, characterIndexToRowAndColumnConversion);
            return "/fu:" + ident;
        }
        case "ClassDef" -> {
            String ident = mkIdentifierValueOrNull(n);
            return "/ty:" + (null == ident ? "<unknown>" : ident);
        }
        default -> {
            return null;
        }
        }
    }

    /**
     * Create a name for the given {@code Lambda} node. Has to be distinct from all other names and identifiers.
     *
     * @param n The corresponding AST node.
     * @param characterIndexToRowAndColumnConversion The support data for character index to row and column conversion
     * @return the corresponding name
     */
    private String mkIdentifierForLambda(
            PythonAstNode n, CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion) {
        // Row and column come from the node's start character index n.s.
        int row = characterIndexToRowAndColumnConversion.getRow(n.s), col = characterIndexToRowAndColumnConversion.getColumn(n.s);
        // No two lambdas in a file start at the same row and column, so these keep names distinct
        // and stable across calls. Row and column make the name traceable to the source.
        return "_ws_tmp_lambda_:" + row + "_" + col + "__";
    }

    /**
     * Try to find the value for the identifier in this function or class node.
     *
     * @param n The AST node to analyze
     * @return the corresponding name value or {@code null}
     */
    private static String mkIdentifierValueOrNull(PythonAstNode n) {
        PythonAstNode funcNameAst = n.getChildForFieldNameOrNull("name");
        Object primitiveOrNull = funcNameAst.primitive;
        if(null == primitiveOrNull)
            return null;
        return primitiveOrNull.toString();
    }

    /**
     * Computes the base paths of the project's Python module hierarchies from the module names used in imports, adds
     * the given preprocessed root paths and maps the module names of the files and directories beneath all of these
     * base paths to their fqns.
     *
     * @param originalSourceFiles   The project's source files
     * @param preprocessedRootPaths Additional base paths
     */
    public void computePythonPathComponentCandidates(Collection<Path> originalSourceFiles,
                                                     List<Path> preprocessedRootPaths) {
        log.info("Computing Python path component candidates");

        List<Path> intermediate =
                computePythonPathComponentCandidatesViaGreedyHeuristics(originalSourceFiles);

        log.info("Python base paths: {}", intermediate);
        // Clearing makes repeated calls replace the base paths instead of accumulating them.
        basePaths.clear();
        basePaths.addAll(intermediate);
        // Preprocessed roots are appended after the heuristic base paths. The module mapping is
        // recomputed from scratch for the combined list.
        basePaths.addAll(preprocessedRootPaths);

        computeMappingFromModuleCandidatesToFiles(basePaths);
    }

    /**
     * Greedily picks base paths such that the non-library module names used in imports can be found beneath them.
     * Falls back to the root path if no candidate is found.
     */
    private List<Path> computePythonPathComponentCandidatesViaGreedyHeuristics(Collection<Path> originalSourceFiles) {
        var shortModuleNameToFilesOrDirectories = new HashMap<String, Set<Path>>();

        var seenDirs = new HashSet<Path>();
        for(var sourceFile : originalSourceFiles) {
            String shortModuleName = sourceFile.getFileName().toString();
            if(shortModuleName.endsWith(".py")) {
                // Strips the three-character ".py" ending, so "mod.py" is keyed as "mod".
                shortModuleName = shortModuleName.substring(0, shortModuleName.length() - 3);
                shortModuleNameToFilesOrDirectories.computeIfAbsent(shortModuleName, x -> new TreeSet<>()).add(sourceFile);
            }
            for(Path dirRunner = sourceFile.getParent();
                    null != dirRunner && ! dirRunner.equals(rootPath) && null != dirRunner.getFileName()
                            && seenDirs.add(dirRunner); dirRunner = dirRunner.getParent()) {
                shortModuleNameToFilesOrDirectories.computeIfAbsent(dirRunner.getFileName().toString(), x -> new TreeSet<>())
                        .add(dirRunner);
            }
        }

        var basePathCandidateToModuleNames = new TreeMap<Path, TreeSet<String>>();
        int rootLen = rootPath.getNameCount();
        for(String moduleName : nonLibraryDotSeparatedModuleNamesUsedInReferences) {
            var splitModuleName = moduleName.split("[.]");
            int moduleLen = splitModuleName.length;
            // The short name is the last dotted component, e.g. "mod" for "pkg.mod".
            String shortModuleName = splitModuleName[moduleLen - 1];
            Set<Path> filesOrDirs = shortModuleNameToFilesOrDirectories.getOrDefault(shortModuleName, Set.of());
            l1: for(var candidate : filesOrDirs) {
                int candidateLen = candidate.getNameCount();
                // Index within the candidate where the dotted module name would begin. For module
                // "pkg.mod" and candidate "/r/src/pkg/mod.py" (4 names), this is 4 - 2 = 2. With
                // rootPath "/r" (1 name), 2 >= 1 passes.
                int candidateStartIdx = candidateLen - moduleLen;
                // A match that would start above the root path is rejected.
                if(candidateStartIdx < rootLen)
                    continue;
                // The last component already matched through the short-name lookup, so only the
                // leading components are compared. For the example above, name 2 must be "pkg".
                for(int i = 0; i < moduleLen - 1; ++i) {
                    if( ! splitModuleName[i].equals(candidate.getName(i + candidateStartIdx).toString()))
                        continue l1;
                }
                // If we came here, we got a match
                var basePath = candidate.getRoot().resolve(candidate.subpath(0, candidateLen - moduleLen));
                basePathCandidateToModuleNames.computeIfAbsent(basePath, x -> new TreeSet<>()).add(moduleName);
            }
        }

        var result = new ArrayList<Path>();
        while(true) {
            // Pick the candidate covering the most modules, preferring deeper paths on ties
            int maxCount = 0;
            Path bestCandidateOrNull = null;
            Set<String> bestCoveredModulesOrNull = null;
            for(var e : basePathCandidateToModuleNames.entrySet()) {
                TreeSet<String> coveredModulesOrNull = e.getValue();
                // Prefers the candidate covering the most modules. On equal coverage the path with
                // more name components wins. The first entry is always taken because no best
                // candidate exists yet.
                if(coveredModulesOrNull.size() > maxCount
                        || coveredModulesOrNull.size() == maxCount
                            && (null == bestCandidateOrNull || bestCandidateOrNull.getNameCount()
                                < e.getKey().getNameCount())
                    ) {
                    maxCount = coveredModulesOrNull.size();
                    bestCandidateOrNull = e.getKey();
                    bestCoveredModulesOrNull = coveredModulesOrNull;
                }
            }
            // No candidates remain. An empty result falls back to the root path, so at least one
            // base path is always returned.
            if(null == bestCandidateOrNull) {
                if(result.isEmpty()) {
                    // Fall back to the root path
                    result.add(rootPath);
                }
                return result;
            }
            result.add(bestCandidateOrNull);
            // Remove the best candidate and its ancestors up to the root path
            for(Path runner = bestCandidateOrNull;
                    null != runner && ! runner.equals(rootPath.getParent()); runner = runner.getParent()) {
                basePathCandidateToModuleNames.remove(runner);
            }
            // Remove the candidates beneath the best candidate and drop the modules it covers from the others.
            for(var e : new ArrayList<>(basePathCandidateToModuleNames.entrySet())) {
                // Candidates beneath the chosen base are dropped entirely.
                if(e.getKey().startsWith(bestCandidateOrNull))
                    basePathCandidateToModuleNames.remove(e.getKey());
                else
                    e.getValue().removeAll(bestCoveredModulesOrNull);
            }
        }
    }

    /**
     * Walks the files and directories beneath each base path and maps their dot separated module names, relative to
     * the base path, to their fqns.
     *
     * @param basePaths module base paths
     */
    private void computeMappingFromModuleCandidatesToFiles(List<Path> basePaths) {
        log.info("Computing mapping from module candidates to files");

        var lastOutputMillis = new Ptr<>(0L);
        var curNumPathComponent = new Ptr<>(0);
        int maxNumPathComponents = basePaths.size();
        for (Path possiblePythonPathComponent : basePaths) {
            curNumPathComponent.set(1 + curNumPathComponent.get());
            // The walk goes at most 10 levels below each base path.
            try(Stream<Path> fileStream = FileUtil.walk(possiblePythonPathComponent, 10)) {
                var fileOrDirCount = new Ptr<>(0);
                fileStream.forEach(walkedPath -> {
                    // Paths for which the predicate holds are skipped. The default predicate holds
                    // for no path, so nothing is skipped until another predicate is set.
                    if (fileExclusionPredicate.test(walkedPath))
                        return;
                    fileOrDirCount.set(1 + fileOrDirCount.get());

                    long nowMillis = System.currentTimeMillis();
                    // Progress is logged at most about once per second.
                    if (nowMillis - lastOutputMillis.get() > 1000L) {
                        log.info("Looking at path component {} of {}, file or dir {}: {}",
                                curNumPathComponent.get(), maxNumPathComponents, fileOrDirCount.get(),
                                possiblePythonPathComponent);
                        lastOutputMillis.set(nowMillis);
                    }


                    Path found;
                    // An __init__.py stands for its package directory, so the directory is mapped
                    // instead of the file.
                    if (walkedPath.getFileName().toString().equals("__init__.py"))
                        found = walkedPath.getParent();
                    else
                        found = walkedPath;

                    boolean isDir = Files.isDirectory(found);
                    boolean isPythonFile = !isDir && Files.isRegularFile(found)
                            && PythonAstCreator.hasPythonExtension(found);

                    if (isDir || isPythonFile) {
                        String fqnOfFound = PythonFqnUtil.mkFileFqnFromAbsFileName(found.toString());

                        Path relative = possiblePythonPathComponent.relativize(found);
                        String relativeString = relative.toString();
                        if (!isDir) {
                            // cut off python file extension
                            int lastDotPos = relativeString.lastIndexOf('.');
                            // A lastDotPos always exists here because only files with a Python
                            // extension reach this branch.
                            relativeString = relativeString.substring(0, lastDotPos);
                        }

                        relativeString = relativeString.replace('\\', '/');
                        // For example, "pkg/sub/mod.py" under the base path maps as "pkg.sub.mod".
                        String relativeStringWithDots = relativeString.replace('/', '.');

                        moduleFqns.add(fqnOfFound);

                        // One module name may map to several fqns when it exists beneath more than
                        // one base path.
                        sourceModuleNameToFqns.computeIfAbsent(relativeStringWithDots, x -> new HashSet<>()).add
                            (fqnOfFound);
                    }
                });
            } catch (IOException e) {
                log.warn("Problem iterating directory tree beneath {}", possiblePythonPathComponent, e);
            }
        }
    }

    /**
     * Not used for Python. Use {@link #resolveToFqns(String, String)} for a similar behavior.
     *
     * @param name                     {@inheritDoc}
     * @param containingTypeFqnOrNull  {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Set<String> resolveToTypeFqns(String name, String containingTypeFqnOrNull) {
        // Always returns null. Callers must use resolveToFqns instead.
        return null;
    }

    /**
     * Get all possible Python fqns that the reference name {@code refingName} in
     * {@code containingTypeFqn} may refer to. This search includes imported
     * modules and their members as well as builtins.
     *
     * @param refingName        The simple reference name.
     * @param containingTypeFqn The containing Python named entity's fully qualified name.
     * @return the set of possible different Python fqns that the reference name may refer to.
     */
    public Set<String> resolveToFqns(String refingName, String containingTypeFqn) {
        String definingScopeAndMemberOrNull = mkDefiningScopeAndMemberOrNull(refingName, containingTypeFqn);
        // A name not found in any enclosing scope is looked up among the builtins only.
        if(null == definingScopeAndMemberOrNull)
            return resolveFromBuiltins(refingName);
        var work = new ArrayList<String>(List.of(definingScopeAndMemberOrNull));
        // The seen set stops endless loops when modules import each other's names.
        var seen = new HashSet<String>(work);
        var result = new HashSet<String>();
        // Follow variables through imports, possibly into several modules, without recursion
        while(!work.isEmpty()) {
            var cur = work.remove(work.size() - 1);
            // Functions, classes and modules are final results. Only variables are followed
            // further through imports.
            if( ! FqnUtils.lastFqnComponentStartsWith(cur, "/va:")) {
                result.add(cur);  // cur is not a variable, so no need to add it to work list.
                continue;
            }
            // Resolve the variable via the imports of its scope
            Set<String> importedScopeAndMemberSet = resolveViaImport(cur);
            // A variable not bound by any import is itself the result.
            if(importedScopeAndMemberSet.isEmpty()) {
                result.add(cur);
            } else {
                // Add all imported items to work list if they haven't already been looked at.
                for(var oneImported : importedScopeAndMemberSet) {
                    if(seen.add(oneImported))
                        work.add(oneImported);
                }
            }
        }
        // Map module fqns to the corresponding project file fqns where known
        return result.stream().flatMap(candidate -> {
            // Library-style module fqns are replaced by the project files or packages registered
            // under the same dotted name. Otherwise the candidate is kept.
            if(FqnUtils.lastFqnComponentStartsWith(candidate, "/mo:")) {
                var dotSeparatedCandidate = mkDotSeparatedVariant(candidate);
                Set<String> mapped = sourceModuleNameToFqns.get(dotSeparatedCandidate);
                if(null != mapped)
                    return mapped.stream();
            }
            return Stream.of(candidate);
            }).collect(Collectors.toSet());
    }

    private static String mkDotSeparatedVariant(String fqn) {
        return FqnUtils.normalizeToProtocolFqn(fqn);
    }

    /**
     * Find builtins with short name {@code refingName}.
     *
     * @param refingName The simple name to be resolved
     * @return The set of same-named builtins
     */
    private Set<String> resolveFromBuiltins(String refingName) {
        var result = new TreeSet<String>();
        List<? extends IModuleInfo> moduleInfos = externalTypeInfo.mkModuleInfos("/mo:builtins");
        for(var moduleInfo : moduleInfos) {
            for(var prefixedMemberName : moduleInfo.getPrefixedMemberNames()) {
                // substring(4) strips the member's four-character prefix before comparing names.
                if(prefixedMemberName.substring(4).equals(refingName))
                    result.add("/mo:builtins" + prefixedMemberName);
            }
        }
        return result;
    }

    /**
     * Given the defining scope and variable member {@code definingScopeAndVarMember}, find (all)
     * fqns that the variable resolves to through the import statements of its scope.
     *
     * @param definingScopeAndVarMember The fqn of the defining scope followed by the prefixed variable name
     * @return The above described set. It may be that there are two or more candidates because Python has multiple ways
     * to access the same item, for instance via aliased or non-aliased imports.
     */
    private Set<String> resolveViaImport(String definingScopeAndVarMember) {
        var lastComponent = FqnUtils.mkLastComponentOrNull(definingScopeAndVarMember);
        if(null == lastComponent)
            return Set.of();

        // Drops the four-character "/va:" prefix.
        String varName = lastComponent.substring(4); // only var name without scope and '/va:' prefix
        // The scope is everything before the last component. For "/fi:a.py/fu:f/va:x" it is
        // "/fi:a.py/fu:f".
        String scopeFqn = definingScopeAndVarMember.substring(0,
                definingScopeAndVarMember.length() - lastComponent.length());

        // Collect all imports of this variable, e.g. 'from commons.abc import ABC_TEST_CASES'
        List<ImportInfo> importInfos = scopeFqnToImportInfos.getOrDefault(scopeFqn, List.of());
        var result = new HashSet<String>();
        var fallbackResult = new HashSet<String>();
        for(var importInfo : importInfos) {
            // Only imports that bind this exact local name (alias or plain name) are relevant.
            if(importInfo.localName().equals(varName)) {
                if( importInfo.parentModuleOfImportedItemFromSourceOrEmpty().isEmpty() ) {
                    // Example: 'import grouping' or 'from . import grouping'
                    Set<String> possiblyImportedModuleFqns = mkPossiblyImportedModuleFqns(
                            importInfo.importedThingSimpleName(), importInfo.relativeLevelOrZeroForAbsolute(),
                            scopeFqn);
                    result.addAll(possiblyImportedModuleFqns);
                } else {
                    // Example: 'from datetime import datetime'
                    Set<String> possiblyImportedParentModuleFqns = mkPossiblyImportedModuleFqns(
                            importInfo.parentModuleOfImportedItemFromSourceOrEmpty(),
                            importInfo.relativeLevelOrZeroForAbsolute(), scopeFqn);
                    for(var possiblyImportedParentModuleFqn : possiblyImportedParentModuleFqns) {
                        String importedThingSimpleName = importInfo.importedThingSimpleName();
                        // For 'from filedate import date', try resolving 'date' etc:
                        String oneResultElement = mkDefiningScopeAndMemberOrNull(importedThingSimpleName,
                                possiblyImportedParentModuleFqn);
                        if(null != oneResultElement)
                            result.add(oneResultElement);
                        else
                            fallbackResult.add(possiblyImportedParentModuleFqn + "/va:" + importedThingSimpleName);
                    }

                    // For 'from filedate import date', also try resolving 'filedate.date' etc. as a module:
                    var moduleCandidateFqn = importInfo.parentModuleOfImportedItemFromSourceOrEmpty() + "."
                            + importInfo.importedThingSimpleName();
                    var moduleResolutions = new HashSet<String>();
                    var backupModuleResolutions = new HashSet<String>();
                    fillInPossiblyImportedModuleFqns(moduleCandidateFqn,
                            importInfo.relativeLevelOrZeroForAbsolute(), scopeFqn, moduleResolutions,
                            backupModuleResolutions);
                    result.addAll(moduleResolutions);
                    // Backup module resolutions are used only when nothing at all has been found
                    // so far for this variable.
                    if (result.isEmpty())
                        result.addAll(backupModuleResolutions);
                }
            }
        }

        // Guessed variables are returned only when no import resolved to a known definition or
        // module.
        return ! result.isEmpty() ? result : fallbackResult;
    }

    /**
     * Make possibly imported module fqns, i.e. library module fqns or project module fqns, depending on what
     * directory structure is discovered.
     *
     * @param importedThingSimpleName          The imported thing's name, which may possibly refer to a module
     * @param relativeLevelOrZeroForAbsolute   The level of relativity of the import, or 0 for an absolute import
     * @param scopeFqn                        The fqn of the scope containing the import
     * @return The potential module fqns
     */
    private Set<String> mkPossiblyImportedModuleFqns(String importedThingSimpleName,
                                                                      int relativeLevelOrZeroForAbsolute, String scopeFqn) {
        var moduleResolutions = new HashSet<String>();
        var backupModuleResolutions = new HashSet<String>();
        fillInPossiblyImportedModuleFqns(importedThingSimpleName, relativeLevelOrZeroForAbsolute, scopeFqn,
                moduleResolutions, backupModuleResolutions);
        // Confirmed resolutions win. Backup guesses are returned only when there are none.
        return ! moduleResolutions.isEmpty() ? moduleResolutions : backupModuleResolutions;
    }

    private void fillInPossiblyImportedModuleFqns(String dotSeparatedModuleNameFromSource,
                                                  int relativeLevelOrZeroForAbsolute, String definingScopeFqn,
                                                  Set<String> moduleResolutionsAccu,
                                                  Set<String> backupModuleResolutionsAccu) {
        if (0 == relativeLevelOrZeroForAbsolute) {
            // Resolve absolute import, e.g. for 'from ntpath import abspath'
            String libraryModuleFqnCandidate = "/mo:" + dotSeparatedModuleNameFromSource.replace(".", "/mo:");
            if (externalTypeInfo.isPresent(libraryModuleFqnCandidate))
                moduleResolutionsAccu.add(libraryModuleFqnCandidate);

            fillInProjectModuleFqnCandidates(dotSeparatedModuleNameFromSource, moduleResolutionsAccu);

            // The library candidate is kept as a backup even when it is unknown, but only if
            // neither library nor project lookup found anything.
            if (moduleResolutionsAccu.isEmpty())
                backupModuleResolutionsAccu.add(libraryModuleFqnCandidate);

            // An absolute import never looks at the importing file's location.
            return; // Do not continue as this is a direct (absolute) import
        }
        // Resolve a relative import against the location of the importing file

        String fileModuleFqnStart = PythonFqnUtil.mkFileModuleFqnStartOrNull(definingScopeFqn);
        if (null == fileModuleFqnStart) {
            return;
        }
        String runner = fileModuleFqnStart;
        int correction = 0;
        // Package fqns carry no ".py" ending, because mkPrefixedShortNameOrNull strips
        // "/__init__.py".
        if (!fileModuleFqnStart.endsWith(".py")) {
            // For a package (from its __init__.py), the package directory itself is the base of a level 1 import
            correction = 1;
        }
        // Each level above one removes one trailing fqn component. For a module file, the first
        // removal drops the file itself and leaves its directory. A package fqn (from __init__.py)
        // is already a directory, so it needs one removal fewer.
        for (int i = 0; i < relativeLevelOrZeroForAbsolute - correction; ++i) {
            // Remove last component of fileModuleFqnStart or return if there's nothing to chop off
            int lastSlashPos = runner.lastIndexOf('/');
            // If the level reaches above the outermost component, nothing is resolved and the
            // accumulators stay unchanged.
            if (-1 == lastSlashPos) {
                return;
            }
            runner = runner.substring(0, lastSlashPos);
        }
        var path = runner;
        path += "/fi:" + dotSeparatedModuleNameFromSource.replace(".", "/fi:");
        // A package directory is registered without an extension and a module file with ".py", so
        // both forms are tried in that order.
        if (!moduleFqns.contains(path)) {
            String candidateWithPyExtension = path + ".py";
            if (moduleFqns.contains(candidateWithPyExtension)) {
                path = candidateWithPyExtension;
            } else
                path = null;
        }
        if (null != path) {
            moduleResolutionsAccu.add(path);
        }
    }

    /**
     * Find module fqns for the given module name <em>within the project scope of sources</em>.
     *
     * @param dotSeparatedModuleNameFromSource The module name candidate for which the corresponding module fqn is to be
     *                                         found
     * @param moduleFqnAccu                    Where the found fqn(s) will lie at the end of this method
     */
    private void fillInProjectModuleFqnCandidates(String dotSeparatedModuleNameFromSource,
                                                  Set<String> moduleFqnAccu) {
        moduleFqnAccu.addAll(sourceModuleNameToFqns.getOrDefault(dotSeparatedModuleNameFromSource, Set.of()));
    }

    /**
     * Make scopeAndMember string for the given {@code refingSimpleName} as seen from {@code containingFqn}. For
     * project fqns the scope and its enclosing scopes are searched; for library module fqns the module's members.
     *
     * @param refingSimpleName The referenced element's simple name.
     * @param containingFqn    The containing fqn, which, if applicable, also refers to the defining scope
     *                         for the element in question.
     *                         Example: {@code containingFqn} of {@code /fi:a/b/c.py/fu:f/ty:C/fu:m} and
     *                         {@code refingSimpleName} of 'field' return {@code /fi:a/b/c.py/fu:f/ty:C/fu:m/va:field}
     * @return              The complete string, i.e. the one consisting of defining scope and
     *                         member name, e.g. {@code /fi:a/b/c.py/fu:f/ty:C/fu:m/va:field}, or {@code null}.
     */
    private String mkDefiningScopeAndMemberOrNull(String refingSimpleName, String containingFqn) {
        // Project fqns start with "/fi:" and library fqns with "/mo:". Anything else resolves to
        // null.
        if(containingFqn.startsWith("/fi:")) {
            // Search the scope and its enclosing scopes outward
            String runner = containingFqn;
            do {
                Map<String, Set<PythonSymtabEntry>> scope = scopeFqnToPrefixedMemberNamesToSymtabEntryData.getOrDefault(runner, Map.of());
                for(var prefixedMemberName : scope.keySet()) {
                    // Every prefixed member name starts with a four-character prefix such as
                    // "/va:", "/fu:", "/ty:" or "/fi:", so substring(4) is the bare name.
                    if(prefixedMemberName.substring(4).equals(refingSimpleName))
                        return runner + prefixedMemberName;
                    else if( prefixedMemberName.startsWith("/fi:")
                            && prefixedMemberName.substring(4).equals(refingSimpleName + ".py")
                            && ! containingFqn.equals(runner + prefixedMemberName)
                    ) {
                        // Also match project files by name with '.py' extension
                        return runner + prefixedMemberName;
                    }
                }
                // Walks outward one scope at a time. The loop ends once the topmost file component
                // has been cut off and the runner becomes empty.
                runner = FqnUtils.cutOffLastComponent(runner);
            } while( ! runner.isEmpty());
        } else if(containingFqn.startsWith("/mo:")) {
            // Library module: look up its members in the external type info
            List<? extends IModuleInfo> moduleInfos = externalTypeInfo.mkModuleInfos(containingFqn);
            for(var moduleInfo : moduleInfos) {
                for(var prefixedMemberName : moduleInfo.getPrefixedMemberNames()) {
                    if(prefixedMemberName.substring(4).equals(refingSimpleName)) {
                        // Members whose class is ABCMeta, DirectiveFactoryMeta or ends in
                        // "Metaclass" are treated as types, so they get a "/ty:" component.
                        if(isFieldOfTypeABCMetaOrSimilar(prefixedMemberName, moduleInfo))
                            return containingFqn + "/ty:" + refingSimpleName;
                        return containingFqn + prefixedMemberName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get possible type fqns of the field of the object or type referred to by {@code governingObjectTypeFqn}
     * with name {@code fieldName}.
     *
     * @param governingObjectTypeFqn The containing scope fqn
     * @param fieldName     The field name
     * @return The set of corresponding field type fqns
     */
    @Override
    public Set<String> mkFieldTypeFqns(String governingObjectTypeFqn, String fieldName, boolean onlyStatic) {
        // TODO implement
        return Set.of();
    }

    /**
     * Get the given type fqn's direct supertypes, with the root class added for types having supertypes.
     * @param fqn The type whose supertype fqns are queried
     * @return the set of direct supertype fqns
     */
    @Override
    public Set<String> getDirectSuperFqns(String fqn) {
        var result = new TreeSet<String>();
        Collection<String> supertypeFqnsOrNull = supertypeMap.get(fqn);
        if(null != supertypeFqnsOrNull) {
            result.addAll(supertypeFqnsOrNull);
        } else {
            // External type info is consulted only for types without project supertypes.
            supertypeFqnsOrNull = externalTypeInfo.mkSupertypesOrNull(fqn);
            if (null != supertypeFqnsOrNull) {
                result.addAll(supertypeFqnsOrNull);
            }
        }
        // Every type that has supertypes also gets the root class. A type without supertypes stays
        // empty, and the root class never lists itself.
        if(!fqn.equals(ROOT_CLASS) && !result.isEmpty())
            result.add(ROOT_CLASS);
        return result;
    }

    /**
     * Get the set of project-specific direct sub type fqns of the given supertype fqn {@code fqn}.
     *
     * @param fqn The type whose subtype fqns are queried
     * @return the set of subtype fqns
     */
    @Override
    public Set<String> getDirectSubclassFqnsForProjectTypeFqn(String fqn) {
        // Only subtypes recorded from project class definitions in pass 2 are returned.
        return subtypeMap.getOrDefault(fqn, Set.of());
    }

    @Override
    public Set<String> getImplicitCastTargetFqns(String fqn) {
        return Set.of();
    }

    /**
     * Returns paths for the given fqn.
     *
     * @param typeFqn The fqn to get paths for
     * @return A set of paths
     */
    @Override
    public Set<Path> getPaths(String typeFqn) {
        // Positions are dropped. One path is returned per distinct file, sorted.
        Set<PathWithPosition> resultWithPositions = fqnToPathsWithPositions.getOrDefault(typeFqn, Set.of());
        var result = new TreeSet<Path>();
        for(var resultWithPosition : resultWithPositions)
            result.add(Path.of(resultWithPosition.path));
        return result;
    }

    /**
     * Returns the given fqn together with its direct and non-direct subtypes.
     *
     * @param fqn The type whose subtype fqns are to be queried
     * @return the set of the type itself and its subtype fqns
     */
    @Override
    public Set<String> getSelfAndAllSubtypeFqns(String fqn) {
        var work = new ArrayList<String>();
        work.add(fqn);
        var seen = new HashSet<String>();
        while( ! work.isEmpty() ) {
            var cur = work.remove(work.size() - 1);
            // The seen check stops cycles and repeated visits in the subtype graph. The start type
            // is always part of the result.
            if(seen.add(cur)) {
                work.addAll(getDirectSubclassFqnsForProjectTypeFqn(cur));
            }
        }
        return seen;
    }

    /**
     * Resolve the input given Name, Attribute or similar reference node to all of its underlying
     * project or library item fqns. Examples: {@code full_type_ref_to_project_module
     * .full_type_ref_to_project_module_three},
     * {@code full_type_ref_to_project_module.full_type_ref_to_project_module_two ... }.
     * @param astNodeOrNull The input node
     * @param parseData The required parse data
     * @return the computed set of target fqns, if resolved.
     */
    public Set<String> resolveReferenceAstNodeToFqns(PythonAstNode astNodeOrNull,
                                                     PythonParseDataForOneFile parseData) {
        if (null == astNodeOrNull)
            return Set.of();
        PythonAstNode astNode = astNodeOrNull;
        var memberNames = new LinkedList<String>();
        // Assumes that astNode is the last component
        PythonAstNode runner = astNode;
        // For "a.b.c", the loop ends on the Name "a", and memberNames becomes ["b", "c"] in source
        // order.
        while (Objects.equals("Attribute", runner.kind())) {
            PythonAstNode valueAstNode = runner.getChildForFieldNameOrNull("value");

            PythonAstNode memberAstNode = runner.getChildForFieldNameOrNull("attr");
            if (null == memberAstNode) {
                return Set.of();
            }
            memberNames.add(0, memberAstNode.mkTxt());
            runner = valueAstNode;
            if (null == runner) {
                return Set.of();
            }
        }
        if (!runner.isKind("Name") && !runner.isKind("str")) {
            return Set.of();
        }
        // The first name is resolved in the scope enclosing the whole reference expression.
        Set<String> resolutionOfName = resolveToFqns(runner.mkTxt(), mkFqn(astNode,
                parseData.getCharacterIndexToRowAndColumnConversion()));
        var result = new HashSet<String>(resolutionOfName);
        // Each member step extends every candidate from the previous step. Candidates that cannot
        // be extended are dropped.
        for (String memberName : memberNames) {
            var intermediateFqns = new HashSet<String>(result);
            result.clear();
            for (String intermediateFqn : intermediateFqns) {
                String prefixedMemberName = resolveToPrefixedMemberNameOrNull(intermediateFqn, memberName);
                if (null != prefixedMemberName) {
                    result.add(intermediateFqn + prefixedMemberName);
                    continue;
                }
                // Otherwise try the member as a submodule
                String submoduleCandidate = intermediateFqn + "/mo:" + memberName;
                // A submodule is accepted either as a known symbol table scope or through the
                // project module mapping.
                if (scopeFqnToPrefixedMemberNamesToSymtabEntryData.containsKey(submoduleCandidate)) {
                    result.add(submoduleCandidate);
                } else {
                    String dotSeparatedVariant = mkDotSeparatedVariant(submoduleCandidate);
                    Set<String> mappedCandidates = sourceModuleNameToFqns.get(dotSeparatedVariant);
                    if (null != mappedCandidates) {
                        result.addAll(mappedCandidates);
                    }
                }
            }
        }
        boolean sawInternal = false;
        boolean sawExternal = false;
        for(var candidate : result) {
            if(candidate.startsWith("/fi:"))
                sawInternal = true;
            else if(candidate.startsWith("/mo:"))
                sawExternal = true;
        }
        // When project and library candidates both survive, the project ones are preferred.
        if(sawInternal && sawExternal)
            // If both local source file '/fi:a/b/c.py/va:foo' and library level information like
            // '/mo:json/ty:JSONDecodeError' are present, then we remove the library level fqns
            result.removeIf(candidate -> candidate.startsWith("/mo:"));

        return result;
    }

    /**
     * Resolve {@code containerFqn} and {@code nonPrefixedMemberName} to the corresponding prefixed member name, with
     * qualified name prefix (like {@code /fi:}, {@code /va:}, {@code /ty:} or {@code /mo:}), or return null.
     *
     * @param containerFqn                       The container fqn
     * @param nonPrefixedMemberName              The non-prefixed member name
     * @return                                   The raw prefixed member name or {@code null} if it can't be resolved
     */
    private String resolveToPrefixedMemberNameOrNull(String containerFqn, String nonPrefixedMemberName) {
        // 1. Search symtab:
        Set<String> prefixedMemberNames = scopeFqnToPrefixedMemberNamesToSymtabEntryData.getOrDefault(containerFqn, Map.of()).keySet();
        for (var prefixedMemberName : prefixedMemberNames) {
            String prefixedMemberNameWoPfix = prefixedMemberName.substring(4);
            if (prefixedMemberNameWoPfix.equals(nonPrefixedMemberName)
                    || prefixedMemberName.startsWith("/fi:") && (prefixedMemberNameWoPfix.equals(nonPrefixedMemberName + ".py"))) {
                return prefixedMemberName;
            }
        }

        // 2. Search library type info
        Pair<String, String> moduleFqnAndSuffix = PythonFqnUtil.splitIntoModuleFqnAndSuffixOrNull(containerFqn);
        if(null != moduleFqnAndSuffix) {
            String moduleFqn = moduleFqnAndSuffix.first;
            String moduleContentName = moduleFqnAndSuffix.second;
            List<? extends IModuleInfo> moduleInfos = externalTypeInfo.mkModuleInfos(moduleFqn);
            for(var moduleInfo : moduleInfos) {
                // An empty suffix means the member belongs to the module itself. Otherwise the
                // suffix is followed down to the containers it denotes.
                var contentOrNull = moduleContentName.isEmpty() ? moduleInfo : determineContent(moduleInfo, moduleContentName);
                if(contentOrNull instanceof IContainerInfo containerInfo) {
                    for(var prefixedMemberName : containerInfo.getPrefixedMemberNames()) {
                        if(prefixedMemberName.substring(4).equals(nonPrefixedMemberName)) {
                            if(isFieldOfTypeABCMetaOrSimilar(prefixedMemberName, moduleInfo))
                                return "/ty:" + nonPrefixedMemberName;
                            return prefixedMemberName;
                        }
                    }
                }
            }

            // Submodules are tried only for members requested directly on a module, not on its
            // contents.
            if (moduleContentName.isEmpty()) {
                String innerModuleFqn = moduleFqn + "/mo:" + nonPrefixedMemberName;
                List<? extends IModuleInfo> innerModuleInfos = externalTypeInfo.mkModuleInfos(innerModuleFqn);
                if (!innerModuleInfos.isEmpty()) {
                    return "/mo:" + nonPrefixedMemberName;
                }
            }
        }
        return null;
    }

    private Set<IJsonPythonInfo> determineContent(IModuleInfo moduleInfo,
        String moduleContentWithPrefixedComponents) {
        int startOfCurrentSegment = 0;
        // Start with the module itself and descend one prefixed component at a time
        Set<Object> intermediateResult = new HashSet<>(Set.of(moduleInfo));
        while(startOfCurrentSegment < moduleContentWithPrefixedComponents.length()) {
            // Searching from two characters past the segment start skips the segment's own leading
            // '/', so the next '/' found starts the following prefixed component. For "/ty:A/fu:b"
            // the first segment is "/ty:A" (the search starts at index 2 and finds '/' at 5), and
            // the second is "/fu:b".
            int endOfCurrentSegment = moduleContentWithPrefixedComponents.indexOf('/', 1 + startOfCurrentSegment + 1);
            if(-1 == endOfCurrentSegment)
                endOfCurrentSegment = moduleContentWithPrefixedComponents.length();
            var currentSegment = moduleContentWithPrefixedComponents.substring(startOfCurrentSegment, endOfCurrentSegment);
            var copy = new ArrayList<>(intermediateResult);
            intermediateResult.clear();
            for(var runner : copy) {
                if(runner instanceof IContainerInfo containerInfo)
                    intermediateResult.addAll(containerInfo.getMemberInfosByPrefixedMemberName(currentSegment));
            }
            startOfCurrentSegment = endOfCurrentSegment;
        }
        var result = new HashSet<IJsonPythonInfo>();
        for(var elem : intermediateResult)
            if(elem instanceof IJsonPythonInfo pythonInfo)
                result.add(pythonInfo);
        return result;
    }

    private boolean isFieldOfTypeABCMetaOrSimilar(String prefixedMemberName, IModuleInfo moduleInfo) {
        Collection<?> memberInfos = moduleInfo.getMemberInfosByPrefixedMemberName(prefixedMemberName);
        for (var memberInfo : memberInfos) {
            // A member counts as type-like if any of its variable infos has such a class. A null
            // class is checked before endsWith.
            if(memberInfo instanceof JsonPythonVariableInfo varInfo && (Objects.equals(varInfo.python_class, "ABCMeta")
                    || Objects.equals(varInfo.python_class, "DirectiveFactoryMeta")
                    || (null != varInfo.python_class && varInfo.python_class.endsWith("Metaclass"))))
                return true;
        }
        return false;
    }

    /**
     * For framework-aware processing, process rules for identifying user entry points referenced by function or method fqn.
     * @param userEntryPointTaintSourcePatterns the patterns to process
     */
    public void processUserEntryPointTaintSourcePatterns(List<? extends IUserEntryPointTaintSourcePattern> userEntryPointTaintSourcePatterns) {
        for(var dc : dataCollectors)
            if(dc instanceof IUserEntryPointTaintSourcePatternsProcessor processor)
                processor.processUserEntryPointTaintSourcePatterns(userEntryPointTaintSourcePatterns);
    }

    public record PathWithPosition(String path, int position) { }

    record ScopeAndMember(String scopeFqn, String prefixedMember) { }
}
