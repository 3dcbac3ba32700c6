package io.mend.analysis.utils;

import ch.qos.logback.classic.Level;

import com.google.common.base.Strings;

import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.SimpleValueParsing;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@DoNotObfuscate
public class Configuration {

    public static final String ACTIVATE_DIAGNOSTIC = "MEND_ACTIVATE_DIAGNOSTIC";
    private static final String MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR = "MEND_SAST_CUSTOM_RULES_DIR";
    private static final String USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS = "MEND_USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS";
    private static final String LOG_LEVEL = "MEND_LOG_LEVEL";
    private static final String DELETE_TEMP_DIR = "MEND_DELETE_TEMP_DIRECTORY";
    private static final String ENFORCE_INCREMENTAL = "MEND_SAST_ENFORCE_INCREMENTAL";
    private static final String MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION = "MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION";
    private static final String MEND_SAST_MAX_TIME_FOR_SYMBOL_TABLE_BUILD = "MEND_SAST_MAX_TIME_FOR_SYMBOL_TABLE_BUILD";
    private static final String MEND_SAST_MAX_TIME_FOR_ENTRY_SEARCH = "MEND_SAST_MAX_TIME_FOR_ENTRY_SEARCH";
    private static final String MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH = "MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH";
    private static final String MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC = "MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC";
    private static final String DEAD_CODE_ANALYSIS = "DEAD_CODE_ANALYSIS";
    private static final String MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP = "MEND_SAST_CONFIG_SaveSarifResultsToTmp";
    private static final String MEND_SAST_CONFIG_SARIF_FILE = "MEND_SAST_CONFIG_SarifFile";
    private static final String MEND_SAST_CONFIG_ERROR_FILE = "MEND_SAST_CONFIG_ErrorFile";



    private final Object $lock = new Object[0];

    /**
     * This is the singleton instance
     */
    private static Configuration INSTANCE = null;

    private String cacheDir;
    private int cacheArFileNumOfHeapEntities = 1000;
    private long cacheArFileMaxHeapVolume = Long.MAX_VALUE;
    private int cacheStateNumOfHeapEntities = 10000;
    private long cacheStateMaxHeapVolume = Long.MAX_VALUE;
    private boolean cacheCloseOnLowDisk = false;
    private long cacheCloseOnLowDiskThresholdBytes = 15L * 1024 * 1024 * 1024; // 15 GB
    private long cacheCloseOnLowDiskThresholdPercent = 15; // 15%
    private String solverDebugDir = System.getProperty("java.io.tmpdir");
    private SolverDebugLevel solverDebugLevel = mkDefaultSolverDebugLevel();
    private Level logLevel = Level.INFO;

    public static final String SAST_TEMP_DIR_PREFIX = "sast_temp_";
    private String tempDir = null;
    private boolean deleteTempDir = true;

    private boolean allBatchesCache = true;
    // feature flags ((((
    private boolean pythonCurlyTemplatesEnabled = false;
    private boolean resolveValueOfStaticConstForCVCEnabled = false;
    private boolean normalizeTmpVarNamesInTraces = true;
    private boolean nonUserInputEntries = false;
    private boolean callbackAnalysis = false;
    private boolean useTraceFinderV2 = true;
    private boolean generateSarifFragmentPerSourceBasedOnPhysicalLocation = false;
    private boolean createEntryPointsForAllPublicMethods = false;
    private boolean publicMethodEntryPointArgumentsTainted = false;
    private boolean logEntryCandidates = false;
    private boolean logCallGraphsOnFileLevel = false;
    private boolean relevantTypeWidening = true;
    private boolean useGenericEntryFinderJs = false;
    private boolean correctedTaintSourceIdentification = false;
    private boolean incrementalEntryFinder = false;
    private boolean typeIncremental = false;
    private boolean collectCandidatesFF = false;
    private boolean collectCandidatesConfig = false;
    private boolean lowProbabilityFindings = false;
    private boolean jestNameMapper = false;
    private boolean tsConfigNameMapper = false;
    private boolean logJsNameMappers = false;

    public record FeatureFlagDescriptor(String name, boolean defaultValue, boolean canBeOverwrittenWithEnvVar, boolean changeRequiresFullScan, BiConsumer<Boolean, Configuration> setter) {
        public List<String> mkEnvVarNames() {
            final String originalCandidate = "MEND_SAST_FEATURE_" + name.replace(".", "_").toUpperCase();
            return List.of(
                    originalCandidate,
                    originalCandidate.replace("_3X_ENGINE_", "_GEN2_ENGINE_") // fallback name with the gen2 prefix
            );
        }
    }

    public static final List<FeatureFlagDescriptor> FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(List.of(
            new FeatureFlagDescriptor("gen2.engine.python.curlyTemplates", false, false, true,
                    (newValue, newInstance) -> newInstance.pythonCurlyTemplatesEnabled = newValue),
            new FeatureFlagDescriptor("3x.engine.resolveValueOfStaticConstForCVC", false, true, true,
                    (newValue, newInstance) -> newInstance.resolveValueOfStaticConstForCVCEnabled = newValue),
            new FeatureFlagDescriptor("3x.engine.normalizeTmpVarNamesInTraces", false, true, true,
                    (newValue, newInstance) -> newInstance.normalizeTmpVarNamesInTraces = newValue),
            new FeatureFlagDescriptor("3x.engine.useTraceFinderV2", false, true, true,
                    (newValue, newInstance) -> newInstance.useTraceFinderV2 = newValue),
            new FeatureFlagDescriptor("gen2.engine.generateSarifFragmentPerSourceBasedOnPhysicalLocation", false, true, true,
                    (newValue, newInstance) -> newInstance.generateSarifFragmentPerSourceBasedOnPhysicalLocation = newValue),
            new FeatureFlagDescriptor("3x.engine.javascript.nonUserInputEntries", true, true, true,
                    (newValue, newInstance) -> newInstance.nonUserInputEntries = newValue),
            new FeatureFlagDescriptor("3x.engine.callbackAnalysis", false, true, true,
                    (newValue, newInstance) -> newInstance.callbackAnalysis = newValue),
            new FeatureFlagDescriptor("gen2.engine.createEntryPointsForAllPublicMethods", false, true, true,
                    (newValue, newInstance) -> newInstance.createEntryPointsForAllPublicMethods = newValue),
            new FeatureFlagDescriptor("gen2.engine.publicMethodEntryPointsArgumentsTainted", false, true, true,
                    (newValue, newInstance) -> newInstance.publicMethodEntryPointArgumentsTainted = newValue),
            new FeatureFlagDescriptor("gen2.engine.logEntryCandidates", false, true, false,
                    (newValue, newInstance) -> newInstance.logEntryCandidates = newValue),
            new FeatureFlagDescriptor("gen2.engine.logCallGraphsOnFileLevel", false, true, false,
                    (newValue, newInstance) -> newInstance.logCallGraphsOnFileLevel = newValue),
            new FeatureFlagDescriptor("gen2.engine.relevantTypeWidening", false, false, true,
                    (newValue, newInstance) -> newInstance.relevantTypeWidening = newValue),
            new FeatureFlagDescriptor("gen2.engine.generic.entry.finder.js", false, true, true,
                    (newValue, newInstance) -> newInstance.useGenericEntryFinderJs = newValue),
            new FeatureFlagDescriptor("gen2.engine.correctedTaintSourceIdentification", false, true, true,
                    (newValue, newInstance) -> newInstance.correctedTaintSourceIdentification = newValue),
            new FeatureFlagDescriptor("gen2.engine.entry.finder.incremental.js", false, true, false,
                    (newValue, newInstance) -> newInstance.incrementalEntryFinder = newValue),
            new FeatureFlagDescriptor("gen2.engine.type.incremental", false, true, false,
                    (newValue, newInstance) -> newInstance.typeIncremental = newValue),
            new FeatureFlagDescriptor("gen2.engine.candidates.collection", false, true, false,
                    (newValue, newInstance) -> newInstance.collectCandidatesFF = newValue),
            new FeatureFlagDescriptor("gen2.engine.low.probability.findings", false, true, true,
                    (newValue, newInstance) -> newInstance.lowProbabilityFindings = newValue),
            new FeatureFlagDescriptor("gen2.engine.jest.name.mapper.js", false, true, false,
                    (newValue, newInstance) -> newInstance.jestNameMapper = newValue),
            new FeatureFlagDescriptor("gen2.engine.ts.config.name.mapper.js", false, true, true,
                    (newValue, newInstance) -> newInstance.tsConfigNameMapper = newValue),
            new FeatureFlagDescriptor("gen2.engine.log.js.name.mappers.js", false, true, false,
                    (newValue, newInstance) -> newInstance.logJsNameMappers = newValue),
            new FeatureFlagDescriptor("gen2.engine.cache.close.on.low.disk", false, true, false,
                    (newValue, newInstance) -> newInstance.cacheCloseOnLowDisk = newValue)
    ));

