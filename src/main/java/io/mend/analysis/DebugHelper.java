/*
 * Gathers development-time diagnostics controlled by environment variables that are read once
 * during class initialization. It provides a determinism-check logger that normalizes run-specific
 * paths, an appender for protocol result JSON, a filter choosing statements for detailed
 * type-matching logs, and per-thread CPU timing of named phases within one hard-coded step. The
 * remaining hooks take solver objects, test them against fixed names and otherwise only assign
 * landingSpotForBreakPoint, which gives a debugger conditional places to stop. Static initializers
 * run in textual order, so constants derived from DETERMINISM_CHECK must appear after the static
 * block.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Debug and development helper
 */
@Slf4j
public class DebugHelper {

    //------------------------------------------------------------------------------------------------------------------
    // config
    //------------------------------------------------------------------------------------------------------------------

    /**
     * deterministic check output
     */
    public static boolean DETERMINISM_CHECK;

    /**
     * file to append protocol results to, or null if unused
     */
    public static final Path PROTOCOL_RESULTS_FILE_OR_NULL;

    /**
     * id of the statement to log in detail when matching types, or -1 if unused
     */
    private static final int DBG_STMT_MATCH_TYPES_ID_OR_MINUS1 = mkNumberFromEnvVar("MEND_SAST_DEBUG_MATCH_TYPES_STMT_ID", -1);

    /**
     * filter for statements to log in detail when matching types, or null if unused
     */
    private static final Predicate<String> DBG_STMT_MATCH_TYPES_PRED_OR_NULL;

    static {
        // Runs after the field initializer of DBG_STMT_MATCH_TYPES_ID_OR_MINUS1 but before
        // INTERPROCEDURAL_SOLVER_MAIN_LOOP is computed, so that constant sees the value taken from
        // the environment.
        DETERMINISM_CHECK = mkBooleanValueFromEnvVar("MEND_SAST_DEBUG_DET_CHECK", false);
        PROTOCOL_RESULTS_FILE_OR_NULL = mkPathFromEnvVar("MEND_SAST_DEBUG_PROTOCOL_RESULTS", null);
        DBG_STMT_MATCH_TYPES_PRED_OR_NULL = mkPatternMatchPredicate("MEND_SAST_DEBUG_MATCH_TYPES_STMT_PATTERN", null);
    }

    //------------------------------------------------------------------------------------------------------------------
    // util
    //------------------------------------------------------------------------------------------------------------------

    private static boolean mkBooleanValueFromEnvVar(String envVarName, boolean dflt) {
        // Only a case-insensitive 'true' yields true; any other set value, such as 'yes' or '1',
        // yields false rather than the default.
        String val = System.getenv(envVarName);
        if (null == val) {
            return dflt;
        }
        return val.toLowerCase().equals("true");
    }

    private static Path mkPathFromEnvVar(String envVarName, Path dflt) {
        // Path.of does not check that the file exists; an unset variable yields the given default.
        String val = System.getenv(envVarName);
        if (null == val) {
            return dflt;
        }
        return Path.of(val);
    }

    private static int mkNumberFromEnvVar(String envVarName, int fallback) {
        String envVarValue = System.getenv(envVarName);
        if (null == envVarValue) {
            return fallback;
        }
        // A non-numeric value such as '12a' is logged with its stack trace and replaced by the
        // fallback instead of failing class initialization.
        try {
            return Integer.parseInt(envVarValue);
        } catch (Exception ex) {
            log.warn("Unable to parse env var value '{}' of {} as number", envVarValue, envVarName, ex);
            return fallback;
        }
    }

