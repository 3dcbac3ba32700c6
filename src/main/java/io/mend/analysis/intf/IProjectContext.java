/*
 * Declares the per-project context that analysis components query and update. It covers the
 * language and root path; the source, skipped, preprocessed and translated file sets; the include,
 * exclude and source patterns; the thread count, heuristic limits and caches. It also supplies
 * factories for parsers, type analysis compilers, batch services and match contexts. It holds
 * registries keyed by analysis nodes or types, such as import nodes to call targets and types to
 * entry point URLs. Nearly every member is abstract; the few defaults return fixed values or, in
 * getRelativeOriginalFile, combine getOriginalFile with getRootPath.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ConstantsTypeState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.CoreFilesGetter;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.reachability.ReachabilityData;
import io.mend.analysis.reachability.hashing.TypeHashBuilders;
import io.mend.analysis.types.compilers.ParametersBinder;
import io.mend.analysis.types.util.StaticTypeMappings;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.IFqnLanguageMatcher;
import io.mend.core.IParsedFileCache;
import io.mend.core.ISymbolTable;
import io.mend.core.Language;
import io.mend.core.dto.StatsDto;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.file.FileUtil;
import io.mend.core.util.Pair;
import io.mend.core.util.UrlData;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IProjectContext
{

    /**
     * Check whether the first layer of taint wrappers is only feeding y and z into x, it's quite possible, that
     * x is CSS/JS and therefore the single layer of taint wrappers produces HTML.
     * Example here : x = y + ':' + z
     */
    boolean quitePossiblyProducesHtml(Path path, int row, int col);

    int getNumberOfThreadsToBeUsed();

    StatsDto getStats();

    void setStats(StatsDto stats);

    /**
     * Returns, per type, a LinkedHashSet of strings, so iteration follows insertion order; the
     * result depends on the given method and the given set of source taint kinds.
     */
    Map<ArType, LinkedHashSet<String>> getInitiallyTaintedData(ArMethod paramsProvider, Set<String> sourcesTaintKinds);

    Language getLanguage();

    IParser mkNewParser();

    Path getRootPath();

    boolean addToSentSarifResultHash(String resultKey);

    ISymbolTable getSymbolTableOrNull();

    Set<String> resolveToTypeFqns(String potentialReference, ArType root);

    List<Pair<String, String>> getFrameworkSpecificKindRefIdWithRefingKindId(
            ArMethod method,
            Set<String> relevantFrameworkNamesForEntryPoints);

    CoreFilesGetter getCoreFilesGetter();

    /**
     * Takes the parser, a state cache manager over TypeAnalysisValue, a call depth, a size limit
     * for compiler type sets and a flag for querying a version hash.
     */
    ITypeAnalysisCompiler mkNewTypeAnalysisCompiler(IParser parser, StateCacheManager<TypeAnalysisValue> stateCacheManager, int callDepth, int limitForCompilerTypeSetSize, boolean queryForVersionHash);

    IBatchService mkBatchService();

    Path getOriginalFile(Path path);

    boolean isPreprocessedFile(String path);

    Path getPreprocessedFullPathByOriginalRelativePath(Path path);

    List<Path> getPreprocessedFilesToAnalyze();

    Set<Path> getSourceFiles();

    Set<Path> getRelativeNonSkippedSourceFiles();

    void setSourceFiles(Set<Path> sourceFiles);

    ConstantsTypeState getConstantsTypeState();

    void registerSkippedFile(Path fileToSkipDuringAnalysis);

    Set<Path> getSkippedFiles();

    IParsedFileCache getParsedFileCache();

    /**
     * A requested count of zero takes the fallback instead; a negative count means one thread per
     * available processor.
     */
    void setNumberOfThreadsToBeUsed(int numberOfThreadsToBeUsedOrZeroOrMinus1, int fallbackCode);

    /**
     * Takes the original file's path first and the preprocessed file's full path second.
     */
    void registerPreprocessedForOriginalFile(Path originalFromPreprocessedDir, Path preprocessedFullPath);

    HeuristicLimits getHeuristicLimits();

    IExternalTypeInfo getExternalTypeInfo();

    IFqnLanguageMatcher getLanguageFqnMatcher();

    Set<Integer> getEntryNodeIds();

    IInternalToDisplayNameConversion getInternalToDisplayNameConversion();

    String getGenericArrayTypeFqn();

    Set<String> getSourceFilePatterns();

    Set<String> getIncludePatterns();

    Set<String> getExcludePatterns();

    /**
     * Each add method takes a Collection of new files or patterns, while the matching getters
     * return Sets, so a returned set holds no duplicates.
     */
    void addSourceFilePatterns(Collection<String> newFilesOrPatterns);

    void addIncludePatterns(Collection<String> newFilesOrPatterns);

    void addExcludePatterns(Collection<String> newFilesOrPatterns);

    String translateNativeArrayFqnToProxyFqn(String typeFqn);

    /**
     * The multiplier times the type's statement count caps the evaluation steps.
     */
    void evaluateConstants(final ArType arType, final int constantEvaluationStepMultiplier);

    /**
     * Takes both the node and an ArTest, so the answer is tied to that test.
     */
    boolean isKnownToBeDeadCode(ArNode node, final ArTest test);

    IMatchContext mkMatchContext(
            ITypeAnalysisSolution typeAnalysisSolution,
            IMemoryAnalysisSolution memoryAnalysisSolution,
            IParser parser);

    ParametersBinder getParametersBinder();

    IDataPortApi getDataPortApi();

    void addSourceFileThatWasTranslatedToAr(Path p);

    Set<Path> getSourceFilesTranslatedToAr();

    ProjectStateCache getProjectStateCache();

    /**
     * getCallTargetForImport looks up targets by import node and expects an entry for each import
     * with a visible name, so registration here has to come before those lookups.
     */
    void addImportToType(final ArImport importNode, final ICallTarget type);

    /**
     * this should only be called for ArImport nodes where imports to types are expected
     * each ArImport node with a visible name expects an entry in this map
     * @return type
     */
    ICallTarget getCallTargetForImport(final ArImport importNode);

    boolean isDispatchedViaInstance(ArMethodInvocation invocation, final ArMethod arMethod);

    boolean isToBeTreatedLikeAPublicFunctionForEntryPointFinding(ArType arType);

    boolean isReachabilityEntryType(ArType arType);

    ReachabilityData getIncrementalReachabilityData();

    Path getPathForType(final ArType type);

    void addToFileIdsTouchedDuringAnalysis(ArFile arFile);

    int getCountOfFileIdsTouchedDuringAnalysis();

    void createAstsIfNeeded();

    TypeHashBuilders getTypeHashBuilders();

    /**
     * The default null means no static type mappings, so callers must check for null before use.
     */
    default StaticTypeMappings getStaticTypeMappingsOrNull() {
        return null;
    }

    /**
     * Hook for additional initialization; does nothing by default.
     */
    default void finishInitialization(){
    }

    /**
     * Converts through getOriginalFile first; a relative result is returned as is, and only an
     * absolute one is passed with getRootPath to FileUtil.relativizeIfPossible. For example, an
     * original file of src/app.js comes back unchanged without the root path being read.
     */
    default Path getRelativeOriginalFile(Path path) {
        final var origFile = getOriginalFile(path);
        if (!origFile.isAbsolute()) return origFile;
        return FileUtil.relativizeIfPossible(getRootPath(), origFile);
    }

    /**
     * The default enables the incremental entry finder; an implementation has to override this to
     * turn it off.
     */
    default boolean isIncrementalEntryFinderEnabled() {
        return true;
    }

    /**
     * The default returns an empty immutable set, so no framework names apply unless an
     * implementation overrides this.
     */
    default Set<String> mkRelevantFrameworkNamesForEntryPointLocation(final Path path, final int startRow, final int startCol) {
        return Set.of();
    }

    void registerEntryPointUrls(ArType type, UrlData urlData);

    UrlData getEntryPointUrls(ArType type);

    boolean isMainMethod(final ArMethod arMethod);

}