    public record RemovedFeatureFlagDescriptor(String name, boolean lastDefaultValue, boolean changeRequiresFullScan, String removedFromCodeInSprint) {}
    public static final List<RemovedFeatureFlagDescriptor> REMOVED_FEATURE_FLAG_DESCRIPTORS = new ArrayList<>(List.of(
            new RemovedFeatureFlagDescriptor("3x.engine.multithreading", true, false, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.retroactiveTainting", true, true, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.logExcludedAndAnalyzedFiles", true, false, "2024.9.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.java.jsp", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.csharp.webForms", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("3x.engine.csharp.razor", true, true, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.incremental.shortcut", true, false, "2024.11.2"),
            new RemovedFeatureFlagDescriptor("gen2.engine.candidates.declarations", false, false, "2025.3.1")
    ));
    // ))))

    // Diagnostic =============================================================================================================================================================================
    private boolean isDiagnosticScan = false;
    private boolean isDiagnosticToolActivated = false;
    private Path diagnosticScanPhaseQueryFile = null;
    public static final String SAST_DIAGNOSTIC_DIR_PREFIX = "sast_diagnostic";
    private String diagnosticDir = null;
    private boolean deleteDiagnosticDir = true;
    // Diagnostic =============================================================================================================================================================================

    // Incremental scan support =============================================================================================================================================================================
    private boolean fullScan = true;
    private long minTimeForIncrementalScanMs = 20000;
    private int minPercentForIncrementalScan = 50;
    private boolean disableFullScanOptimization = false;
    private String incrementalDir = null;
    // Incremental scan support =============================================================================================================================================================================

    // Limits and analysis settings; each can be overridden by an environment variable
    private long maxTimeForSymbolTableMilliSeconds = 1000L*60*60*10;
    private long maxTimeForEntrySearchInMilliSeconds = 1000L*60*60*10;
    private long maxTimeForJSTranspilerSec = 60L*60;
    private long maxFileSizeBytes = 1024*1024;
    private int maxLineSize = 1024;
    private boolean visitUnsupportedToken = true;
    private boolean deadCodeAnalysis = true;
    private boolean treatIdentifierCallbackAsTarget = false;
    private boolean remediationProcedure = true;   // if the remediation procedure should be activated
    private int minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod = 1;

    private boolean resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation = false;
    private boolean javaSkipNonConstructorInitCode = false; // i.e. skip code initializing only fields and blocks outside of constructors
    private boolean javaSkipEnumConstantConstructorCalls = true;
    private boolean enableLazy = true;
    private boolean useTaintTransformerDefaultSemantics = false;
    private int maxComponentDetailSegments = 3;
    private int numberOfThreads = 0;
    private boolean useProxy = true;

    private boolean enableSupportForJavaFrameworkNetty = false;
    private boolean enableSupportForFrameworkJuliet = true;
    private int filesLimit=-1;
    private boolean filterByExternalTypeInfoWhenStaticallyResolvingTypes = true;
    private boolean typeAnalysisSuppressLiterals = true;
    private int maxSubtypesToUseWhenAddingTypesFromDeclarations = 10;
    private boolean arTypeProxyCachesNamesOfAccessibleTypes = true;
    private int regexProgressBatchSize = 1000;
    private boolean computeJustOneTracePerSinkSourcesPair = false;
    private int traceFindingMaxPrefixLengthToCheckForEquivalence = 4;
    private String usePreconfiguredConfigFile = null;
    private boolean requireProjectDirIndicatorFile = false;
    private int maxNumOfEntriesPerBatch = 300;
    private boolean saveSarifResultsToTmp = false;
    private String sarifFile;
    private String errorFile;

    // [[
    public boolean preventSystemExitAfterAnalysis = false;
    private boolean activateThreadMonitoring = false;
    private String customRulesDir = null;
    private long loggerWatchdogWaitingTimeMillis = 10 * 60 * 1000;

    private String additionalEntryPoints = null;

    public static final String ADDITIONAL_ENTRY_POINTS__PUBLIC = "public";
    public static final String ADDITIONAL_ENTRY_POINTS__ALL = "all";
    public static final String ADDITIONAL_ENTRY_POINTS__SOURCES_AND_SINKS = "sources-and-sinks";

    private String debugLanguage = null;

    private boolean analyzeAllEntryPointsLocally = false;
    private boolean analyzeBackupEntryPointsLocally = true;
    private boolean logExcludedAndAnalyzedFiles = true;
    private String speedVsRecallScenario;
    private boolean includeLowProbabilityFindings;
    private boolean useTypeBasedIncremental = true;
    private boolean enforceIncremental;
    private boolean cppMainMethodArgumentsAreTainted;
    private int parseBatchSize = 1;
    private boolean gzipCppParseJsons = true;
    // C++ standard clang parses C++ files with (its -std flag); gnu++17 is clang 17's own default
    private String cppLanguageLevel = "gnu++17";
    // Read clang's output from an intermediate file instead of from the pipe
    private boolean cppDoFileBufferingRatherThanPipeBuffering = false;
    // Map that intermediate file into memory instead of reading it
    private boolean cppUseMemoryMappedForFileBuffering = false;
    private boolean findLanguageIndependentEntryPointsAsynchronously = true;
    private boolean logClangOutputOnInfoLevel = false;
    // ]]

    private Configuration() {
        setFieldsFromEnvironmentValues(true);

        // a configured SARIF file implies saving the SARIF results [[
        if(null != sarifFile) {
            saveSarifResultsToTmp = true;
        }
        // ]]

    }

    /**
     * Re-reads the configuration from the environment variables.
     */
    public void setFieldsFromEnvironmentValues() {
        setFieldsFromEnvironmentValues(false);
    }