    private static Predicate<String> mkPatternMatchPredicate(String envVarName, Predicate<String> fallback) {
        String envVarValue = System.getenv(envVarName);
        if (null == envVarValue) {
            return fallback;
        }
        try {
            // asMatchPredicate requires the whole string to match, so the pattern 'foo' rejects
            // 'foobar'; an invalid regex is logged and the fallback is returned.
            return Pattern.compile(envVarValue).asMatchPredicate();
        } catch (Exception ex) {
            log.warn("Unable to parse env var value '{}' of {} as regex pattern", envVarValue, envVarName, ex);
            return fallback;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // public API
    //------------------------------------------------------------------------------------------------------------------

    public static void determinismCheck(String fmt, Object... args) {
        // Each argument is stringified and normalized so that outputs of separate runs can be
        // compared: backslashes become slashes, line breaks become spaces, and numbered temporary
        // directories become placeholders, e.g. 'C:\w\sast_temp_42\a.js' becomes
        // 'C:/w/<sast-temp-dir>/a.js' and 'jsp_3_987' becomes 'jsp_3_'.
        if (DETERMINISM_CHECK) {
            Object[] argsAsStrings = Stream.of(args)
                    .map(arg -> arg.toString().replace('\\', '/').replace('\n', ' ').replace('\r', ' '))
                    .map(arg -> arg.replaceAll("/sast_temp_[0-9]+/", "/<sast-temp-dir>/"))
                    .map(arg -> arg.replaceAll("/javascript_core_lib[0-9]+/", "/<js-core-lib>/"))
                    .map(arg -> arg.replaceAll("(jsp_\\d+_)[0-9]+", "$1"))
                    .map(arg -> arg.replaceAll("/jsp_parsing_[0-9]+/", "/<jsp-parsing-temp-dir>/"))
                    .toArray();
            // The format string keeps SLF4J {} placeholders, which are filled from the normalized
            // array; the leading newline starts each entry on its own line.
            log.info("\ndet-check: " + fmt, argsAsStrings);
        }
    }

    /**
     * Logs protocol result JSON to {@link #PROTOCOL_RESULTS_FILE_OR_NULL} if it is defined.
     *
     * @param json the protocol result JSON
     */
    public static void logProtocolResult(String json) {
        // Appends one JSON document per line, creating the file if needed; I/O errors are logged
        // and never thrown, so the caller continues.
        if (null != PROTOCOL_RESULTS_FILE_OR_NULL) {
            try {
                Files.writeString(PROTOCOL_RESULTS_FILE_OR_NULL, json + "\n", //
                        StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ex) {
                log.error("Unable to append log protocol result to {}", PROTOCOL_RESULTS_FILE_OR_NULL, ex);
            }
        }
    }

    /**
     * Only ever assigned in this class; each assignment is an executable statement inside a
     * condition, giving a debugger a place to stop when that condition holds.
     */
    private static int landingSpotForBreakPoint;

    //------------------------------------------------------------------------------------------------------------------
    // debugging-sensitive checks
    //------------------------------------------------------------------------------------------------------------------

    public static final boolean TYPE_TRANSFORMER_FOR_ASSIGNMENT = false;

    public static void typeTransformerForAssignment(ArAssignment assignment) {
        // Objects.toString accepts a null assignment; the match is on a fixed substring of its
        // text.
        if (Objects.toString(assignment).contains("_ws_tmp_var_5485(_ws_tmp_var_5487)")) {
            landingSpotForBreakPoint = 0;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // visualization-sensitive checks
    //------------------------------------------------------------------------------------------------------------------

    public static final boolean SOLVER_POS_SEQ_CHECKER = false;

    //------------------------------------------------------------------------------------------------------------------
    // logging checks
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Output for the solver main loop, with simple detailed which node is processed and when.
     */
    private static final boolean INTERPROCEDURAL_SOLVER_MAIN_LOOP__GENERAL_OUTPUT = false;

    /**
     * Evaluated once at class initialization, so later writes to DETERMINISM_CHECK do not change
     * it.
     */
    public static final boolean INTERPROCEDURAL_SOLVER_MAIN_LOOP = DETERMINISM_CHECK || INTERPROCEDURAL_SOLVER_MAIN_LOOP__GENERAL_OUTPUT;

    public static <V extends Serializable> void interproceduralSolverMainLoop(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> nodeState, AnalysisCompiler<V> compiler, long stepCount) {
        // Emits only when DETERMINISM_CHECK is set: the step number, P for the protocol kind or T
        // otherwise, the node, and the state's counts of mapping types, variables and values.
        determinismCheck("main loop: {} {}: node:{} #key1:{} #key2:{} #val:{}", //
                stepCount, //
                AnalysisKind.PROTOCOL == compiler.getAnalysisKind() ? "P" : "T", //
                node, //
                nodeState.getMappingTypes().size(), //
                nodeState.mkVariableCount(), //
                nodeState.mkValueCount());
    }

    private static String mkLineNo(ArNode arNode) {
        // Yields '-' for nodes without a start position.
        ArPosition pos = arNode.getStartPosition();
        if (null == pos) {
            return "-";
        }
        return Integer.toString(pos.getLine());
    }

    private static String mkFileDescr(String fileFqnOrNull) {
        if (null == fileFqnOrNull) {
            return "-";
        }
        // The separator is searched after normalizing backslashes, but the returned text uses the
        // original string: 'a\b\C.java' gives 'C.java - a\b\C.java', and a name without separators
        // is returned as is.
        int pos = fileFqnOrNull.replace('\\', '/').lastIndexOf('/');
        if (-1 == pos) {
            return fileFqnOrNull;
        }
        return fileFqnOrNull.substring(pos + 1) + " - " + fileFqnOrNull;
    }

    public static final boolean WORK_ON_TARGET_WITHOUT_SUMMARY = false;

    public static <V extends Serializable> void workOnTargetWithoutSummary( //
                                                                            ArInvocation invocation, //
                                                                            ArType target, //
                                                                            AnalysisState<V> stateAtEntryInTarget,//
                                                                            AnalysisCompiler<V> compiler) {
        // Matches only protocol compilers, judged by class name, together with a fixed invocation
        // text and a fixed target; the only effect is the breakpoint assignment.
        if (compiler.getClass().getName().contains("Protocol") && invocation.toString().contains("privateKey <- _ws_tmp_var_1070(privateKeyVal") && "ArMethodImpl{name='cloneArray', parent=XMSSUtil}".equals(target.toString())) {
            landingSpotForBreakPoint = 0;
        }
    }

    public static final boolean UPDATE_STATE_TO_PARTIAL_SUMMARY = false;

    public static <V extends Serializable> void updateStateToPartialSummary( //
                                                                             Pair<ArNode, AnalysisState<V>> key, //
                                                                             boolean isSummary, //
                                                                             AnalysisState<V> newPartialSummaryJoinedWithPartialSummary,//
                                                                             AnalysisCompiler<V> compiler) {
        ArNode arNodeOfKey = key.first;
        // Unconditional, so a breakpoint here stops on every call; the one below stops only for
        // protocol compilers and the named containing type.
        landingSpotForBreakPoint = 0; // for debug
        if (compiler.getClass().getName().contains("Protocol") && arNodeOfKey.getContainingType().getName().equals("withPrivateKey")) {
            landingSpotForBreakPoint = 0; // for debug
        }
    }

    public static final boolean UPDATE_SUMMARY_OF_CURRENT_TYPE = false;

    public static <V extends Serializable> void updateSummaryOfCurrentType(ArType arType, AnalysisCompiler<V> compiler) {
        if (compiler.getClass().getName().contains("Protocol") && arType.getName().equals("withPrivateKey")) {
            landingSpotForBreakPoint = 0; // for debug
        }
    }

    public static final boolean TRY_PUSH_WORK_ITEM = false;

    public static <V extends Serializable> void tryPushWorkItem(Pair<ArNode, AnalysisState<V>> key,//
                                                                AnalysisCompiler<V> compiler) {
        ArNode arNode = key.first;
        // Two separate conditions, each requiring a protocol compiler and an entry node, told
        // apart by the containing type's name.
        if (compiler.getClass().getName().contains("Protocol") && (arNode instanceof ArEntryNode) && arNode.getContainingType().getName().equals("withPrivateKey")) {
            landingSpotForBreakPoint = 0; // for debug
        }
        if (compiler.getClass().getName().contains("Protocol") && (arNode instanceof ArEntryNode) && arNode.getContainingType().getName().equals("cloneArray")) {
            landingSpotForBreakPoint = 0; // for debug
        }
    }

    public static final boolean WORK_LIST_PUSH_NEW_LEVEL = false;

    public static final boolean LAZY_HANDLING = false;

    public static void callToMatchTypes(Supplier<String> stmt, Supplier<String> methodPattern) {
    }

    /**
     * Selects a node by the configured id or, when a pattern is configured, by its text; the
     * supplier is invoked only in that second case, so the text is never built when no pattern is
     * set.
     */
    public static boolean mkStmtToBeLoggedInDetailInMatchTypes(int arNodeId, Supplier<String> toStringSupplier) {
        if (DBG_STMT_MATCH_TYPES_ID_OR_MINUS1 == arNodeId) {
            return true;
        }
        if ((null != DBG_STMT_MATCH_TYPES_PRED_OR_NULL) && DBG_STMT_MATCH_TYPES_PRED_OR_NULL.test(toStringSupplier.get())) {
            return true;
        }
        return false;
    }

    /**
     * Reports the CPU time of the calling thread in nanoseconds, so phase sums exclude time the
     * thread spent waiting.
     */
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    /**
     * Per-thread flag gating phase timing; it starts false, so phases are skipped until startStep
     * selects the relevant step.
     */
    private static final ThreadLocal<Boolean> s_relevantStep = ThreadLocal.withInitial(() -> false);
    private static boolean s_protocolAndSymbolMatches;
    /**
     * Shared by all threads and sorted by phase name, which fixes the order of the printed report.
     */
    private static final Map<String, Long> s_startNanos = new TreeMap<>();
    private static final Map<String, Long> s_sumNanos = new TreeMap<>();

    private static boolean skipPhase() {
        return !s_relevantStep.get();
    }

    public static void startStep(AnalysisKind analysisKind, int batchId, int stepCount, ArNode stmt) {
        // Relevant only for the protocol kind with one hard-coded batch id and step count.
        boolean relevantStep = ((analysisKind == AnalysisKind.PROTOCOL) && (batchId == 67) && (stepCount == 3002));
        // Acts only when the flag changes: entering the step enables timing, while leaving it
        // prints every phase sum, clears both maps and terminates the JVM with status 0.
        if (s_relevantStep.get() != relevantStep) {
            s_relevantStep.set(relevantStep);
            if (!relevantStep) {
                System.out.println("Collected nanos: BEGIN");
                for (Map.Entry<String, Long> e : s_sumNanos.entrySet()) {
                    System.out.println(String.format("XXX: %s: %s", e.getKey(), e.getValue()));
                }
                System.out.println("Collected nanos: END");
                s_startNanos.clear();
                s_sumNanos.clear();
                System.exit(0);
            }
        }
    }

    public static void startProtocolAndSymbol(String protocolAndSymbol) {
        // Compares the whole string for equality and records the result for the debug check below.
        s_protocolAndSymbolMatches = protocolAndSymbol.equals("Protocol:BouncyCastle_ECPublicKeyParameters.Cons");
        if (s_relevantStep.get() && s_protocolAndSymbolMatches) {
            int i = 0;
        }
    }

    public static void startPhase(Supplier<String> phaseSupplier) {
        if (skipPhase()) {
            return;
        }
        // A repeated start for the same phase overwrites the earlier start time.
        s_startNanos.put(phaseSupplier.get(), threadMXBean.getCurrentThreadCpuTime());
    }

    public static void endPhase(Supplier<String> phaseSupplier) {
        if (skipPhase()) {
            return;
        }
        String phase = phaseSupplier.get();
        Long sumBefore = s_sumNanos.getOrDefault(phase, 0L);
        // Requires a prior startPhase for this phase within the relevant step, because the stored
        // start is unboxed; sums accumulate across calls, e.g. a start of 1000 and an end of 1500
        // raise a sum of 200 to 700.
        long diff = threadMXBean.getCurrentThreadCpuTime() - s_startNanos.get(phase);
        s_sumNanos.put(phase, sumBefore + diff);
    }

    /**
     * Returns true exactly for nodes whose id is -1, whatever the symbol; the nested symbol check
     * only hosts the breakpoint assignment.
     */
    public static boolean callToMkMatches(ArNode arNode, String protocolAndSymbol) {
        // protocolAndSymbol: Protocol:SqlInjection.TAINT_SOURCE
        if (-1 == arNode.getId()) {
            if (protocolAndSymbol.contains("Protocol:SqlInjection.TAINT_SOURCE")) {
                landingSpotForBreakPoint = 0; // for debug
            }
            return true;
        }
        return false;
    }
}
