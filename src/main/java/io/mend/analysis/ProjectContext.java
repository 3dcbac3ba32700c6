/*
 * Holds the shared per-project state for language-specific analysis contexts. It tracks source and
 * skipped files, file filter patterns, and two-way maps between preprocessed and original files.
 * It also caches import call targets, constant-evaluation results, touched file ids and
 * entry-point URLs, and gives default answers for language hooks that subclasses may override. The
 * constructor chooses the data port API and, when enabled, registers the type hash builders from
 * Configuration. Original-file lookups only return mapped results for paths first registered
 * through registerPreprocessedForOriginalFile; any other path comes back unchanged. Some
 * collections are concurrent maps or are guarded by synchronized blocks, while others have no
 * locking at all.
 */
package io.mend.analysis;

import io.mend.analysis.ar.CoreFilesGetter;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.constant.evaluation.ConstantEvaluation;
import io.mend.analysis.constant.evaluation.value.BooleanValue;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.dataports.multiproto.MultiProtocolDataPortApi;
import io.mend.analysis.dataports.v2.TraceFinderV2DataPortApi;
import io.mend.analysis.intf.IInternalToDisplayNameConversion;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.ReachabilityData;
import io.mend.analysis.reachability.hashing.ArBasedHashBuilder;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.analysis.reachability.hashing.TypeHashBuilders;
import io.mend.analysis.types.compilers.ParametersBinder;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.core.IParsedFileCache;
import io.mend.core.ISymbolTable;
import io.mend.core.Language;
import io.mend.core.dto.StatsDto;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.util.MapUtil;
import io.mend.core.util.Pair;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public abstract class ProjectContext implements IProjectContext {

    /**
     * May be null; the constructor stores it without a check.
     */
    private final ISymbolTable symbolTableOrNull;


    /**
     * Starts at one thread and is changed only by the two setNumberOfThreadsToBeUsed overloads.
     */
    private int numberOfThreadsToBeUsed = 1;

    private StatsDto stats;
    private Path rootPath;
    /**
     * getRelativeNonSkippedSourceFiles relativizes these against rootPath, and Path.relativize
     * throws if one path is absolute and the other relative, so entries must match the root's
     * form.
     */
    private Set<Path> sourceFiles = new HashSet<>();
    /**
     * Compared against root-relative paths in getRelativeNonSkippedSourceFiles, so only
     * root-relative entries filter anything out there.
     */
    private Set<Path> skippedFiles = new HashSet<>();

    private final IParsedFileCache parsedFileCache;

    /**
     * TreeMap keeps keys sorted, so getPreprocessedFilesToAnalyze lists files in path order; it
     * has no locking.
     */
    private final Map<Path, Path> preprocessedToOriginalFile = new TreeMap<>();
    private final Map<Path, Path> originalRelativeToPreprocessedFullPath = new TreeMap<>();
    /**
     * Written only through the synchronized addSourceFileThatWasTranslatedToAr.
     */
    private final Set<Path> sourceFilesTranslatedToAr = new HashSet<>();

    private final ProjectStateCache projectStateCache = new ProjectStateCache();
    private final Map<ArImport, ICallTarget> importToTargetCache = new ConcurrentHashMap<>();
    /**
     * Used as a concurrent set of SARIF result hashes; the Boolean value carries no meaning.
     */
    private final Map<String, Boolean> sentSarifResultSha1 = new ConcurrentHashMap<>();

    private final ReachabilityData incrementalReachabilityData = new ReachabilityData();
    private final HeuristicLimits heuristicLimits;

    private final IExternalTypeInfo externalTypeInfo;

    private Set<Integer> entryNodeIds = new HashSet<>();
    private final Set<String> sourceFilePatterns = new HashSet<>();
    private final Set<String> includePatterns = new HashSet<>();
    private final Set<String> excludePatterns = new HashSet<>();

    /**
     * Anonymous implementation that keeps every default method of the interface.
     */
    private final IInternalToDisplayNameConversion defaultInternalToDisplayNameConversion = new IInternalToDisplayNameConversion() {
    };

    /**
     * Plain HashMap; every access in this class happens while holding the lock on
     * constantEvaluationDoneForArTypeWithId.
     */
    private final Map<ArTest, BooleanValue> testNodeToBooleanValue = new HashMap<>();
    /**
     * Type ids whose constants were already evaluated; the set also serves as the lock for
     * testNodeToBooleanValue.
     */
    private final Set<Integer> constantEvaluationDoneForArTypeWithId = new HashSet<>();

    private final IDataPortApi dataPortApi;

    private final TypeHashBuilders typeHashBuilders = new TypeHashBuilders();

    /**
     * Guarded by synchronizing on the set itself.
     */
    private final Set<Integer> fileIdsTouchedDuringAnalysis = new HashSet<>();
    protected final ConstantsTypeState constantsTypeState = new ConstantsTypeState();

    /**
     * Plain HashMap with no locking.
     */
    private final Map<Integer, UrlData> entryPointArTypeIdToUrls = new HashMap<>();

    protected ProjectContext(Path rootPath, ISymbolTable symbolTableOrNull, IParsedFileCache parsedFileCache,
                             HeuristicLimits heuristicLimits, IExternalTypeInfo externalTypeInfo) {
        // A null root fails fast with NullPointerException; the path is made absolute so later
        // startsWith checks compare against an absolute root.
        this.rootPath = Objects.requireNonNull(rootPath).toAbsolutePath();
        this.symbolTableOrNull = symbolTableOrNull;
        this.parsedFileCache = parsedFileCache;
        this.heuristicLimits = heuristicLimits;
        this.externalTypeInfo = externalTypeInfo;
        // The choice is fixed for the lifetime of this context.
        dataPortApi = Configuration.getInstance().isUseTraceFinderV2()
            ? new TraceFinderV2DataPortApi()
            : new MultiProtocolDataPortApi();

        // The constructor registers these two builders only when type-based incremental analysis
        // is enabled.
        if (Configuration.getInstance().isTypeBasedIncrementalEnabled()) {
            typeHashBuilders.setHashBuilder(HashBuilderType.SIMILARITY, new ArBasedHashBuilder(true));
            typeHashBuilders.setHashBuilder(HashBuilderType.TRACE_IDENTITY, new ArBasedHashBuilder(false));
        }
    }

    @Override
    public void addImportToType( ArImport arImport, ICallTarget callTarget) {
        importToTargetCache.put(arImport, callTarget);
    }

    @Override
    public ICallTarget getCallTargetForImport( ArImport arImport) {
        return importToTargetCache.get(arImport);
    }

    @Override
    public ConstantsTypeState getConstantsTypeState() {
        return constantsTypeState;
    }

    /**
     * Unlike the constructor, this stores the path as given, without a null check or making it
     * absolute.
     */
    protected void setRootPath(Path rootPath) {
        this.rootPath = rootPath;
    }

    public void setNumberOfThreadsToBeUsed(int numberOfThreadsToBeUsed) {
        this.numberOfThreadsToBeUsed = numberOfThreadsToBeUsed;
    }

    @Override
    public void registerSkippedFile(Path path) {
        skippedFiles.add(path);
    }

    @Override
    public void addSourceFilePatterns( Collection<String> sourceFilePatterns) {
        // A null collection is ignored; duplicate patterns collapse in the set.
        if (null != sourceFilePatterns) {
            this.sourceFilePatterns.addAll(sourceFilePatterns);
        }
    }

    @Override
    public void addIncludePatterns( Collection<String> patternsOrNull) {
        if (null != patternsOrNull) {
            this.includePatterns.addAll(patternsOrNull);
        }
    }

    @Override
    public void addExcludePatterns( Collection<String> patternsOrNull) {
        if (null != patternsOrNull) {
            this.excludePatterns.addAll(patternsOrNull);
        }
    }

    @Override
    public boolean addToSentSarifResultHash( String sarifResultHash) {
        // put returns the previous value, so this is true only the first time a hash is added and
        // false for repeats; the check and insert happen as one atomic step on the concurrent map.
        return null == sentSarifResultSha1.put(sarifResultHash, Boolean.TRUE);
    }

    /**
     * Default hook; this and the next few methods return false or empty immutable collections
     * unless a subclass overrides them.
     */
    @Override
    public boolean quitePossiblyProducesHtml( Path file, int row, int col) {
        return false;
    }

    @Override
    public Map<ArType, LinkedHashSet<String>> getInitiallyTaintedData( ArMethod arMethod, Set<String> detectedFrameworks) {
        return Map.of();
    }

    @Override
    public List<Pair<String, String>> getFrameworkSpecificKindRefIdWithRefingKindId( ArMethod startMethod,
                                                                                         Set<String> detectedFrameworks) {
        return List.of();
    }

    @Override
    public Set<String> resolveToTypeFqns(String partialFqn, ArType contextStatement) {
        return Set.of();
    }

    @Override
    public IDataPortApi getDataPortApi() {
        return dataPortApi;
    }

    @Override
    public void registerPreprocessedForOriginalFile(Path preprocessed, Path originalPath) {
        // Only a real rewrite is logged, but the mapping is stored either way, so an unchanged
        // file maps to itself and is still listed for analysis.
        if (!preprocessed.equals(originalPath)) {
            log.info("Original file {} was preprocessed to {}", originalPath, preprocessed);
        }
        preprocessedToOriginalFile.put(preprocessed, originalPath);
        // Second index for reverse lookup by original path in
        // getPreprocessedFullPathByOriginalRelativePath.
        originalRelativeToPreprocessedFullPath.put(
                FileUtil.relativizeIfPossible(getRootPath(), originalPath), preprocessed);
    }

    @Override
    public List<Path> getPreprocessedFilesToAnalyze() {
        // Returns an unmodifiable snapshot of the keys in sorted path order.
        return preprocessedToOriginalFile.keySet().stream().toList();
    }

    @Override
    public Set<Path> getRelativeNonSkippedSourceFiles() {
        // Example: with root /p, the source /p/src/A.java becomes src/A.java and is dropped if
        // skippedFiles contains src/A.java.
        return sourceFiles
                .stream()
                .map(path -> rootPath.relativize(path))
                .filter(path -> ! skippedFiles.contains(path))
                .collect(Collectors.toSet());
    }

    @Override
    public synchronized void addSourceFileThatWasTranslatedToAr( Path fileToTranslate) {
        sourceFilesTranslatedToAr.add(fileToTranslate);
    }

    @Override
    public Path getOriginalFile(Path preprocessedPath) {
        Path originalPath = preprocessedToOriginalFile.get(preprocessedPath);
        // Unregistered paths are treated as their own original.
        return originalPath != null ? originalPath : preprocessedPath;
    }

    @Override
    public boolean isPreprocessedFile(String fullPath) {
        // A null path counts as preprocessed.
        if (fullPath == null)
            return true;

        Path path = Path.of(fullPath);
        Path originalPath = preprocessedToOriginalFile.get(path);

        return originalPath == null || !originalPath.equals(path);
    }

    @Override
    public Path getPreprocessedFullPathByOriginalRelativePath( Path originalRelativePath) {
        Path preprocessedFullPath = originalRelativeToPreprocessedFullPath.get(originalRelativePath);
        if (preprocessedFullPath != null) {
            return preprocessedFullPath;
        }

        // When no mapping exists, the relative path passed in is returned unchanged, not a full
        // path.
        return originalRelativePath;
    }

    @Override
    public CoreFilesGetter getCoreFilesGetter() {
        // The default getter is a method reference to List.of, so it yields an immutable list.
        return List::of;
    }

    @Override
    public void setNumberOfThreadsToBeUsed(int numberOfThreadsToBeUsedOrZeroOrMinus1, int fallbackCode) {
        // A zero request falls back to fallbackCode; a result of zero leaves the count unchanged;
        // a negative value means all cores. Example on 8 cores: (0, -1) gives 8, (0, 0) keeps the
        // current value, and (12, x) gives 12 with a warning, since there is no upper cap.
        int val = numberOfThreadsToBeUsedOrZeroOrMinus1;
        if (0 == val) {
            val = fallbackCode;
        }
        if (0 != val) {
            int numCores = Runtime.getRuntime().availableProcessors();
            if (val < 0) {
                val = numCores;
            }
            numberOfThreadsToBeUsed = val;
            log.info("Effective number of processors to be used for executing batches in parallel: {}", numberOfThreadsToBeUsed);
            if (numberOfThreadsToBeUsed > numCores) {
                log.warn("Note that number of processors ({}) is larger than the number of available processors ({})", numberOfThreadsToBeUsed, numCores);
            }
        }
    }

    @Override
    public IInternalToDisplayNameConversion getInternalToDisplayNameConversion() {
        return defaultInternalToDisplayNameConversion;
    }

    @Override
    public String getGenericArrayTypeFqn() {
        return "io.mend.sast.ArrayProxy";
    }

    /**
     * Converts a native array fqn such as {@code A[][]} into the nested array proxy form,
     * e.g. {@code io.mend.sast.ArrayProxy<io.mend.sast.ArrayProxy<A>>}; other fqns are returned unchanged.
     */
    @Override
    public String translateNativeArrayFqnToProxyFqn( String nativeArrayTypeFqn) {
        // Each recursion strips one trailing [] and adds one proxy wrapper.
        return nativeArrayTypeFqn.endsWith("[]")
                ? "io.mend.sast.ArrayProxy<" + translateNativeArrayFqnToProxyFqn(nativeArrayTypeFqn.substring(0, nativeArrayTypeFqn.length() - 2)) + ">"
                : nativeArrayTypeFqn;
    }

    @Override
    public void evaluateConstants( ArType arType, int multiplier) {
        // With dead code analysis off, nothing is recorded, so isKnownToBeDeadCode always answers
        // false.
        if ( ! Configuration.getInstance().isDeadCodeAnalysis() ) {
            return;
        }
        synchronized(constantEvaluationDoneForArTypeWithId) {
            // add returns true only once per type id, so each type is evaluated at most once; the
            // whole build runs under the lock, so concurrent builds run one after another.
            boolean addedForFirstTime = constantEvaluationDoneForArTypeWithId.add(arType.getId());
            if (addedForFirstTime) {
                final ConstantEvaluation constantEvaluation = new ConstantEvaluation();
                constantEvaluation.build(arType, multiplier);
                testNodeToBooleanValue.putAll(constantEvaluation.getTestValues());
            }
        }
    }

    @Override
    public boolean isKnownToBeDeadCode( ArNode successorNode, ArTest test) {
        synchronized (constantEvaluationDoneForArTypeWithId) {
            BooleanValue testValue = testNodeToBooleanValue.get(test);
            // A successor is dead when it is the branch not taken: a test known to be true makes
            // its on-false node dead, and the reverse. Tests with no known value give false.
            return null != testValue && successorNode.equals(testValue.getBool() ? test.getOnFalseNode() : test.getOnTrueNode());
        }
    }

    @Override
    public ParametersBinder getParametersBinder() {
        // The default binder treats the language's this keyword as an implicit instance parameter,
        // so it cannot work without one.
        String thisKeywordOrNull = getLanguage().getThisKeywordOrNull();
        if (null == thisKeywordOrNull) {
            throw new RuntimeException("Subclass '" + getClass().getName() + "' of class " + ProjectContext.class.getSimpleName() + " has null 'this' keyword, but does not override the default getParametersBinder()");
        }
        return new ParametersBinder(new ParametersBinder.ImplicitInstanceParameterHandlingStrategy(thisKeywordOrNull));
    }

    @Override
    public boolean isDispatchedViaInstance(ArMethodInvocation methodInvocation,  ArMethod targetMethod ) {
        // Static targets, constructor invocations, and targets named with the _ws_tmp_lambda_: or
        // _ws_anon_method_: prefixes are not dispatched via an instance.
        return !targetMethod.isStatic() && !methodInvocation.isConstructorInvocation() && !targetMethod.getName().startsWith("_ws_tmp_lambda_:") && !targetMethod.getName().startsWith("_ws_anon_method_:");
    }

    /**
     * Patterns are compiled once, when this is called, so patterns added later are not seen by the
     * returned predicate. Invalid regexes are logged and do not throw. The predicate is true for
     * paths that should be excluded, the negation of what the patterns allow.
     */
    public Predicate<Path> mkFileExclusionPredicate(Path rootPath) {
        BiConsumer<PatternSyntaxException, String> syntaxExceptionConsumer = (ex, s) -> log.warn("Unable to compile regex '{}'", s, ex);
        final Set<Pattern> compiledSourceFilesPatterns = FileUtil.mkCompiledFilePatterns(getSourceFilePatterns(), false, syntaxExceptionConsumer);
        final Set<Pattern> compiledExclusionPatterns = FileUtil.mkCompiledFilePatterns(getExcludePatterns(), true, syntaxExceptionConsumer);
        final Set<Pattern> compiledInclusionPatterns = FileUtil.mkCompiledFilePatterns(getIncludePatterns(), true, syntaxExceptionConsumer);
        return path -> !FileUtil.currentPathIsAllowedByPatterns(path, rootPath, compiledSourceFilesPatterns, compiledExclusionPatterns, compiledInclusionPatterns);
    }

    @Override
    public TypeHashBuilders getTypeHashBuilders() {
        return typeHashBuilders;
    }

    @Override
    public abstract Language getLanguage();

    @Override
    public void addToFileIdsTouchedDuringAnalysis( ArFile fileOrNull) {
        // Calls without a file or a root path are silently ignored.
        if (null == fileOrNull || null == getRootPath()) {
            return;
        }
        String filepath = fileOrNull.getFilepath();
        if  (null == filepath || filepath.isEmpty()) {
            return;
        }
        // The path is mapped back to its original before the root check, so a preprocessed copy
        // outside the root still counts when its original lies inside.
        final Path origPathOrNotExisting = getOriginalFile(Path.of(filepath));
        if (!origPathOrNotExisting.startsWith(getRootPath())) {
            return;
        }
        // Only ids are stored, so touching a file repeatedly counts once.
        synchronized (fileIdsTouchedDuringAnalysis) {
            fileIdsTouchedDuringAnalysis.add(fileOrNull.getId());
        }
    }

    @Override
    public Path getPathForType( ArType arType) {
        final ArFile fileOrNull = arType.getArFileOrNull();
        if (null != fileOrNull) {
            final Path origPathOrNotExisting = getOriginalFile(Path.of(fileOrNull.getFilepath()));
            // Relative paths and absolute paths under the root are returned relative; absolute
            // paths outside the root, and types without a file, give null.
            return !origPathOrNotExisting.isAbsolute() || origPathOrNotExisting.startsWith(getRootPath())
                    ? getRelativeOriginalFile(origPathOrNotExisting)
                    : null;
        }
        return null;
    }

    @Override
    public int getCountOfFileIdsTouchedDuringAnalysis() {
        synchronized(fileIdsTouchedDuringAnalysis) {
            return fileIdsTouchedDuringAnalysis.size();
        }
    }

    @Override
    public void createAstsIfNeeded() {
    }

    @Override
    public boolean isMainMethod( ArMethod method) {
        return false;
    }

    @Override
    public void registerEntryPointUrls( ArType entryPointArType, UrlData urls) {
        // Empty URL data is skipped, so no empty per-type entry is created; otherwise the new
        // entries are merged into the type's existing UrlData.
        if (!urls.isEmpty()) {
            MapUtil.addEntries(entryPointArTypeIdToUrls.computeIfAbsent(entryPointArType.getId(), x -> new UrlData()), urls);
        }
    }

    @Override
    public UrlData getEntryPointUrls( ArType entryPointArType) {
        // An unknown type gets a fresh empty UrlData that is not stored, so changes to it are
        // lost.
        return entryPointArTypeIdToUrls.getOrDefault(entryPointArType.getId(), new UrlData());
    }


}