    /**
     *
     * @param firstCall whether this is the initial call from the constructor; then the speed-vs-recall scenario
     *                  is not applied and every value taken from the environment is logged.
     */
    private void setFieldsFromEnvironmentValues(final boolean firstCall) {

        if(!firstCall) {
            // Heuristic scenario ((((
            final String speedVsRecallScenario = getSpeedVsRecallScenario();
            if(null != speedVsRecallScenario) {

                final SpeedVsRecallScenarioAdaptation speedVsRecallScenarioAdaptation = SpeedVsRecallScenarioAdaptation.mk(speedVsRecallScenario);

                speedVsRecallScenarioAdaptation.adaptConfiguration(Configuration.this);

            }

            // ))))

        }

        // Custom rules ((((
        final String customRulesDirFromEnvironment = System.getenv(MEND_SAST_CUSTOM_RULES_DIR__ENV_VAR);
        if (!Strings.isNullOrEmpty(customRulesDirFromEnvironment)) {
            customRulesDir = customRulesDirFromEnvironment;
        }
        log.info("Global var: {}={}", "customRulesDir", customRulesDir);
        // ))))

        // Use taint transformers default semantics ((((


        final String useTaintTransformerDefaultSemanticsFromEnvironment = System.getenv(USE_TAINT_TRANSFORMER_DEFAULT_SEMANTICS);
        if (!Strings.isNullOrEmpty(useTaintTransformerDefaultSemanticsFromEnvironment)) {
            useTaintTransformerDefaultSemantics = Boolean.valueOf(useTaintTransformerDefaultSemanticsFromEnvironment);
        }
        log.info("Global var: {}={}", "useTaintTransformerDefaultSemantics", useTaintTransformerDefaultSemantics);
        // ))))

        // Log level ((((
        final String logLevelFromEnvironment = System.getenv(LOG_LEVEL);
        if (!Strings.isNullOrEmpty(logLevelFromEnvironment)) {
            logLevel = Level.toLevel(logLevelFromEnvironment, Level.INFO);
        }
        log.info("Global var: {}={}", "logLevel", logLevel);
        // ))))

        // Delete temp directory ((((
        final String deleteTempDirFromEnvironment = System.getenv(DELETE_TEMP_DIR);

        if (Strings.isNullOrEmpty(deleteTempDirFromEnvironment) && Objects.equals("TRACE", System.getenv("DEFAULT_SOLVER_DEBUG_LEVEL"))) {
            deleteTempDir = false;
        } else if (!Strings.isNullOrEmpty(deleteTempDirFromEnvironment)) {
            deleteTempDir = Boolean.valueOf(deleteTempDirFromEnvironment);
        }
        log.info("Global var: {}={}", "deleteTempDir", deleteTempDir);
        // ))))

        // enforce incremental or enforce full scan ((((
        String incrementalFromEnvironment = System.getenv(ENFORCE_INCREMENTAL);
        if (!Strings.isNullOrEmpty(incrementalFromEnvironment)) {
            enforceIncremental = Boolean.valueOf(incrementalFromEnvironment);
        }
        log.info("Global var: {}={}", "enforceIncremental", enforceIncremental);

        String noIncrementalFromEnvironment = System.getenv(MEND_SAST_NO_INCREMENTAL_SCAN_OPTIMIZATION);
        if (!Strings.isNullOrEmpty(noIncrementalFromEnvironment)) {
            disableFullScanOptimization = Boolean.valueOf(noIncrementalFromEnvironment);
        }
        log.info("Global var: {}={}", "disableFullScanOptimization", disableFullScanOptimization);
        // ))))

        // Timeout env vars ((((
        int intValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_SYMBOL_TABLE_BUILD);
        if (intValue > 0) {
            maxTimeForSymbolTableMilliSeconds = intValue * 1000L;
        }
        log.info("Global var: {}={}", "maxTimeForSymbolTableMilliSeconds", maxTimeForSymbolTableMilliSeconds);

        intValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_ENTRY_SEARCH);
        if (intValue > 0) {
            maxTimeForEntrySearchInMilliSeconds = intValue * 1000L;
        }
        log.info("Global var: {}={}", "maxTimeForEntrySearchInMilliSeconds", maxTimeForEntrySearchInMilliSeconds);

        intValue = getIntValueForEnvVar(MEND_SAST_MAX_NUM_OF_ENTRIES_PER_BATCH);
        if (intValue > 0) {
            maxNumOfEntriesPerBatch = intValue;
        }
        log.info("Global var: {}={}", "maxNumOfEntriesPerBatch", maxNumOfEntriesPerBatch);

        intValue = getIntValueForEnvVar(MEND_SAST_MAX_TIME_FOR_JS_TRANSPILER_SEC);
        if (intValue > 0) {
            maxTimeForJSTranspilerSec = intValue;
        }
        log.info("Global var: {}={}", "maxTimeForJSTranspilerSec", maxTimeForJSTranspilerSec);
        // ))))

        // DEAD_CODE_ANALYSIS ((((
        final String deadCodeAnalysisFromEnvironment = System.getenv(DEAD_CODE_ANALYSIS);
        if (!Strings.isNullOrEmpty(deadCodeAnalysisFromEnvironment)) {
            deadCodeAnalysis = Boolean.valueOf(deadCodeAnalysisFromEnvironment);
        }
        log.info("Global var: {}={}", "deadCodeAnalysis", deadCodeAnalysis);

        // ))))

        // Sarif save parameters ((((
        final String saveSarifFromEnvironment = System.getenv(MEND_SAST_CONFIG_SAVE_SARIF_RESULTS_TO_TMP);
        if (!Strings.isNullOrEmpty(saveSarifFromEnvironment)) {
            saveSarifResultsToTmp = Boolean.valueOf(saveSarifFromEnvironment);
        }
        log.info("Global var: {}={}", "saveSarif", saveSarifResultsToTmp);

        final String sarifFileFromEnvironment = System.getenv(MEND_SAST_CONFIG_SARIF_FILE);
        if (!Strings.isNullOrEmpty(sarifFileFromEnvironment)) {
            sarifFile = sarifFileFromEnvironment;
        }
        log.info("Global var: {}={}", "sarifFilePath", sarifFile);

        final String errorFileFromEnvironment = System.getenv(MEND_SAST_CONFIG_ERROR_FILE);
        if (!Strings.isNullOrEmpty(errorFileFromEnvironment)) {
            errorFile = errorFileFromEnvironment;
        }
        log.info("Global var: {}={}", "errorFilePath", errorFile);
        // ))))

        for(final Field field : getClass().getDeclaredFields()) {
            if(0 != (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL))) {
                continue;
            }

            final String envVarName = HeuristicLimits.mkEnvVarNameForField(field.getName());

            final String valAsString = System.getenv(envVarName);
            if(null != valAsString) {

                final Object val = SimpleValueParsing.parseAsOrNull(valAsString, field.getType(), "env var " + envVarName);
                if(null != val) {
                    field.setAccessible(true);
                    try {
                        boolean valuesDiffer = !Objects.equals(val, field.get(Configuration.this));

                        field.set(Configuration.this, val);
                        if ( firstCall  || valuesDiffer){
                            log.info("Setting configuration '{}' from environment variable '{}': {}", field.getName(), envVarName, valAsString);
                        }

                    } catch (Exception ex) {
                        log.warn("Unable to set configuration '{}' from environment variable '{}' using value '{}'", field.getName(), envVarName, valAsString, ex);
                    }
                }
            }
        }

    }

    private static int getIntValueForEnvVar(final String envVarName) {
        final String envVar = System.getenv(envVarName);
        if (Strings.isNullOrEmpty(envVar)) {
            return -1;
        }
        try {
            return Integer.parseInt(envVar);
        } catch (NumberFormatException e) {
            log.error("Global var {} is not a number.", envVarName);
        }
        return -1;
    }

    /**
     * Get the single instance of the singleton.
     */
    public static synchronized Configuration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Configuration();
        }
        return INSTANCE;
    }

    public static synchronized void resetInstanceForTests() {
        INSTANCE = null;
    }

    /**
     * Set the default directory for caches.
     */
    public synchronized void setCacheDir(String cacheDirectory) {
        cacheDir = toCanonical(cacheDirectory);
    }

    /**
     * Set the directory for files generated by the equation solver.
     */
    public synchronized void setSolverDebugDir(String solverDebugDir) {
        this.solverDebugDir = toCanonical(solverDebugDir);
    }

    private synchronized SolverDebugLevel mkDefaultSolverDebugLevel() {
        final String resultAsString = mkDefaultSolverDebugLevelAsString();
        try {
            return SolverDebugLevel.valueOf(resultAsString);
        } catch (Exception ex) {
            log.warn("Unable to parse as {}: '{}', reverting to INFO", SolverDebugLevel.class.getName(), resultAsString);
        }
        return SolverDebugLevel.INFO;
    }

    public static String mkDefaultSolverDebugLevelAsString() {
        return System.getenv().getOrDefault("DEFAULT_SOLVER_DEBUG_LEVEL", "OFF");
    }

    public synchronized String getTempDir() {
        if(tempDir == null) {
            tempDir = createDirInTemp(null, SAST_TEMP_DIR_PREFIX);
        }

        // restore after deletion [[
        final File tempDirAsFile = Path.of(tempDir).toFile();
        if (!tempDirAsFile.exists()) {
            tempDirAsFile.mkdirs();
        }
        // ]]

        return tempDir;
    }

    public synchronized Path getTempDirAsPath() {
        return Path.of(getTempDir());
    }

    public boolean shouldCollectCandidates() {
        return collectCandidatesFF && collectCandidatesConfig;
    }

    //Diagnostic =========================================================================================================

    public synchronized void activateDiagnostic() {
        isDiagnosticToolActivated = true;
    }

    public synchronized void setDiagnosticScanPhaseQueryFile(final Path diagnosticQueryFile) {
        diagnosticScanPhaseQueryFile = toCanonical(diagnosticQueryFile);
    }

    public synchronized Path getDiagnosticScanPhaseQueryFile() {

        if (!isDiagnosticScan()) {
            return null;
        }

        return diagnosticScanPhaseQueryFile;
    }

    public synchronized void setDiagnosticDir(final String diagnosticDir) {
        this.diagnosticDir = toCanonical(diagnosticDir);
    }

    public synchronized String getDiagnosticDir() {

        if (!isDiagnosticScan() && !isDiagnosticToolActivated()) {
            return null;
        }

        if (diagnosticDir == null) {
            diagnosticDir = createDirInTemp(Path.of(getTempDir(), SAST_DIAGNOSTIC_DIR_PREFIX).toString(), SAST_DIAGNOSTIC_DIR_PREFIX);
        }


        return diagnosticDir;
    }

    public synchronized Path getDiagnosticDirAsPath() {
        return Path.of(getDiagnosticDir());
    }
    //Diagnostic =========================================================================================================

    // Incremental ......................................................................................................
    public synchronized String getIncrementalDir() {
        if (incrementalDir == null) {
            incrementalDir = createDirInTemp(getTempDir(), "sast_incremental_");
        }

        return incrementalDir;
    }

    public synchronized Path getIncrementalDirAsPath() {
        return Path.of(getIncrementalDir());
    }
    // Incremental ......................................................................................................

    public Path getSarifFileAsPathOrNull() {
        return null == sarifFile ? null : Path.of(sarifFile);
    }

    public Path getErrorFileAsPathOrNull() {
        return null == errorFile ? null : Path.of(errorFile);
    }

    public boolean isTypeBasedIncrementalEnabled() {
        return useTypeBasedIncremental && typeIncremental;
    }

    private synchronized String createDirInTemp(final String parentDir, final String defaultPrefix) {
        log.trace(">> createDirInTemp parentDir: {}, defaultPrefix: {}", parentDir, defaultPrefix);
        try {
            String result;
            if (parentDir == null) {
                result = Files.createTempDirectory(defaultPrefix).toString();
            } else {
                Files.createDirectories(Path.of(parentDir));
                result = Files.createTempDirectory(Path.of(parentDir), defaultPrefix).toString();
            }

            result = toCanonical(result);

            // make sure the directory exists [[
            final Path resultAsPath = Path.of(result);

            if (!resultAsPath.toFile().exists()) {
                Files.createDirectories(resultAsPath);
            }
            // ]]

            log.trace("<< createDirInTemp returns: {}", result);
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized String toCanonical(final String dirOfFile) {
        String result = dirOfFile;
        try {
            result = Path.of(dirOfFile).toFile().getCanonicalPath();
        } catch (IOException e) {
            // keep the path as given
        }
        return result;
    }

    private synchronized Path toCanonical(final Path dirOrFile) {
        Path result = dirOrFile;
        try {
            result = Path.of(dirOrFile.toFile().getCanonicalPath());
        } catch (IOException e) {
            // keep the path as given
        }
        return result;
    }

    // Generated getters and setters

    @Generated
    public String getCacheDir() {
        synchronized($lock) {
            return this.cacheDir;
        }
    }

    @Generated
    public int getCacheArFileNumOfHeapEntities() {
        synchronized($lock) {
            return this.cacheArFileNumOfHeapEntities;
        }
    }

    @Generated
    public void setCacheArFileNumOfHeapEntities(final int cacheArFileNumOfHeapEntities) {
        synchronized($lock) {
            this.cacheArFileNumOfHeapEntities = cacheArFileNumOfHeapEntities;
        }
    }

    @Generated
    public long getCacheArFileMaxHeapVolume() {
        synchronized($lock) {
            return this.cacheArFileMaxHeapVolume;
        }
    }

    @Generated
    public void setCacheArFileMaxHeapVolume(final long cacheArFileMaxHeapVolume) {
        synchronized($lock) {
            this.cacheArFileMaxHeapVolume = cacheArFileMaxHeapVolume;
        }
    }

    @Generated
    public int getCacheStateNumOfHeapEntities() {
        synchronized($lock) {
            return this.cacheStateNumOfHeapEntities;
        }
    }

    @Generated
    public void setCacheStateNumOfHeapEntities(final int cacheStateNumOfHeapEntities) {
        synchronized($lock) {
            this.cacheStateNumOfHeapEntities = cacheStateNumOfHeapEntities;
        }
    }

    @Generated
    public long getCacheStateMaxHeapVolume() {
        synchronized($lock) {
            return this.cacheStateMaxHeapVolume;
        }
    }

    @Generated
    public void setCacheStateMaxHeapVolume(final long cacheStateMaxHeapVolume) {
        synchronized($lock) {
            this.cacheStateMaxHeapVolume = cacheStateMaxHeapVolume;
        }
    }


    @Generated
    public boolean isCacheCloseOnLowDisk() {
        synchronized($lock) {
            return this.cacheCloseOnLowDisk;
        }
    }

    @Generated
    public void setCacheCloseOnLowDisk(final boolean cacheCloseOnLowDisk) {
        synchronized($lock) {
            this.cacheCloseOnLowDisk = cacheCloseOnLowDisk;
        }
    }

    @Generated
    public long getCacheCloseOnLowDiskThresholdBytes() {
        synchronized($lock) {
            return this.cacheCloseOnLowDiskThresholdBytes;
        }
    }

    @Generated
    public void setCacheCloseOnLowDiskThresholdBytes(final long cacheCloseOnLowDiskThresholdBytes) {
        synchronized($lock) {
            this.cacheCloseOnLowDiskThresholdBytes = cacheCloseOnLowDiskThresholdBytes;
        }
    }

    @Generated
    public long getCacheCloseOnLowDiskThresholdPercent() {
        synchronized($lock) {
            return this.cacheCloseOnLowDiskThresholdPercent;
        }
    }

    @Generated
    public void setCacheCloseOnLowDiskThresholdPercent(final long cacheCloseOnLowDiskThresholdPercent) {
        synchronized($lock) {
            this.cacheCloseOnLowDiskThresholdPercent = cacheCloseOnLowDiskThresholdPercent;
        }
    }

    @Generated
    public String getSolverDebugDir() {
        synchronized($lock) {
            return this.solverDebugDir;
        }
    }

    @Generated
    public SolverDebugLevel getSolverDebugLevel() {
        synchronized($lock) {
            return this.solverDebugLevel;
        }
    }

    @Generated
    public void setSolverDebugLevel(final SolverDebugLevel solverDebugLevel) {
        synchronized($lock) {
            this.solverDebugLevel = solverDebugLevel;
        }
    }

    @Generated
    public Level getLogLevel() {
        synchronized($lock) {
            return this.logLevel;
        }
    }

    @Generated
    public void setLogLevel(final Level logLevel) {
        synchronized($lock) {
            this.logLevel = logLevel;
        }
    }

    @Generated
    public void setTempDir(final String tempDir) {
        synchronized($lock) {
            this.tempDir = tempDir;
        }
    }

    @Generated
    public boolean isDeleteTempDir() {
        synchronized($lock) {
            return this.deleteTempDir;
        }
    }

    @Generated
    public void setDeleteTempDir(final boolean deleteTempDir) {
        synchronized($lock) {
            this.deleteTempDir = deleteTempDir;
        }
    }

    @Generated
    public boolean isAllBatchesCache() {
        synchronized($lock) {
            return this.allBatchesCache;
        }
    }

    @Generated
    public void setAllBatchesCache(final boolean allBatchesCache) {
        synchronized($lock) {
            this.allBatchesCache = allBatchesCache;
        }
    }

    @Generated
    public boolean isPythonCurlyTemplatesEnabled() {
        synchronized($lock) {
            return this.pythonCurlyTemplatesEnabled;
        }
    }

    @Generated
    public void setPythonCurlyTemplatesEnabled(final boolean pythonCurlyTemplatesEnabled) {
        synchronized($lock) {
            this.pythonCurlyTemplatesEnabled = pythonCurlyTemplatesEnabled;
        }
    }

    @Generated
    public boolean isResolveValueOfStaticConstForCVCEnabled() {
        synchronized($lock) {
            return this.resolveValueOfStaticConstForCVCEnabled;
        }
    }

    @Generated
    public void setResolveValueOfStaticConstForCVCEnabled(final boolean resolveValueOfStaticConstForCVCEnabled) {
        synchronized($lock) {
            this.resolveValueOfStaticConstForCVCEnabled = resolveValueOfStaticConstForCVCEnabled;
        }
    }

    @Generated
    public boolean isNormalizeTmpVarNamesInTraces() {
        synchronized($lock) {
            return this.normalizeTmpVarNamesInTraces;
        }
    }

    @Generated
    public void setNormalizeTmpVarNamesInTraces(final boolean normalizeTmpVarNamesInTraces) {
        synchronized($lock) {
            this.normalizeTmpVarNamesInTraces = normalizeTmpVarNamesInTraces;
        }
    }

    @Generated
    public boolean isNonUserInputEntries() {
        synchronized($lock) {
            return this.nonUserInputEntries;
        }
    }

    @Generated
    public void setNonUserInputEntries(final boolean nonUserInputEntries) {
        synchronized($lock) {
            this.nonUserInputEntries = nonUserInputEntries;
        }
    }

    @Generated
    public boolean isCallbackAnalysis() {
        synchronized($lock) {
            return this.callbackAnalysis;
        }
    }

    @Generated
    public void setCallbackAnalysis(final boolean callbackAnalysis) {
        synchronized($lock) {
            this.callbackAnalysis = callbackAnalysis;
        }
    }

    @Generated
    public boolean isUseTraceFinderV2() {
        synchronized($lock) {
            return this.useTraceFinderV2;
        }
    }

    @Generated
    public void setUseTraceFinderV2(final boolean useTraceFinderV2) {
        synchronized($lock) {
            this.useTraceFinderV2 = useTraceFinderV2;
        }
    }

    @Generated
    public boolean isGenerateSarifFragmentPerSourceBasedOnPhysicalLocation() {
        synchronized($lock) {
            return this.generateSarifFragmentPerSourceBasedOnPhysicalLocation;
        }
    }

    @Generated
    public void setGenerateSarifFragmentPerSourceBasedOnPhysicalLocation(final boolean generateSarifFragmentPerSourceBasedOnPhysicalLocation) {
        synchronized($lock) {
            this.generateSarifFragmentPerSourceBasedOnPhysicalLocation = generateSarifFragmentPerSourceBasedOnPhysicalLocation;
        }
    }

    @Generated
    public boolean isCreateEntryPointsForAllPublicMethods() {
        synchronized($lock) {
            return this.createEntryPointsForAllPublicMethods;
        }
    }

    @Generated
    public void setCreateEntryPointsForAllPublicMethods(final boolean createEntryPointsForAllPublicMethods) {
        synchronized($lock) {
            this.createEntryPointsForAllPublicMethods = createEntryPointsForAllPublicMethods;
        }
    }

    @Generated
    public boolean isPublicMethodEntryPointArgumentsTainted() {
        synchronized($lock) {
            return this.publicMethodEntryPointArgumentsTainted;
        }
    }

    @Generated
    public void setPublicMethodEntryPointArgumentsTainted(final boolean publicMethodEntryPointArgumentsTainted) {
        synchronized($lock) {
            this.publicMethodEntryPointArgumentsTainted = publicMethodEntryPointArgumentsTainted;
        }
    }

    @Generated
    public boolean isLogEntryCandidates() {
        synchronized($lock) {
            return this.logEntryCandidates;
        }
    }

    @Generated
    public void setLogEntryCandidates(final boolean logEntryCandidates) {
        synchronized($lock) {
            this.logEntryCandidates = logEntryCandidates;
        }
    }

    @Generated
    public boolean isLogCallGraphsOnFileLevel() {
        synchronized($lock) {
            return this.logCallGraphsOnFileLevel;
        }
    }

    @Generated
    public void setLogCallGraphsOnFileLevel(final boolean logCallGraphsOnFileLevel) {
        synchronized($lock) {
            this.logCallGraphsOnFileLevel = logCallGraphsOnFileLevel;
        }
    }

    @Generated
    public boolean isRelevantTypeWidening() {
        synchronized($lock) {
            return this.relevantTypeWidening;
        }
    }

    @Generated
    public void setRelevantTypeWidening(final boolean relevantTypeWidening) {
        synchronized($lock) {
            this.relevantTypeWidening = relevantTypeWidening;
        }
    }

    @Generated
    public boolean isUseGenericEntryFinderJs() {
        synchronized($lock) {
            return this.useGenericEntryFinderJs;
        }
    }

    @Generated
    public void setUseGenericEntryFinderJs(final boolean useGenericEntryFinderJs) {
        synchronized($lock) {
            this.useGenericEntryFinderJs = useGenericEntryFinderJs;
        }
    }

    @Generated
    public boolean isCorrectedTaintSourceIdentification() {
        synchronized($lock) {
            return this.correctedTaintSourceIdentification;
        }
    }

    @Generated
    public void setCorrectedTaintSourceIdentification(final boolean correctedTaintSourceIdentification) {
        synchronized($lock) {
            this.correctedTaintSourceIdentification = correctedTaintSourceIdentification;
        }
    }

    @Generated
    public boolean isIncrementalEntryFinder() {
        synchronized($lock) {
            return this.incrementalEntryFinder;
        }
    }

    @Generated
    public void setIncrementalEntryFinder(final boolean incrementalEntryFinder) {
        synchronized($lock) {
            this.incrementalEntryFinder = incrementalEntryFinder;
        }
    }

    @Generated
    public boolean isTypeIncremental() {
        synchronized($lock) {
            return this.typeIncremental;
        }
    }

    @Generated
    public void setTypeIncremental(final boolean typeIncremental) {
        synchronized($lock) {
            this.typeIncremental = typeIncremental;
        }
    }

    @Generated
    public boolean isCollectCandidatesFF() {
        synchronized($lock) {
            return this.collectCandidatesFF;
        }
    }

    @Generated
    public void setCollectCandidatesFF(final boolean collectCandidatesFF) {
        synchronized($lock) {
            this.collectCandidatesFF = collectCandidatesFF;
        }
    }

    @Generated
    public boolean isCollectCandidatesConfig() {
        synchronized($lock) {
            return this.collectCandidatesConfig;
        }
    }

    @Generated
    public void setCollectCandidatesConfig(final boolean collectCandidatesConfig) {
        synchronized($lock) {
            this.collectCandidatesConfig = collectCandidatesConfig;
        }
    }

    @Generated
    public boolean isLowProbabilityFindings() {
        synchronized($lock) {
            return this.lowProbabilityFindings;
        }
    }

    @Generated
    public void setLowProbabilityFindings(final boolean lowProbabilityFindings) {
        synchronized($lock) {
            this.lowProbabilityFindings = lowProbabilityFindings;
        }
    }

    @Generated
    public boolean isJestNameMapper() {
        synchronized($lock) {
            return this.jestNameMapper;
        }
    }

    @Generated
    public void setJestNameMapper(final boolean jestNameMapper) {
        synchronized($lock) {
            this.jestNameMapper = jestNameMapper;
        }
    }

    @Generated
    public boolean isTsConfigNameMapper() {
        synchronized($lock) {
            return this.tsConfigNameMapper;
        }
    }

    @Generated
    public void setTsConfigNameMapper(final boolean tsConfigNameMapper) {
        synchronized($lock) {
            this.tsConfigNameMapper = tsConfigNameMapper;
        }
    }

    @Generated
    public boolean isLogJsNameMappers() {
        synchronized($lock) {
            return this.logJsNameMappers;
        }
    }

    @Generated
    public void setLogJsNameMappers(final boolean logJsNameMappers) {
        synchronized($lock) {
            this.logJsNameMappers = logJsNameMappers;
        }
    }

    @Generated
    public void setDiagnosticScan(final boolean isDiagnosticScan) {
        synchronized($lock) {
            this.isDiagnosticScan = isDiagnosticScan;
        }
    }

    @Generated
    public boolean isDiagnosticScan() {
        synchronized($lock) {
            return this.isDiagnosticScan;
        }
    }

    @Generated
    public boolean isDiagnosticToolActivated() {
        synchronized($lock) {
            return this.isDiagnosticToolActivated;
        }
    }

    @Generated
    public boolean isDeleteDiagnosticDir() {
        synchronized($lock) {
            return this.deleteDiagnosticDir;
        }
    }

    @Generated
    public void setDeleteDiagnosticDir(final boolean deleteDiagnosticDir) {
        synchronized($lock) {
            this.deleteDiagnosticDir = deleteDiagnosticDir;
        }
    }

    @Generated
    public boolean isFullScan() {
        synchronized($lock) {
            return this.fullScan;
        }
    }

    @Generated
    public void setFullScan(final boolean fullScan) {
        synchronized($lock) {
            this.fullScan = fullScan;
        }
    }

    @Generated
    public long getMinTimeForIncrementalScanMs() {
        synchronized($lock) {
            return this.minTimeForIncrementalScanMs;
        }
    }

    @Generated
    public void setMinTimeForIncrementalScanMs(final long minTimeForIncrementalScanMs) {
        synchronized($lock) {
            this.minTimeForIncrementalScanMs = minTimeForIncrementalScanMs;
        }
    }

    @Generated
    public int getMinPercentForIncrementalScan() {
        synchronized($lock) {
            return this.minPercentForIncrementalScan;
        }
    }

    @Generated
    public void setMinPercentForIncrementalScan(final int minPercentForIncrementalScan) {
        synchronized($lock) {
            this.minPercentForIncrementalScan = minPercentForIncrementalScan;
        }
    }

    @Generated
    public boolean isDisableFullScanOptimization() {
        synchronized($lock) {
            return this.disableFullScanOptimization;
        }
    }

    @Generated
    public void setDisableFullScanOptimization(final boolean disableFullScanOptimization) {
        synchronized($lock) {
            this.disableFullScanOptimization = disableFullScanOptimization;
        }
    }

    @Generated
    public void setIncrementalDir(final String incrementalDir) {
        synchronized($lock) {
            this.incrementalDir = incrementalDir;
        }
    }

    @Generated
    public long getMaxTimeForSymbolTableMilliSeconds() {
        synchronized($lock) {
            return this.maxTimeForSymbolTableMilliSeconds;
        }
    }

    @Generated
    public void setMaxTimeForSymbolTableMilliSeconds(final long maxTimeForSymbolTableMilliSeconds) {
        synchronized($lock) {
            this.maxTimeForSymbolTableMilliSeconds = maxTimeForSymbolTableMilliSeconds;
        }
    }

    @Generated
    public long getMaxTimeForEntrySearchInMilliSeconds() {
        synchronized($lock) {
            return this.maxTimeForEntrySearchInMilliSeconds;
        }
    }

    @Generated
    public void setMaxTimeForEntrySearchInMilliSeconds(final long maxTimeForEntrySearchInMilliSeconds) {
        synchronized($lock) {
            this.maxTimeForEntrySearchInMilliSeconds = maxTimeForEntrySearchInMilliSeconds;
        }
    }

    @Generated
    public long getMaxTimeForJSTranspilerSec() {
        synchronized($lock) {
            return this.maxTimeForJSTranspilerSec;
        }
    }

    @Generated
    public void setMaxTimeForJSTranspilerSec(final long maxTimeForJSTranspilerSec) {
        synchronized($lock) {
            this.maxTimeForJSTranspilerSec = maxTimeForJSTranspilerSec;
        }
    }

    @Generated
    public long getMaxFileSizeBytes() {
        synchronized($lock) {
            return this.maxFileSizeBytes;
        }
    }

    @Generated
    public void setMaxFileSizeBytes(final long maxFileSizeBytes) {
        synchronized($lock) {
            this.maxFileSizeBytes = maxFileSizeBytes;
        }
    }

    @Generated
    public int getMaxLineSize() {
        synchronized($lock) {
            return this.maxLineSize;
        }
    }

    @Generated
    public void setMaxLineSize(final int maxLineSize) {
        synchronized($lock) {
            this.maxLineSize = maxLineSize;
        }
    }

    @Generated
    public boolean isVisitUnsupportedToken() {
        synchronized($lock) {
            return this.visitUnsupportedToken;
        }
    }

    @Generated
    public void setVisitUnsupportedToken(final boolean visitUnsupportedToken) {
        synchronized($lock) {
            this.visitUnsupportedToken = visitUnsupportedToken;
        }
    }

    @Generated
    public boolean isDeadCodeAnalysis() {
        synchronized($lock) {
            return this.deadCodeAnalysis;
        }
    }

    @Generated
    public void setDeadCodeAnalysis(final boolean deadCodeAnalysis) {
        synchronized($lock) {
            this.deadCodeAnalysis = deadCodeAnalysis;
        }
    }

    @Generated
    public boolean isTreatIdentifierCallbackAsTarget() {
        synchronized($lock) {
            return this.treatIdentifierCallbackAsTarget;
        }
    }

    @Generated
    public void setTreatIdentifierCallbackAsTarget(final boolean treatIdentifierCallbackAsTarget) {
        synchronized($lock) {
            this.treatIdentifierCallbackAsTarget = treatIdentifierCallbackAsTarget;
        }
    }

    @Generated
    public boolean isRemediationProcedure() {
        synchronized($lock) {
            return this.remediationProcedure;
        }
    }

    @Generated
    public void setRemediationProcedure(final boolean remediationProcedure) {
        synchronized($lock) {
            this.remediationProcedure = remediationProcedure;
        }
    }

    @Generated
    public int getMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod() {
        synchronized($lock) {
            return this.minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod;
        }
    }

    @Generated
    public void setMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod(final int minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod) {
        synchronized($lock) {
            this.minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod = minNumberOfVariablesForRelevancyInCountingSimulationsPerMethod;
        }
    }

    @Generated
    public boolean isResultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation() {
        synchronized($lock) {
            return this.resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation;
        }
    }

    @Generated
    public void setResultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation(final boolean resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation) {
        synchronized($lock) {
            this.resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation = resultIsFullyTaintedWhenAllInDataPortsAreFullyTaintedForUncalledInvocation;
        }
    }

    @Generated
    public boolean isJavaSkipNonConstructorInitCode() {
        synchronized($lock) {
            return this.javaSkipNonConstructorInitCode;
        }
    }

    @Generated
    public void setJavaSkipNonConstructorInitCode(final boolean javaSkipNonConstructorInitCode) {
        synchronized($lock) {
            this.javaSkipNonConstructorInitCode = javaSkipNonConstructorInitCode;
        }
    }

    @Generated
    public boolean isJavaSkipEnumConstantConstructorCalls() {
        synchronized($lock) {
            return this.javaSkipEnumConstantConstructorCalls;
        }
    }

    @Generated
    public void setJavaSkipEnumConstantConstructorCalls(final boolean javaSkipEnumConstantConstructorCalls) {
        synchronized($lock) {
            this.javaSkipEnumConstantConstructorCalls = javaSkipEnumConstantConstructorCalls;
        }
    }

    @Generated
    public boolean isEnableLazy() {
        synchronized($lock) {
            return this.enableLazy;
        }
    }

    @Generated
    public void setEnableLazy(final boolean enableLazy) {
        synchronized($lock) {
            this.enableLazy = enableLazy;
        }
    }

    @Generated
    public boolean isUseTaintTransformerDefaultSemantics() {
        synchronized($lock) {
            return this.useTaintTransformerDefaultSemantics;
        }
    }

    @Generated
    public void setUseTaintTransformerDefaultSemantics(final boolean useTaintTransformerDefaultSemantics) {
        synchronized($lock) {
            this.useTaintTransformerDefaultSemantics = useTaintTransformerDefaultSemantics;
        }
    }

    @Generated
    public int getMaxComponentDetailSegments() {
        synchronized($lock) {
            return this.maxComponentDetailSegments;
        }
    }

    @Generated
    public void setMaxComponentDetailSegments(final int maxComponentDetailSegments) {
        synchronized($lock) {
            this.maxComponentDetailSegments = maxComponentDetailSegments;
        }
    }

    @Generated
    public int getNumberOfThreads() {
        synchronized($lock) {
            return this.numberOfThreads;
        }
    }

    @Generated
    public void setNumberOfThreads(final int numberOfThreads) {
        synchronized($lock) {
            this.numberOfThreads = numberOfThreads;
        }
    }

    @Generated
    public boolean isUseProxy() {
        synchronized($lock) {
            return this.useProxy;
        }
    }

    @Generated
    public void setUseProxy(final boolean useProxy) {
        synchronized($lock) {
            this.useProxy = useProxy;
        }
    }

    @Generated
    public boolean isEnableSupportForJavaFrameworkNetty() {
        synchronized($lock) {
            return this.enableSupportForJavaFrameworkNetty;
        }
    }

    @Generated
    public void setEnableSupportForJavaFrameworkNetty(final boolean enableSupportForJavaFrameworkNetty) {
        synchronized($lock) {
            this.enableSupportForJavaFrameworkNetty = enableSupportForJavaFrameworkNetty;
        }
    }

    @Generated
    public boolean isEnableSupportForFrameworkJuliet() {
        synchronized($lock) {
            return this.enableSupportForFrameworkJuliet;
        }
    }

    @Generated
    public void setEnableSupportForFrameworkJuliet(final boolean enableSupportForFrameworkJuliet) {
        synchronized($lock) {
            this.enableSupportForFrameworkJuliet = enableSupportForFrameworkJuliet;
        }
    }

    @Generated
    public int getFilesLimit() {
        synchronized($lock) {
            return this.filesLimit;
        }
    }

    @Generated
    public void setFilesLimit(final int filesLimit) {
        synchronized($lock) {
            this.filesLimit = filesLimit;
        }
    }

    @Generated
    public boolean isFilterByExternalTypeInfoWhenStaticallyResolvingTypes() {
        synchronized($lock) {
            return this.filterByExternalTypeInfoWhenStaticallyResolvingTypes;
        }
    }

    @Generated
    public void setFilterByExternalTypeInfoWhenStaticallyResolvingTypes(final boolean filterByExternalTypeInfoWhenStaticallyResolvingTypes) {
        synchronized($lock) {
            this.filterByExternalTypeInfoWhenStaticallyResolvingTypes = filterByExternalTypeInfoWhenStaticallyResolvingTypes;
        }
    }

    @Generated
    public boolean isTypeAnalysisSuppressLiterals() {
        synchronized($lock) {
            return this.typeAnalysisSuppressLiterals;
        }
    }

    @Generated
    public void setTypeAnalysisSuppressLiterals(final boolean typeAnalysisSuppressLiterals) {
        synchronized($lock) {
            this.typeAnalysisSuppressLiterals = typeAnalysisSuppressLiterals;
        }
    }

    @Generated
    public int getMaxSubtypesToUseWhenAddingTypesFromDeclarations() {
        synchronized($lock) {
            return this.maxSubtypesToUseWhenAddingTypesFromDeclarations;
        }
    }

    @Generated
    public void setMaxSubtypesToUseWhenAddingTypesFromDeclarations(final int maxSubtypesToUseWhenAddingTypesFromDeclarations) {
        synchronized($lock) {
            this.maxSubtypesToUseWhenAddingTypesFromDeclarations = maxSubtypesToUseWhenAddingTypesFromDeclarations;
        }
    }

    @Generated
    public boolean isArTypeProxyCachesNamesOfAccessibleTypes() {
        synchronized($lock) {
            return this.arTypeProxyCachesNamesOfAccessibleTypes;
        }
    }

    @Generated
    public void setArTypeProxyCachesNamesOfAccessibleTypes(final boolean arTypeProxyCachesNamesOfAccessibleTypes) {
        synchronized($lock) {
            this.arTypeProxyCachesNamesOfAccessibleTypes = arTypeProxyCachesNamesOfAccessibleTypes;
        }
    }

    @Generated
    public int getRegexProgressBatchSize() {
        synchronized($lock) {
            return this.regexProgressBatchSize;
        }
    }

    @Generated
    public void setRegexProgressBatchSize(final int regexProgressBatchSize) {
        synchronized($lock) {
            this.regexProgressBatchSize = regexProgressBatchSize;
        }
    }

    @Generated
    public boolean isComputeJustOneTracePerSinkSourcesPair() {
        synchronized($lock) {
            return this.computeJustOneTracePerSinkSourcesPair;
        }
    }

    @Generated
    public void setComputeJustOneTracePerSinkSourcesPair(final boolean computeJustOneTracePerSinkSourcesPair) {
        synchronized($lock) {
            this.computeJustOneTracePerSinkSourcesPair = computeJustOneTracePerSinkSourcesPair;
        }
    }

    @Generated
    public int getTraceFindingMaxPrefixLengthToCheckForEquivalence() {
        synchronized($lock) {
            return this.traceFindingMaxPrefixLengthToCheckForEquivalence;
        }
    }

    @Generated
    public void setTraceFindingMaxPrefixLengthToCheckForEquivalence(final int traceFindingMaxPrefixLengthToCheckForEquivalence) {
        synchronized($lock) {
            this.traceFindingMaxPrefixLengthToCheckForEquivalence = traceFindingMaxPrefixLengthToCheckForEquivalence;
        }
    }

    @Generated
    public String getUsePreconfiguredConfigFile() {
        synchronized($lock) {
            return this.usePreconfiguredConfigFile;
        }
    }

    @Generated
    public boolean isRequireProjectDirIndicatorFile() {
        synchronized($lock) {
            return this.requireProjectDirIndicatorFile;
        }
    }

    @Generated
    public void setRequireProjectDirIndicatorFile(final boolean requireProjectDirIndicatorFile) {
        synchronized($lock) {
            this.requireProjectDirIndicatorFile = requireProjectDirIndicatorFile;
        }
    }

    @Generated
    public int getMaxNumOfEntriesPerBatch() {
        synchronized($lock) {
            return this.maxNumOfEntriesPerBatch;
        }
    }

    @Generated
    public void setMaxNumOfEntriesPerBatch(final int maxNumOfEntriesPerBatch) {
        synchronized($lock) {
            this.maxNumOfEntriesPerBatch = maxNumOfEntriesPerBatch;
        }
    }

    @Generated
    public boolean isSaveSarifResultsToTmp() {
        synchronized($lock) {
            return this.saveSarifResultsToTmp;
        }
    }

    @Generated
    public void setSaveSarifResultsToTmp(final boolean saveSarifResultsToTmp) {
        synchronized($lock) {
            this.saveSarifResultsToTmp = saveSarifResultsToTmp;
        }
    }

    @Generated
    public String getSarifFile() {
        synchronized($lock) {
            return this.sarifFile;
        }
    }

    @Generated
    public void setSarifFile(final String sarifFile) {
        synchronized($lock) {
            this.sarifFile = sarifFile;
        }
    }

    @Generated
    public String getErrorFile() {
        synchronized($lock) {
            return this.errorFile;
        }
    }

    @Generated
    public void setErrorFile(final String errorFile) {
        synchronized($lock) {
            this.errorFile = errorFile;
        }
    }

    @Generated
    public boolean isPreventSystemExitAfterAnalysis() {
        synchronized($lock) {
            return this.preventSystemExitAfterAnalysis;
        }
    }

    @Generated
    public void setPreventSystemExitAfterAnalysis(final boolean preventSystemExitAfterAnalysis) {
        synchronized($lock) {
            this.preventSystemExitAfterAnalysis = preventSystemExitAfterAnalysis;
        }
    }

    @Generated
    public boolean isActivateThreadMonitoring() {
        synchronized($lock) {
            return this.activateThreadMonitoring;
        }
    }

    @Generated
    public void setActivateThreadMonitoring(final boolean activateThreadMonitoring) {
        synchronized($lock) {
            this.activateThreadMonitoring = activateThreadMonitoring;
        }
    }

    @Generated
    public String getCustomRulesDir() {
        synchronized($lock) {
            return this.customRulesDir;
        }
    }

    @Generated
    public void setCustomRulesDir(final String customRulesDir) {
        synchronized($lock) {
            this.customRulesDir = customRulesDir;
        }
    }

    @Generated
    public long getLoggerWatchdogWaitingTimeMillis() {
        synchronized($lock) {
            return this.loggerWatchdogWaitingTimeMillis;
        }
    }

    @Generated
    public void setLoggerWatchdogWaitingTimeMillis(final long loggerWatchdogWaitingTimeMillis) {
        synchronized($lock) {
            this.loggerWatchdogWaitingTimeMillis = loggerWatchdogWaitingTimeMillis;
        }
    }

    @Generated
    public String getAdditionalEntryPoints() {
        synchronized($lock) {
            return this.additionalEntryPoints;
        }
    }

    @Generated
    public void setAdditionalEntryPoints(final String additionalEntryPoints) {
        synchronized($lock) {
            this.additionalEntryPoints = additionalEntryPoints;
        }
    }

    @Generated
    public String getDebugLanguage() {
        synchronized($lock) {
            return this.debugLanguage;
        }
    }

    @Generated
    public void setDebugLanguage(final String debugLanguage) {
        synchronized($lock) {
            this.debugLanguage = debugLanguage;
        }
    }

    @Generated
    public boolean isAnalyzeAllEntryPointsLocally() {
        synchronized($lock) {
            return this.analyzeAllEntryPointsLocally;
        }
    }

    @Generated
    public void setAnalyzeAllEntryPointsLocally(final boolean analyzeAllEntryPointsLocally) {
        synchronized($lock) {
            this.analyzeAllEntryPointsLocally = analyzeAllEntryPointsLocally;
        }
    }

    @Generated
    public boolean isAnalyzeBackupEntryPointsLocally() {
        synchronized($lock) {
            return this.analyzeBackupEntryPointsLocally;
        }
    }

    @Generated
    public void setAnalyzeBackupEntryPointsLocally(final boolean analyzeBackupEntryPointsLocally) {
        synchronized($lock) {
            this.analyzeBackupEntryPointsLocally = analyzeBackupEntryPointsLocally;
        }
    }

    @Generated
    public boolean isLogExcludedAndAnalyzedFiles() {
        synchronized($lock) {
            return this.logExcludedAndAnalyzedFiles;
        }
    }

    @Generated
    public void setLogExcludedAndAnalyzedFiles(final boolean logExcludedAndAnalyzedFiles) {
        synchronized($lock) {
            this.logExcludedAndAnalyzedFiles = logExcludedAndAnalyzedFiles;
        }
    }

    @Generated
    public String getSpeedVsRecallScenario() {
        synchronized($lock) {
            return this.speedVsRecallScenario;
        }
    }

    @Generated
    public void setSpeedVsRecallScenario(final String speedVsRecallScenario) {
        synchronized($lock) {
            this.speedVsRecallScenario = speedVsRecallScenario;
        }
    }

    @Generated
    public boolean isIncludeLowProbabilityFindings() {
        synchronized($lock) {
            return this.includeLowProbabilityFindings;
        }
    }

    @Generated
    public void setIncludeLowProbabilityFindings(final boolean includeLowProbabilityFindings) {
        synchronized($lock) {
            this.includeLowProbabilityFindings = includeLowProbabilityFindings;
        }
    }

    @Generated
    public boolean isUseTypeBasedIncremental() {
        synchronized($lock) {
            return this.useTypeBasedIncremental;
        }
    }

    @Generated
    public void setUseTypeBasedIncremental(final boolean useTypeBasedIncremental) {
        synchronized($lock) {
            this.useTypeBasedIncremental = useTypeBasedIncremental;
        }
    }

    @Generated
    public boolean isEnforceIncremental() {
        synchronized($lock) {
            return this.enforceIncremental;
        }
    }

    @Generated
    public void setEnforceIncremental(final boolean enforceIncremental) {
        synchronized($lock) {
            this.enforceIncremental = enforceIncremental;
        }
    }

    @Generated
    public boolean isCppMainMethodArgumentsAreTainted() {
        synchronized($lock) {
            return this.cppMainMethodArgumentsAreTainted;
        }
    }

    @Generated
    public void setCppMainMethodArgumentsAreTainted(final boolean cppMainMethodArgumentsAreTainted) {
        synchronized($lock) {
            this.cppMainMethodArgumentsAreTainted = cppMainMethodArgumentsAreTainted;
        }
    }

    @Generated
    public int getParseBatchSize() {
        synchronized($lock) {
            return this.parseBatchSize;
        }
    }

    @Generated
    public void setParseBatchSize(final int parseBatchSize) {
        synchronized($lock) {
            this.parseBatchSize = parseBatchSize;
        }
    }

    @Generated
    public boolean isGzipCppParseJsons() {
        synchronized($lock) {
            return this.gzipCppParseJsons;
        }
    }

    @Generated
    public void setGzipCppParseJsons(final boolean gzipCppParseJsons) {
        synchronized($lock) {
            this.gzipCppParseJsons = gzipCppParseJsons;
        }
    }

    @Generated
    public String getCppLanguageLevel() {
        synchronized($lock) {
            return this.cppLanguageLevel;
        }
    }

    @Generated
    public boolean isCppDoFileBufferingRatherThanPipeBuffering() {
        synchronized($lock) {
            return this.cppDoFileBufferingRatherThanPipeBuffering;
        }
    }

    @Generated
    public boolean isCppUseMemoryMappedForFileBuffering() {
        synchronized($lock) {
            return this.cppUseMemoryMappedForFileBuffering;
        }
    }

    @Generated
    public boolean isFindLanguageIndependentEntryPointsAsynchronously() {
        synchronized($lock) {
            return this.findLanguageIndependentEntryPointsAsynchronously;
        }
    }

    @Generated
    public void setFindLanguageIndependentEntryPointsAsynchronously(final boolean findLanguageIndependentEntryPointsAsynchronously) {
        synchronized($lock) {
            this.findLanguageIndependentEntryPointsAsynchronously = findLanguageIndependentEntryPointsAsynchronously;
        }
    }

    @Generated
    public boolean isLogClangOutputOnInfoLevel() {
        synchronized($lock) {
            return this.logClangOutputOnInfoLevel;
        }
    }

    @Generated
    public void setLogClangOutputOnInfoLevel(final boolean logClangOutputOnInfoLevel) {
        synchronized($lock) {
            this.logClangOutputOnInfoLevel = logClangOutputOnInfoLevel;
        }
    }
}
