/*
 * Runs a worklist fixpoint over the analysis representation, one analysis kind per solver, across
 * method calls. solve groups entry points by start type and builds one initial state per type.
 * mainLoop seeds the worklist through each type's startup helper method, then polls (node,
 * state-at-entry) pairs and applies the compiler's transformer to each. Results flow three ways:
 * to intraprocedural successors, to call targets (as entry states or reused summaries), and, at
 * exit nodes, back to the successors of the invocations that reached that exit. Partial summaries
 * keyed by (node, state at entry) and summaries keyed by (type, state at entry) live in the
 * compiler's solver state. Each update joins with the stored value, normalizes, and pushes work
 * only on change, and collections are sorted wherever order affects steps.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisSolution;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.CallGraph;
import io.mend.analysis.CopyOnWriteAnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.MethodCallTargetIsolatingParametersFromArguments;
import io.mend.analysis.Solver;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.DeadTmpVariableDetermination;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLazyImport;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ISuppressibleException;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.HeuristicLimits;
import io.mend.analysis.utils.logger.ISolverDebugLogger;
import io.mend.core.dto.BatchEntryStats;
import io.mend.core.dto.BatchEntryStatsForOneAnalysisKind;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Generic over the abstract value type V. The fields below keep counters, flags and sets that
 * mainLoop writes while it runs, so an instance carries state from one run into the next unless
 * that state is reset.
 */
@Slf4j
public class InterproceduralSolver<V extends Serializable> implements Solver<V> {

    /**
     * Callback told about every call target returned for an invocation that is worked on. It fires
     * before the solver decides whether to descend into the target, so it also sees targets that
     * are then filtered out.
     */
    public interface OnInterproceduralEdgeListener {

        void onInterproceduralEdge(ArInvocation invocation, ICallTarget target);
    }

    /**
     * Supplies the batch and sub-batch numbers used in log and exception messages. After the loop
     * it receives the per-analysis-kind statistics built from the counters below.
     */
    private final BatchEntryStats batchStats;

    /**
     * Provides nearly everything the loop uses: worklist, solver state, transformers,
     * normalization, widening, call-site resolution, heuristic limits and the hooks called on
     * transformed nodes and interprocedural edges.
     */
    private final AnalysisCompiler<V> compiler;

    /**
     * Tested with the current step count before each iteration. A true result stops the loop and
     * is later reported as premature termination.
     */
    private final Predicate<Integer> terminationPredicate;

    private final OnInterproceduralEdgeListener onInterproceduralEdgeListener;

    /**
     * Created by mainLoop through compiler.mkNewSolution. It collects identifier and parameter
     * values after every transformed node, and fillFrom copies in the solver state at the end. It
     * stays null until mainLoop first runs.
     */
    private AnalysisSolution<V> analysisSolutionUnderConstruction;

    /**
     * Replaced at the start of each mainLoop run. Receives every step, worklist push and
     * invocation, and is ended either after the loop or just before an interruption exception is
     * thrown.
     */
    private ISolverDebugLogger<V> solverDebugLogger;

    /**
     * Taken from the compiler at construction. Listeners are told about intraprocedural
     * propagation, propagation into a called method, and propagation back from an exit node.
     */
    private final List<StatePropagationListener<V>> statePropagationListeners;

    /**
     * Set to zero when mainLoop starts and incremented once per polled work item that passes the
     * termination and max-step checks. It is also the divisor of every average logged after the
     * loop.
     */
    private int stepCount;

    /**
     * Running sum of the variable counts of each processed node state. Divided by stepCount, it
     * gives the average number of keys logged and registered after the loop.
     */
    private long stateSizesKeys;

    /**
     * Running sum of the value counts of each processed node state, averaged the same way as
     * stateSizesKeys.
     */
    private long stateSizesValues;

    /**
     * Largest value count seen in any single node state, logged next to the averages.
     */
    private long maxStateSizeValues;

    /**
     * Ids of invocations already logged as exceeding maxTargetsForCall. Set.add returns false on a
     * repeat, so each invocation is logged at most once, and only while debug logging is enabled.
     */
    private final Set<Integer> alreadySignalledSkipsBecauseOfMaxTargetsForCall = new HashSet<>();

    /**
     * Distinct target types that were actually descended into. The size of this set is logged and
     * stored in the batch statistics as the number of call targets.
     */
    private final Set<ArType> calledTargets = new HashSet<>();

    /**
     * Ids of the current start types, refilled by mainLoop. Invocations inside these types are
     * exempt from maxTargetsForCall, and targets that are start types survive the empty-body
     * filter in getSortedTargets.
     */
    private final Set<Integer> startTypeIds = new HashSet<>();

    /**
     * When true, targets of external types pass the empty-body filter in getSortedTargets, so they
     * are reported as edges and may be worked on.
     */
    @Setter
    private boolean addExternalTargetsToCallGraph = false;

    /**
     * Set by solve(List). It limits call targets to the invoking file and picks the local variant
     * of summary lookups and stores. solve(Map) leaves it unchanged, so it keeps the value of any
     * earlier solve(List).
     */
    private boolean localAnalysisOnly = false;

    public InterproceduralSolver(final BatchEntryStats batchStats, final AnalysisCompiler<V> compiler,
            final Predicate<Integer> terminationPredicate,
            final OnInterproceduralEdgeListener onInterproceduralEdgeListener, final boolean addExternalTargetsToCallGraph) {
        // Builds the solver through the four-argument constructor, then overrides the default of
        // addExternalTargetsToCallGraph.
        this(batchStats, compiler, terminationPredicate, onInterproceduralEdgeListener);
        this.addExternalTargetsToCallGraph = addExternalTargetsToCallGraph;
    }

    public InterproceduralSolver(final BatchEntryStats batchStats, final AnalysisCompiler<V> compiler,
            final Predicate<Integer> terminationPredicate,
            final OnInterproceduralEdgeListener onInterproceduralEdgeListener) {
        this.batchStats = batchStats;
        this.compiler = compiler;
        this.terminationPredicate = terminationPredicate;
        this.onInterproceduralEdgeListener = onInterproceduralEdgeListener;
        // The listener list is fetched once here, so the loop uses this same list object on every
        // step.
        statePropagationListeners = compiler.getStatePropagationListeners();
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }

    @Override
    public AnalysisSolution<V> getLiveAnalysisSolution() {
        // Exposes the solution while the loop is still filling it in. After solve returns, this is
        // the same object that solve returned.
        return analysisSolutionUnderConstruction;
    }

    @Override
    public AnalysisSolution<V> solve(final List<EntryPointInfo> entryPointInfos) {
        // Sort the start types to get a deterministic order. Note that changing the order
        // will change the behaviour, because it changes the order the entries are processed in.
        final var startTypes = new ArrayList<>(entryPointInfos.stream()
                .map(EntryPointInfo::arType)
                .collect(Collectors.toCollection(HashSet::new)));
        // Sorting uses ArType's natural ordering. solve(Map) sorts again because it can also be
        // called directly.
        Collections.sort(startTypes);

        // Group the entry points by their start type.
        final Map<ArType, Set<EntryPointInfo>> entryPointsByStartType = new HashMap<>();
        // For example, entry points A1 and A2 on type T and B1 on type U give {T: {A1, A2}, U:
        // {B1}}, so each start type maps to a non-empty set for newInitState.
        entryPointInfos.forEach(ep ->
                entryPointsByStartType.computeIfAbsent(ep.arType(), x -> new HashSet<>()).add(ep)
        );

        // The "all locally" setting wins. Otherwise the backup setting applies only if every entry
        // point is a backup. With an empty entry point list, allMatch is true, so that setting
        // would also choose local mode.
        boolean localAnalysisOnly = false;
        if (Configuration.getInstance().isAnalyzeAllEntryPointsLocally()) {
            localAnalysisOnly = true;
        } else if (Configuration.getInstance().isAnalyzeBackupEntryPointsLocally()) {
            final boolean entryPointsAreBackup = entryPointInfos.stream().allMatch(ep -> ep.isBackup());
            if (entryPointsAreBackup) {
                localAnalysisOnly = true;
            }
        }
        if (localAnalysisOnly) {
            log.info("{} Performing a local analysis only", compiler.getAnalysisKind());
        }
        // The flag is copied into both this solver and the call-site resolver, so target
        // resolution and target filtering apply the same restriction.
        this.localAnalysisOnly = localAnalysisOnly;
        compiler.getCallSiteResolver().setLocalAnalysisOnly(localAnalysisOnly);

        // toMap builds a HashMap with no defined order; solve(Map) restores a deterministic order
        // by sorting its keys.
        final var startStates =
                startTypes.stream().collect(Collectors.toMap(
                        x -> x,
                        x -> compiler.newInitState(entryPointsByStartType.get(x))));

        return solve(startStates);
    }

    @Override
    public AnalysisSolution<V> solve(final Map<ArType, AnalysisState<V>> startStates) {
        final var startTypes = new ArrayList<>(startStates.keySet()); // must be a List, not a Set, setting order to startTypes
        Collections.sort(startTypes);
        return mainLoop(startTypes, startStates);
    }

    /**
     * Performs one complete fixpoint run: seeds entry work items, loops until the worklist empties
     * or a limit stops it, then records statistics and returns the filled solution. Each iteration
     * polls one (node, state-at-entry) pair, may widen or skip it, transforms the node's
     * accumulated state and pushes the results to calls, successors or returning callers.
     */
    private AnalysisSolution<V> mainLoop(final List<ArType> startTypes, final Map<ArType, AnalysisState<V>> initStates_) {

        startTypeIds.clear();
        // Only the ids are kept, since the later checks compare ArType ids.
        startTypes.forEach(x -> startTypeIds.add(x.getId()));

        // A TreeMap with the compiler's comparator fixes the order in which entry work items are
        // seeded. The compiler receives the same ordered map as its initial state.
        final TreeMap<ArType, AnalysisState<V>> initStates = new TreeMap<>(compiler.getArTypeComparator());
        initStates.putAll(initStates_);
        compiler.setInitialState(initStates);

        analysisSolutionUnderConstruction = compiler.mkNewSolution(startTypes);

        // A fresh debug logger per run, so each run's step log starts at the solver start.
        solverDebugLogger = ISolverDebugLogger.createSolverDebugMendLogger(compiler.getAnalysisKind());

        // Must come before the loop: it puts the first work items on the worklist, otherwise the
        // loop condition fails at once.
        initEntryPartialSummaryAndPushToWorklist(initStates);

        // All heuristic limits are read once before the loop, so changes to the project context
        // during the run do not affect them.
        final HeuristicLimits heuristicLimits = compiler.getProjectContext().getHeuristicLimits();
        final int maxVariableCountInState = heuristicLimits.getMaxVariableCountInState();
        final int maxValueCountInState = heuristicLimits.getMaxValueCountInState();
        final int maxTargetsForCall = heuristicLimits.getMaxTargetsForCall();
        final int constantEvaluationStepMultiplier = heuristicLimits.getConstantEvaluationStepMultiplier();
        final int maxFileDepthForLargeState = heuristicLimits.getMaxFileDepthForLargeState();

        final long wallClockTimeBeforeSolverLoopMillis = System.currentTimeMillis();
        // The CPU time is measured for the current thread only, which is the thread running the
        // loop.
        final long cpuTimeBeforeSolverLoopNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        stepCount = 0;
        long lastStepCountLog = System.currentTimeMillis();
        boolean terminationPredicateWasTrue = false;
        boolean maxStepCountWasReached = false;
        // terminationPredicateWasTrue is assigned inside the condition. When the worklist is
        // already empty, the short-circuit skips shouldTerminate and the flag stays false.
        // shouldTerminate can also throw if the thread was interrupted.
        while (!compiler.getWorkList().isEmpty() && !(terminationPredicateWasTrue = shouldTerminate(stepCount))) {

            // Checked before the increment, so stepCount ends equal to the number of items
            // actually processed, and the max-step exit is recorded separately from the predicate
            // exit.
            if (compiler.maxStepCountReached(stepCount)) {
                maxStepCountWasReached = true;
                break;
            }

            ++stepCount;

            // Progress log every 100,000 steps. The ms value is the wall-clock time since the
            // previous progress log, or since the loop started for the first one.
            if (stepCount % 100_000 == 0) {
                long now = System.currentTimeMillis();
                log.info(
                        "{} solver step={}, worklist size={}, ms={}",
                        compiler.getAnalysisKind(),
                        stepCount,
                        compiler.getWorkList().size(),
                        now - lastStepCountLog);
                lastStepCountLog = now;
            }

            // first is the node to process. second is the state at entry of its containing type,
            // which names the calling context, so the same node can be processed separately for
            // different contexts.
            final Pair<ArNode, AnalysisState<V>> workingNodeAndStateAtEntry = compiler.getWorkList().poll();
            final ArNode node = workingNodeAndStateAtEntry.first;
            final AnalysisState<V> stateAtEntry = workingNodeAndStateAtEntry.second;

            // Widening only applies at entry nodes. When it applies, the widened state has already
            // been sent to the exit, so the rest of this step is skipped, though it still counts
            // toward stepCount.
            if (widen(node, stateAtEntry)) {
                DebugHelper.determinismCheck("skipping main loop step because of widening: step {} at node {}", stepCount, node);
                continue;
            }

            // The first node processed for a type in a given context marks its file as touched and
            // triggers constant evaluation for the containing type, bounded by the step
            // multiplier.
            if (node instanceof ArEntryNode) {
                final ArEntryNode entryNode = (ArEntryNode) node;

                final ArFile arFile = node.getArFileOrNull();
                if (null != arFile) {
                    compiler.getProjectContext().addToFileIdsTouchedDuringAnalysis(arFile);
                }

                compiler.getProjectContext().evaluateConstants(entryNode.getContainingType(), constantEvaluationStepMultiplier);
            }

            // The state accumulated so far at this node in this context, joined from every
            // predecessor update. This, not stateAtEntry, is the input to the transformer.
            AnalysisState<V> nodeState = compiler.getSolverState().getPartialSummary(workingNodeAndStateAtEntry);

            // The counts feed the averages and the maximum reported after the loop, and also the
            // size limits checked just below.
            final int varCountInState = nodeState.mkVariableCount();
            stateSizesKeys += varCountInState;
            final int valueCountInState = nodeState.mkValueCount();
            stateSizesValues += valueCountInState;
            if (valueCountInState > maxStateSizeValues) {
                maxStateSizeValues = valueCountInState;
            }

            // When the state is too large, stateAtEntry itself is stored as the exit partial
            // summary without joining, and the exit is pushed, so the rest of the type is skipped
            // for this context. Exit nodes are exempt, so the pushed exit item is processed
            // normally.
            if (shouldSkipDueToStateLimits(node, varCountInState, valueCountInState, maxVariableCountInState, maxValueCountInState, maxFileDepthForLargeState)) {
                final ArExitNode analysisExit = node.getContainingType().getExitNode();
                final Pair<ArNode, AnalysisState<V>> exitPair = new Pair<>(analysisExit, stateAtEntry);
                compiler.getSolverState().putPartialSummary(exitPair, stateAtEntry, compiler.getAnalysisStateCanonifier()); // don't join here
                compiler.getWorkList().push(exitPair);
                continue;
            }

            // We optimize calls to CallSiteResolver by wrapping it in CachingCallSiteResolver.
            final CachingCallSiteResolver<V> cachingCallSiteResolver =
                    new CachingCallSiteResolver<>(compiler.getCallSiteResolver());

            // The flag check avoids building the debug arguments when that debug output is
            // disabled.
            if (DebugHelper.INTERPROCEDURAL_SOLVER_MAIN_LOOP) { // this if avoids creating lots of objects unnecessarily when all flags are false (performance!)
                DebugHelper.interproceduralSolverMainLoop(node, stateAtEntry, nodeState, compiler, stepCount);
            }

            // This is where the work is done.
            final AnalysisState<V> transformedState = applyTransformer(node, nodeState, stateAtEntry, cachingCallSiteResolver);

            // A bottom state means nothing flows past this node in this context. The step ends
            // before solution mappings, calls, successors or listeners are touched.
            if (transformedState.isBottom()) {
                continue;
            }

            // Records identifier values in the solution and calls the debug logger and the
            // compiler hook, using the states before and after the transformation.
            onNodeTransformed(node, stateAtEntry, nodeState, transformedState, stepCount);

            boolean nonIsolatedJumpTargetExists = false;
            // The compiler decides which part of the states is handed to call targets.
            // workOnInvocation returns true only when some ArTypeCallTarget was descended into or
            // had its summary reused, and the compiler then uses that to decide what, if anything,
            // flows directly to the intraprocedural successors.
            if (node instanceof ArInvocation) {
                ArInvocation arInvocation = (ArInvocation) node;
                final AnalysisState<V> partOfStateToBeUsedForInvocation = compiler.mkPartOfStateToBeUsedForInvocation(nodeState, transformedState);
                nonIsolatedJumpTargetExists =
                        workOnInvocation(partOfStateToBeUsedForInvocation, arInvocation, workingNodeAndStateAtEntry, maxTargetsForCall,
                                cachingCallSiteResolver);
            }

            // Records which state each successor received, so the listener calls below report the
            // exact state per branch. Successors missing here are reported with transformedState.
            final HashMap<ArNode, AnalysisState<V>> stateOfFollowerNodeBySuccessor = new HashMap<>();

            if (!isExitNode(node)) {
                AnalysisState<V> partOfStateToBeUsedForIntraproceduralSuccessor =
                        compiler.mkPartOfStateToBeUsedForIntraproceduralSuccessorOrNull(transformedState, nonIsolatedJumpTargetExists);
                // A null part means this step updates no intraprocedural successor. For
                // invocations, successor states then come only from
                // updateOneInvocationSuccessorStateWhenReturningFromCall.
                if (null != partOfStateToBeUsedForIntraproceduralSuccessor) {
                    // Test nodes compute a separate state for each successor from that successor's
                    // edge types, so each branch can be narrowed on its own before being pruned
                    // and pushed.
                    if (node instanceof ArTest) {
                        ArTest arTestNode = (ArTest) node;
                        // Sorted so the branch states are computed and pushed in a fixed order.
                        for (final ArNode successor : node.getSuccessors().stream().sorted().toList()) {
                            Set<ArNode.SuccessorType> successorTypes = arTestNode.getSuccessorTypes(successor);
                            AnalysisState<V> partOfStateToBeUsedForCurrentTestNodeSuccessor =
                                    compiler.computeStateForTestNodeSuccessor(
                                            arTestNode,
                                            stateAtEntry,
                                            nodeState,
                                            partOfStateToBeUsedForIntraproceduralSuccessor,
                                            successor,
                                            successorTypes);
                            partOfStateToBeUsedForCurrentTestNodeSuccessor =
                                    mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(partOfStateToBeUsedForCurrentTestNodeSuccessor, node, compiler);
                            stateOfFollowerNodeBySuccessor.put(successor, partOfStateToBeUsedForCurrentTestNodeSuccessor);
                            updateSuccessors(stateAtEntry, partOfStateToBeUsedForCurrentTestNodeSuccessor, Set.of(successor), node);
                        }
                    } else {
                        // For other nodes, one pruned state is shared by all successors; dead
                        // temporaries are removed once, not once per successor.
                        partOfStateToBeUsedForIntraproceduralSuccessor =
                                mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(partOfStateToBeUsedForIntraproceduralSuccessor, node, compiler);
                        for (ArNode successor : node.getSuccessors()) {
                            stateOfFollowerNodeBySuccessor.put(successor, partOfStateToBeUsedForIntraproceduralSuccessor);
                        }
                        updateSuccessors(stateAtEntry, partOfStateToBeUsedForIntraproceduralSuccessor, node.getSuccessors(), node);
                    }
                }
            } else { // we hit an exit node
                // At an exit node, the summary for this context is built and passed to the
                // successors of the invocations that led here. Afterwards the partial summaries of
                // this type's plain statements for this context are cleared; invocations and joins
                // keep theirs.
                updateAllInvocationSuccessorStatesWhenReturningFromCall(stateAtEntry, transformedState,
                        node.getContainingType()
                );
                cleanPartialSummaryForType(node.getContainingType(), stateAtEntry);
            }

            // A node without successors is still reported once, with a null successor and the
            // transformed state.
            if (node.getSuccessors().isEmpty()) {
                statePropagationListeners.forEach(spl -> spl.onIntraPropagation(node, null, nodeState, transformedState));
            } else {
                Collection<ArNode> successors = node.getSuccessors();

                // Sort for a deterministic order of listener calls.
                if (successors.size() > 1) {
                    final var successors_ = new ArrayList<ArNode>(node.getSuccessors());
                    Collections.sort(successors_);
                    successors = successors_;
                }

                // Each listener sees the state actually sent to each successor, or
                // transformedState when none was recorded, for example after an exit node or when
                // the intraprocedural part was null.
                for (ArNode successor : successors) {
                    statePropagationListeners.forEach(spl ->
                            spl.onIntraPropagation(node, successor, nodeState,
                                    stateOfFollowerNodeBySuccessor.getOrDefault(
                                            successor, transformedState)
                            )
                    );
                }
            }
        }

        final long cpuTimeAfterSolverLoopNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        final long wallClockTimeAfterSolverLoopMillis = System.currentTimeMillis();

        final long totalWallClockTime = wallClockTimeAfterSolverLoopMillis - wallClockTimeBeforeSolverLoopMillis;
        // These are floating-point divisions, so zero steps give NaN or Infinity instead of an
        // exception.
        final double averageWallClockTime = totalWallClockTime / (1. * stepCount);
        // CPU time is measured in nanoseconds; dividing by 1,000,000 gives milliseconds, truncated
        // by long division.
        final long totalCpuClockTime = (cpuTimeAfterSolverLoopNanos - cpuTimeBeforeSolverLoopNanos) / 1000000;
        final double averageCpuTime = totalCpuClockTime / (1. * stepCount);
        log.info(
                "{} solver loop for batch #{}.{} left after altogether {} steps, encountered {} distinct call targets, each step took on average {}ms ({}ms CPU time)",
                compiler.getAnalysisKind(),
                batchStats.getBatchNumber(),
                batchStats.getSubBatchNumber(),
                stepCount,
                calledTargets.size(),
                averageWallClockTime,
                averageCpuTime
        );

        // Averages per processed step, for example 12,000 summed keys over 3,000 steps give 4.0
        // keys per state.
        final double avgKeys = 1. * stateSizesKeys / stepCount;
        final double avgValues = 1. * stateSizesValues / stepCount;
        log.info("The average state per analysis step of batch #{}.{} had {} keys (variables) and {} values, maximal values size was {}",
                batchStats.getBatchNumber(), batchStats.getSubBatchNumber(), avgKeys, avgValues, maxStateSizeValues);

        // Depth statistics come from the call-site resolver, which tracks how deep calls were
        // followed during this run.
        final int maximalCallDepthActuallyReached = compiler.getCallSiteResolver().getMaximalCallDepthActuallyReached();
        final boolean hasHitCallDepthLimit = compiler.getCallSiteResolver().getMaximalCallDepthLimitWasHit();
        final var statsForOneAnalysisKind = new BatchEntryStatsForOneAnalysisKind(
                stepCount, calledTargets.size(), totalWallClockTime, totalCpuClockTime,
                maximalCallDepthActuallyReached, hasHitCallDepthLimit,
                averageWallClockTime, averageCpuTime,
                avgKeys, avgValues
        );

        // Stored under the analysis kind's name, so one batch can hold statistics for several
        // analysis kinds.
        batchStats.register(compiler.getAnalysisKind().toString(), statsForOneAnalysisKind);

        // log the call graph if the solver loop terminated prematurely
        if (terminationPredicateWasTrue || maxStepCountWasReached) {
            // The predicate flag is checked first. Only one reason is reported, since the loop
            // exits on the first condition that holds.
            final String prematureTerminationReason = terminationPredicateWasTrue ? "termination predicate was true" : "max step count was reached";
            log.info("Solver loop terminated prematurely ({})", prematureTerminationReason);
            // Debug level logs one line per reached type; otherwise only totals and the average
            // statement count are logged.
            if (log.isDebugEnabled()) {
                longLogCallGraphDebugLevel(compiler.getTypeAnalysisSolution());
            } else {
                shortLogCallGraphInfoLevel(compiler.getTypeAnalysisSolution());
            }
        }

        // The file-level call graph is built from the type analysis solution, so it is logged only
        // for the TYPE analysis and only when configured.
        if (Configuration.getInstance().isLogCallGraphsOnFileLevel()
                && compiler.getAnalysisKind() == AnalysisKind.TYPE) {
            logCallGraphOnFileLevel(compiler.getTypeAnalysisSolution(), compiler.getProjectContext(),
                    batchStats.getBatchNumber(), batchStats.getSubBatchNumber());
        }

        compiler.logAfterSolving();

        solverDebugLogger.logSolverEnd(startTypes);
        // Copies the final solver state into the solution. This must follow the loop, because
        // summaries keep changing until the worklist is done.
        analysisSolutionUnderConstruction.fillFrom(compiler.getSolverState());

        return analysisSolutionUnderConstruction;
    }

    /**
     * Returns true when the node's state exceeds the variable or value limit and the node's file
     * lies deeper than maxFileDepthForLargeState. A limit of zero or less disables that check, and
     * exit nodes are never skipped. For example, limit 500, 600 variables, file depth 3 and max
     * depth 2 skip; with file depth 2 they do not.
     */
    private boolean shouldSkipDueToStateLimits(final ArNode node, final int varCountInState, final int valueCountInState,
                                               final int maxVariableCountInState, final int maxValueCountInState,
                                               final int maxFileDepthForLargeState) {
        final ArFile arFile = node.getArFileOrNull();
        final int fileDepth = compiler.getCallSiteResolver().getFileDepth(arFile);

        if (maxVariableCountInState > 0 && varCountInState > maxVariableCountInState && fileDepth > maxFileDepthForLargeState && !(node instanceof ArExitNode)) {
            DebugHelper.determinismCheck("skipping flow at node {}: state has more than {} variables: {}",
                    node.getId(), maxVariableCountInState, varCountInState);
            log.warn("Skipping rest of the type due to maxFileDepthForLargeState exceeded. varCountInState={}, fileDepth={}, node={}, file={}",
                    varCountInState, fileDepth, node.getId(), arFile.getName());
            return true;
        }
        if (maxValueCountInState > 0 && valueCountInState > maxValueCountInState && fileDepth > maxFileDepthForLargeState && !(node instanceof ArExitNode)) {
            DebugHelper.determinismCheck("skipping flow at node {}: state has more than {} values: {}",
                    node.getId(), maxValueCountInState, valueCountInState);
            log.warn("Skipping rest of the type due to maxFileDepthForLargeState exceeded. valueCountInState={}, fileDepth={}, node={}, file={}",
                    valueCountInState, fileDepth, node.getId(), arFile.getName());
            return true;
        }
        return false;
    }

    /**
     * Logs each type reached in the call graph in id order, with its statement count (null when it
     * has no statement list), its number of calling invocations, and the distinct ids of the types
     * containing those invocations.
     */
    private void longLogCallGraphDebugLevel(final ITypeAnalysisSolution typeAnalysisSolution) {
        final CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        final Set<ArType> reachedArTypes = cg.getTypes();
        log.debug("Logging call graph with {} reached ArType instances", reachedArTypes.size());
        int i = 0;
        // Sorting by id gives the same log order across runs, whatever the iteration order of the
        // call graph's set.
        for (final ArType reachedArType : cg.getTypes().stream().sorted((t1, t2) -> t1.getId() - t2.getId()).toList()) { // sort to get deterministic log
            ++i;
            final Set<ArInvocation> callingInvocations = cg.getCallers(reachedArType);
            final TreeSet<Integer> callingArTypeIds = new TreeSet<>();
            for (final ArInvocation invocation : callingInvocations) {
                callingArTypeIds.add(invocation.getContainingType().getId());
            }
            log.debug("  {}. Reached ArType #{} {} with {} statements and {} calling invocations in {} other types {}",
                    i, reachedArType.getId(),
                    reachedArType.getFullyQualifiedName(),
                    null == reachedArType.getStatements() ? null : reachedArType.getStatements().size(),
                    callingInvocations.size(), callingArTypeIds.size(), callingArTypeIds
            );
        }
    }

    /**
     * Logs only totals. With no reached types, the average is 0/0 in floating point, which is NaN.
     */
    private void shortLogCallGraphInfoLevel(final ITypeAnalysisSolution typeAnalysisSolution) {
        final CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        final Set<ArType> reachedArTypes = cg.getTypes();
        final int arTypeCount = reachedArTypes.size();
        final long stmtCount = reachedArTypes.stream().mapToLong(t -> t.getStatements().size()).sum();
        final double statementsOnAvg = 1. * stmtCount / arTypeCount;
        log.info("Call graph has {} nodes with altogether {} statements, which is on average {}", arTypeCount, stmtCount, statementsOnAvg);
    }

    /**
     * Builds a map from each source file to the files it reaches through call targets, starting
     * from every entry type that has a file, and logs each file-to-file edge. The LinkedHashMap
     * keeps discovery order for the log.
     */
    private void logCallGraphOnFileLevel(final ITypeAnalysisSolution typeAnalysisSolution,
                                         final IProjectContext projectContext,
                                         final int batchNumber, final int subBatchNumber) {
        final Map<Path, Set<Path>> result = new LinkedHashMap<>();

        final CallGraph<TypeAnalysisValue> cg = typeAnalysisSolution.getCallGraph();
        for (final ArType entry : cg.getEntryTypes()) {
            if (null == entry.getArFileOrNull()) {
                continue;
            }

            // The walk starts at the startup helper that calls the entry, if one is found, so
            // edges from the helper's file are included.
            final ArType startingPoint = getStartingPointForEntry(entry, cg);
            if (startingPoint.getArFileOrNull() == null) {
                continue;
            }
            fillCallGraph(startingPoint, typeAnalysisSolution, projectContext, result);
        }

        final int callGraphEdgeCount = result.values().stream().mapToInt(Collection::size).sum();
        log.info("Call graph for batch {}/{} with {} file-level edges", batchNumber, subBatchNumber, callGraphEdgeCount);
        // Exactly one source with no targets means the walk stayed within a single file.
        if (result.size() == 1 && result.values().iterator().next().isEmpty()) {
            log.info("Call graph for batch {}/{}: no references to other files", batchNumber, subBatchNumber);
        } else {
            // Backslashes become forward slashes, so paths log the same way on every platform.
            result.forEach((src, tgts) ->
                    tgts.forEach(tgt -> log.info("Call graph file-level edge for batch {}/{}: \"{}\" -> \"{}\"", batchNumber, subBatchNumber,
                            src.toString().replace('\\', '/'), tgt.toString().replace('\\', '/')))
            );
        }
    }

    /**
     * Depth-first walk over typeAnalysisSolution targets, using an explicit stack and a seen set
     * so each target type is pushed once. Every popped type gets an entry, even with no cross-file
     * targets, and a file is never recorded as its own target.
     */
    private void fillCallGraph(final ArType startingPoint, final ITypeAnalysisSolution typeAnalysisSolution,
                               final IProjectContext projectContext, final Map<Path, Set<Path>> result) {
        final Stack<ArType> workList = new Stack<>();
        final Set<ArType> seen = new HashSet<>();
        workList.push(startingPoint);
        while (!workList.isEmpty()) {
            final ArType currentType = workList.pop();
            // Every pushed type has a file: the start is checked by the caller, and targets
            // without a file are skipped before being pushed.
            final Path srcPath = projectContext.getRelativeOriginalFile(Path.of(currentType.getArFileOrNull().getFilepath()));
            final Set<Path> targetFiles = result.computeIfAbsent(srcPath, k -> new LinkedHashSet<>());
            for (final ArType target : typeAnalysisSolution.getTargets(currentType)) {
                final ArFile targetArFileOrNull = target.getArFileOrNull();
                if (targetArFileOrNull == null) {
                    continue;
                }
                final Path tgtPath = projectContext.getRelativeOriginalFile(Path.of(targetArFileOrNull.getFilepath()));
                if (!srcPath.equals(tgtPath)) {
                    targetFiles.add(tgtPath);
                }
                if (seen.add(target)) {
                    workList.push(target);
                }
            }
        }
    }

    /**
     * Looks for callers of the entry that sit in a startup helper method and have a single
     * successor, which is an exit node. If any exist, returns the type containing the first one in
     * stream order; otherwise logs a warning and returns the entry itself.
     */
    public static ArType getStartingPointForEntry(final ArType entry, final CallGraph<TypeAnalysisValue> cg) {
        final Set<ArInvocation> invocations = cg.getCallers(entry);
        final List<ArInvocation> helperInvocations = invocations.stream()
                .filter(invocation -> invocation.getContainingType() instanceof ArStartupHelperMethod
                        && 1 == invocation.getSuccessors().size()
                        && invocation.getSuccessors().iterator().next() instanceof ArExitNode)
                .toList();
        if (!helperInvocations.isEmpty()) {
            if (helperInvocations.size() > 1) {
                log.warn("Found more than one helper invocation for entry '{}' - This should never happen!", entry.getName());
            }
            return helperInvocations.stream().map(ArNode::getContainingType).findFirst().get();
        }

        log.warn("Found 0 (zero) helper startup methods for entry '{}' - This should never happen!", entry.getName());
        return entry;
    }

    /**
     * Clears the partial summaries for this context of every statement in the type except
     * invocations and joins, whose entries are read again when later calls return into the caller.
     */
    private void cleanPartialSummaryForType(final ArType arType, final AnalysisState<V> stateAtEntry) {
        arType.getStatements().stream()
                .filter(statement -> !(statement instanceof ArInvocation))
                .filter(statement -> !(statement instanceof ArJoin))
                .forEach(arNode -> compiler.getSolverState().cleanPartialSummary(arNode, stateAtEntry));
    }

    // If widening applies at an entry node, store the widened state at the exit node of the
    // containing type and push the exit work item.
    private boolean widen(final ArNode node, final AnalysisState<V> stateAtEntry) {
        if (node instanceof ArEntryNode) {
            final ArEntryNode entryNode = (ArEntryNode) node;

            final AnalysisState<V> widenState = compiler.getWidening().widen(node.getContainingType(), stateAtEntry);
            if (widenState != null) {
                final ArExitNode analysisExit = entryNode.getContainingType().getExitNode();
                final Pair<ArNode, AnalysisState<V>> exitPair = new Pair<>(analysisExit, stateAtEntry);
                compiler.getSolverState().putPartialSummary(exitPair, widenState, compiler.getAnalysisStateCanonifier());
                compiler.getWorkList().push(exitPair);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to the solution the values the mappings resolver finds for each identifier under node
     * that belongs to the same type. At entry nodes it also records the current values of every
     * parameter of the containing type.
     */
    private void updateSolutionNodeMappings(final ArNode node, final AnalysisState<V> nodeState) {
        final List<ArNode> nodes = getNodesToStoreValuesFor(node);
        for (ArNode n : nodes) {
            final Set<V> mappings = compiler.getMappingsResolver().resolve(n, nodeState);
            analysisSolutionUnderConstruction.addValues(n, mappings);
        }
        if (node instanceof ArEntryNode) {
            final ArType type = node.getContainingType();
            for (DataInstance dataInstance : type.getAllParameters()) {
                final Set<V> dataInstanceValues = nodeState.resolveMappings(type, dataInstance.getName());
                analysisSolutionUnderConstruction.addParamValues(type, dataInstance, dataInstanceValues);
            }
        }
    }

    /**
     * Collects node and a copy of its descendants, then keeps only non-null identifiers whose
     * containing type has the same id as node's. The node itself is kept only if it is an
     * identifier. The result is sorted, so values are added in a fixed order.
     */
    private List<ArNode> getNodesToStoreValuesFor(final ArNode cfgNode) {
        final List<ArNode> nodes = cfgNode.getDescendantsCopy();
        nodes.add(cfgNode);

        // This is only a warning: the null entries are removed by the removeIf below.
        if (nodes.contains(null)) {
            log.warn("Concurrency: There is at least one null element in the collection returned by cfgNode.getDescendants(). " +
                            "Class: {}. File: {}",
                    cfgNode.getClass().getSimpleName(), null == cfgNode.getArFileOrNull() ? null : cfgNode.getArFileOrNull().getFilepath());
        }
        final int containingTypeOfCfgNodeId = cfgNode.getContainingType().getId();
        nodes.removeIf(n -> null == n || null == n.getContainingType() || n.getContainingType().getId() != containingTypeOfCfgNodeId || !shouldUpdateNodeMapping(n));
        Collections.sort(nodes);
        return nodes;
    }

    private boolean shouldUpdateNodeMapping(final ArNode node) {
        return node instanceof ArIdentifier;
    }

    private boolean isExitNode(final ArNode node) {
        return node instanceof ArExitNode;
    }

    /**
     * Order of hooks: solution mappings, then the debug logger, then the compiler. The worklist
     * size is memoized, so it is computed only if the logger asks for it.
     */
    private void onNodeTransformed(final ArNode node, final AnalysisState<V> stateAtEntry,
                                   final AnalysisState<V> stateBeforeTransformation, final AnalysisState<V> stateAfterTransformation,
                                   final long solverStep) {
        updateSolutionNodeMappings(node, stateAfterTransformation);
        solverDebugLogger.logSolverStep(
                node, stateAtEntry,
                stateBeforeTransformation,
                stateAfterTransformation,
                new Memoization<>(() -> compiler.getWorkList().size())
        );
        compiler.onNodeTransformed(node, stateAtEntry, stateBeforeTransformation, stateAfterTransformation, solverStep);
    }

    /**
     * The transformer is compiled per node for this context and this step's caching resolver, then
     * applied to the accumulated node state; the input state is required to be non-null.
     */
    private AnalysisState<V> applyTransformer(final ArNode node, final AnalysisState<V> nodeState,
                                              final AnalysisState<V> stateAtEntry,
                                              final CachingCallSiteResolver<V> cachingCallSiteResolver) {
        assert nodeState != null;
        final Transformer<AnalysisState<V>> transformer = compiler.compile(node, stateAtEntry, cachingCallSiteResolver);
        AnalysisState<V> transformedState = transformer.transform(nodeState);
        return transformedState;
    }

    /**
     * The predicate is tested first. Only when it is false is the interrupt flag checked, and that
     * check throws if the flag is set.
     */
    private boolean shouldTerminate(final int stepCount) {
        if (terminationPredicate.test(stepCount)) {
            log.info("Stopping interprocedural solver ({}) for batch #{}.{} due to termination predicate after {} steps.",
                    compiler.getAnalysisKind(),
                    batchStats.getBatchNumber(),
                    batchStats.getSubBatchNumber(),
                    stepCount);
            return true;
        } else {
            throwIfInterrupted();
            return false;
        }
    }

    /**
     * Uses Thread.isInterrupted, which leaves the interrupt flag set. The debug logger is closed
     * before the RuntimeException leaves mainLoop.
     */
    private void throwIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            solverDebugLogger.logSolverEnd();
            throw new RuntimeException(
                    "Interprocedural solver (" + compiler.getAnalysisKind() + ") for batch #" + batchStats.getBatchNumber() + "." + batchStats.getSubBatchNumber() +
                            " was interrupted after " + stepCount + " steps");
        }
    }

    /**
     * Seeds one work item per start type in the TreeMap's order. A type for which the compiler
     * yields no startup helper method is logged and skipped, so it is never analyzed.
     */
    private void initEntryPartialSummaryAndPushToWorklist(final TreeMap<ArType, AnalysisState<V>> initStates) {
        for (final Map.Entry<ArType, AnalysisState<V>> entryTypeToEntryState : initStates.entrySet()) {
            final ArType entryArType = entryTypeToEntryState.getKey();
            final AnalysisState<V> iState = entryTypeToEntryState.getValue();

            final ArMethod startupHelperMethod = compiler.getOrCreateStartupHelperMethodOrNull(entryArType);
            if (startupHelperMethod == null) {
                log.error("Startup helper method is null, skipping entry type:{}, file:{}", entryArType, entryArType.getFilepathOrNull());
                continue;
            }

            initEntryPartialSummaryAndPushToWorklist(iState, startupHelperMethod);
        }
    }

    /**
     * Seeds the helper method's entry node with initState as its context. Joining with any earlier
     * entry for the same key means seeding the same state twice only widens the stored entry
     * state.
     */
    private void initEntryPartialSummaryAndPushToWorklist(
            final AnalysisState<V> initState, final ArMethod startupHelperMethod) {

        if (startupHelperMethod == null) {
            log.error("Startup helper method is null");
            return;
        }

        final ArEntryNode entryNode = startupHelperMethod.getEntryNode();

        if (entryNode == null) {
            log.error("Entry node for startup helper method " + startupHelperMethod + " is null");
            return;
        }

        // If there's a partial summary for the current (startupHelperMethod, initState), then
        // update it - otherwise, create it.
        final Pair<ArNode, AnalysisState<V>> key = new Pair<>(entryNode, initState);
        final AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(key);
        final CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(initState);
        cow.join(oldState);
        final AnalysisState<V> normalized = compiler.normalizeStateForPartialSummary(cow.getWrapped(), entryNode);
        updateStateToPartialSummary(normalized, key, oldState, true);
        tryPushWorkItem(key, normalized, null, null);
    }

    /**
     * Logs the push, then hands the key to the worklist. Pass the invocation pair when entering a
     * callee, the caller's level when returning from a callee, and neither for plain successors.
     */
    private boolean tryPushWorkItem(final Pair<ArNode, AnalysisState<V>> key,
                                    final AnalysisState<V> newStateForKey,
                                    final Pair<ArInvocation, AnalysisState<V>> invocationPairWhenProcessingInvocationOrNull,
                                    final WorkList.WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {
        solverDebugLogger.logWorkListPush(key.first.getId(), newStateForKey);
        return compiler.getWorkList().push(key, invocationPairWhenProcessingInvocationOrNull, callerWorkListLevelWhenProcessingExitOrNull);
    }

    /**
     * Joins the new state with the old one unless the old one is bottom, lets the compiler clean
     * active lazy entries when isSummary is true, normalizes for the key's node, and stores the
     * result through the canonifier. isSummary is false only for plain intraprocedural successor
     * updates.
     */
    private void updateStateToPartialSummary(final AnalysisState<V> newPartialSummary,
                                             final Pair<ArNode, AnalysisState<V>> key,
                                             final AnalysisState<V> oldStateForKey,
                                             final boolean isSummary) {

        // Join the new state with the old state:
        final CopyOnWriteAnalysisState<V> newPartialSummaryJoinedWithPartialSummary =
                CopyOnWriteAnalysisState.mk(newPartialSummary);
        if (!oldStateForKey.isBottom()) {
            newPartialSummaryJoinedWithPartialSummary.join(oldStateForKey);
        }

        if (isSummary) {
            compiler.cleanActiveLazy(newPartialSummaryJoinedWithPartialSummary);
        }

        final AnalysisState<V> newNormalized = compiler.normalizeStateForPartialSummary(
                newPartialSummaryJoinedWithPartialSummary.getWrapped(), key.first
        );

        compiler.getSolverState().putPartialSummary(key, newNormalized, compiler.getAnalysisStateCanonifier());
    }

    /**
     * Resolves and sorts the targets, then works on all of them or none. Outside start types, more
     * than maxTargetsForCall targets skips the call, for example 11 targets with a limit of 10. An
     * empty target list also returns false.
     */
    private boolean workOnInvocation(final AnalysisState<V> transformedState,
                                     final ArInvocation invocation,
                                     final Pair<ArNode, AnalysisState<V>> invocationAndStateAtEntry,
                                     final int maxTargetsForCall,
                                     final CachingCallSiteResolver<V> cachingCallSiteResolver) {
        final List<ICallTarget> sortedTargets = getSortedTargets(transformedState, invocation, cachingCallSiteResolver);
        DebugHelper.determinismCheck("got targets {} for invocation {}", sortedTargets, invocation);
        if (!startTypeIds.contains(invocation.getContainingType().getId()) && sortedTargets.size() > maxTargetsForCall) {
            if (log.isDebugEnabled() && alreadySignalledSkipsBecauseOfMaxTargetsForCall.add(invocation.getId())) {
                // At most the first 20 targets are printed, to keep the debug message small.
                if (sortedTargets.size() <= 20) { // performance!
                    log.debug("[HEURISTIC LIMIT REACHED - {}] Skipping invocation {}: has more than {} targets: {}, {}",
                            "maxTargetsForCall", invocation, maxTargetsForCall, sortedTargets.size(), sortedTargets);
                } else {
                    log.debug("[HEURISTIC LIMIT REACHED - {}] Skipping invocation {}: has more than {} targets: {}, first 20: {}",
                            "maxTargetsForCall", invocation, maxTargetsForCall, sortedTargets.size(), sortedTargets.subList(0, 20));
                }
            }
            return false;
        } else {
            return !sortedTargets.isEmpty() && workOnTargets(transformedState, invocationAndStateAtEntry, sortedTargets);
        }
    }

    /**
     * Sorts successors for a fixed push order. A successor of a test node that the project context
     * knows is dead code gets no state.
     */
    private void updateSuccessors(final AnalysisState<V> stateAtEntry, final AnalysisState<V> transformedState,
                                  Collection<ArNode> successors, ArNode node) {
        if (successors.size() > 1) {
            final var sortedSuccessors = new ArrayList<>(successors);
            Collections.sort(sortedSuccessors);
            successors = sortedSuccessors;
        }

        for (final ArNode successorNode : successors) {
            if (node instanceof ArTest && compiler.getProjectContext().isKnownToBeDeadCode(successorNode, (ArTest) node)) {
                final String filename = node.getArFileOrNull() == null ? "" : node.getArFileOrNull().getName();
                log.debug("Skipping dead code in: {}, file: {}", node.getContainingType().getName(), filename);
            } else {
                updateSuccessor(stateAtEntry, transformedState, successorNode);
            }
        }
    }

    /**
     * Propagates to one successor in the current node's context, since both share stateAtEntry.
     * The successor is stored and pushed only when the joined, normalized state differs from its
     * previous one; that change check is what lets the loop reach a fixpoint.
     */
    private void updateSuccessor(final AnalysisState<V> stateAtEntry, final AnalysisState<V> transformedState, final ArNode successorNode) {
        final Pair<ArNode, AnalysisState<V>> key = new Pair<>(successorNode, stateAtEntry);
        final CopyOnWriteAnalysisState<V> newState = CopyOnWriteAnalysisState.mk(transformedState); // copy-on-write wrapper: the AnalysisState is cloned only when it is modified
        final AnalysisState<V> previousState = compiler.getSolverState().getPartialSummary(key);
        newState.join(previousState);
        final AnalysisState<V> jointState = newState.getWrapped();
        final AnalysisState<V> normalized = compiler.normalizeStateForPartialSummary(jointState, successorNode);

        if (!normalized.equals(previousState)) {
            updateStateToPartialSummary(normalized, key, previousState, false);
            tryPushWorkItem(key, normalized, null, null);
        }
    }

    /**
     * If the summary of the exited type changed, loops over all invocations that are on the worklist for the
     * last polled exit point and updates the states of their successors with that summary.
     */
    private void updateAllInvocationSuccessorStatesWhenReturningFromCall(
            final AnalysisState<V> exitingStateAtEntry, // state at entry in exiting method
            final AnalysisState<V> exitingEndState, // state at exit of exiting method
            final ArType arTypeBeingExitedFrom) {
        // The compiler trims the end state into a summary. updateSummaryOfCurrentType joins it
        // with the stored summary and reports whether anything changed; if nothing did, no caller
        // is touched.
        final AnalysisState<V> summary = compiler.cleanStateToCreateSummary(arTypeBeingExitedFrom, exitingStateAtEntry, exitingEndState);
        final boolean summaryIsNew = updateSummaryOfCurrentType(exitingStateAtEntry, summary, arTypeBeingExitedFrom);

        if (summaryIsNew) {
            // The invocations waiting on the work-list level of the exit item just polled are the
            // calls that entered this context; they are sorted before processing.
            final Set<ArInvocation> invocations = compiler.getWorkList().getInvocationsForWorkListLevelLastPolled();
            for (final ArInvocation invocation : invocations.stream().sorted().toList()) { // must sort for determinism
                final Set<WorkList.WorkListLevel<V>> workListLevels = compiler.getWorkList().getCallerWorkListLevelsForLastPolledItem(invocation);
                if (workListLevels.isEmpty()) {
                    // no caller work-list levels are recorded for this invocation
                    continue;
                }

                final Collection<ArNode> invocationSuccessors = invocation.getSuccessors();

                final CopyOnWriteAnalysisState<V> summaryCow = CopyOnWriteAnalysisState.mk(summary); // do the mutations once per invocation rather than per successor
                // The compiler hook and the removal of return mappings act on a copy made per
                // invocation, so invocations do not see each other's changes.
                compiler.onBeforeSummaryJoin(summaryCow, invocation, arTypeBeingExitedFrom);
                cleanReturnMappings(arTypeBeingExitedFrom, summaryCow);
                final AnalysisState<V> summaryWOReturnMappings = summaryCow.getWrapped();

                // Every recorded caller level is combined with every sorted successor, since one
                // invocation may be reached from several caller contexts.
                for (final WorkList.WorkListLevel<V> workListLevel : workListLevels) {
                    for (final ArNode invocationSuccessor : invocationSuccessors.stream().sorted().toList()) {
                        updateOneInvocationSuccessorStateWhenReturningFromCall(
                                summaryWOReturnMappings, workListLevel, invocation, invocationSuccessor, arTypeBeingExitedFrom, exitingStateAtEntry);
                    }
                }
            }
        }
    }

    /**
     * Removing the return variable keeps the callee's return value from joining into the caller
     * state under the callee's scope. Values reach the caller only through the identifier that
     * receives the result.
     */
    private void cleanReturnMappings(final ArType targetFunction, final CopyOnWriteAnalysisState<V> state) {
        // the variable "_ws_tmp_var_:ret" holds the return value of the function,
        // therefore we delete its mappings when "leaving" a function.
        state.removeMappings(targetFunction, "_ws_tmp_var_:ret");
    }

    /**
     * This method is called after a call to a method (for an invocation) has completed and using the summary
     * of the call target, the state after the call is computed and updated.
     *
     * Parameters of this method:
     * <ul>
     *     <li>The {@code arTypeBeingExitedFrom} represents the type from which the summary is being reused after returning from a call, i.e.,
     *         it represents where the call target is implemented.</li>
     * </ul>
     *
     * State passed to and returned by this method:
     * <ul>
     *     <li>The state from the {@code summaryWOReturnMappings} is joined with the state before the invocation</li>
     * </ul>
     */
    private void updateOneInvocationSuccessorStateWhenReturningFromCall(
            final AnalysisState<V> summaryWOReturnMappings,
            final WorkList.WorkListLevel<V> callerWorkListLevel,
            final ArInvocation invocation,
            final ArNode invocationSuccessor,
            final ArType arTypeBeingExitedFrom,
            final AnalysisState<V> stateAtEntryInTypeBeingExitedFrom) {
        // A call counts as isolating when the compiler supplies an entry-state processor for this
        // invocation and callee. Isolating calls skip the argument write-back and the return value
        // assignment below.
        final boolean callWasIsolatingParametersFromArguments = null != compiler.mkEntryStateProcessorForIsolatingCallsOrNull(invocation, arTypeBeingExitedFrom);
        // Both keys use the caller level's stateAtEntry, so the invocation and its successor are
        // read and written in the caller's context, not the callee's.
        final Pair<ArNode, AnalysisState<V>> invocationKey = new Pair<>(invocation, callerWorkListLevel.stateAtEntry);
        final Pair<ArNode, AnalysisState<V>> invocationSuccessorKey =
                new Pair<>(invocationSuccessor, callerWorkListLevel.stateAtEntry);

        // The optimized mapping resolution (in solution building) needs to know which mappings
        // we set as a result of this operation. The following data structure tracks *exactly*
        // those mappings:
        final MemoryLocationMapping memoryLocationMappingAccu = new MemoryLocationMapping();

        // Starts from the state at the invocation in the caller, before the call; the summary is
        // layered on top of it.
        final CopyOnWriteAnalysisState<V> newState = CopyOnWriteAnalysisState.mk(compiler.getSolverState().getPartialSummary(invocationKey));

        // for the protocol analysis only: remove the mappings of the arguments passed for the parameters
        if (AnalysisKind.PROTOCOL == compiler.getAnalysisKind()) {

            if (invocation instanceof ArMethodInvocation) {
                final ArMethodInvocation mi = (ArMethodInvocation) invocation;

                if (arTypeBeingExitedFrom instanceof ArMethod) {
                    final ArMethod arMethod = (ArMethod) arTypeBeingExitedFrom;
                    // TODO: `arguments` can be implicit, e.g., from a variable. so we should do what methodCallTargetIsolatingParametersFromArguments does and use arguments in arType
                    for (String param : arMethod.getParameters()) {
                        // Each callee parameter that maps back to a caller variable has that
                        // variable's mappings removed, so after the call its values come only from
                        // what the summary provides.
                        final ScopeAndName scopeAndName = mkScopeAndNameInCallerOrNull(param, arTypeBeingExitedFrom, mi);
                        if (null != scopeAndName) {
                            newState.removeMappings(scopeAndName.scope, scopeAndName.name);
                        }
                    }
                }

            }
        }

        // Scopes are processed in sorted order. The callee's own scope gets the argument
        // write-back, and then all its mappings are added. Every other scope gets a strong update
        // with set, or a weak update with add when the variable might stand for several instances.
        summaryWOReturnMappings.getMappingTypes().stream().sorted().forEachOrdered(typeFromSummary -> {
            if (typeFromSummary.equals(arTypeBeingExitedFrom)) {
                if (invocationKey.first instanceof ArMethodInvocation // mappings for arguments only trouble for ArMethodInvocation
                        && !callWasIsolatingParametersFromArguments // we only need this for methods that actually get the callee-side *value* mapped into their parameters, which isn't the case for isolating method calls
                ) {

                    // Map the callee's mappings for parameters and "this" back to the corresponding
                    // arguments in the caller.
                    // TODO: The 'thisKeywordOrNull()' needs to be updated to also work for more complex usages (e.g. variable='this');
                    final TreeMap<ScopeAndName, Set<V>> afterCallMappingsForArguments =
                            mkAfterCallMappingsForArguments(summaryWOReturnMappings, arTypeBeingExitedFrom, (ArMethodInvocation) invocationKey.first,
                                    memoryLocationMappingAccu);
                    for (final var e : afterCallMappingsForArguments.entrySet()) {
                        final ScopeAndName argument = e.getKey();
                        final Set<V> values = e.getValue();
                        // setMappings replaces the caller argument's values with the callee's
                        // final parameter values, so the strong update reflects changes made
                        // inside the call.
                        newState.setMappings(argument.scope, argument.name, values);
                    }
                }

                for (final var e : summaryWOReturnMappings.getMappings(typeFromSummary).entrySet()) {
                    newState.addMappings(typeFromSummary, e.getKey(), e.getValue());
                }
            } else {
                for (final var varMapping : summaryWOReturnMappings.getMappings(typeFromSummary).entrySet()) {
                    if (ArUtils.varMightRepresentSeveralInstances(typeFromSummary, varMapping.getKey())) {
                        newState.addMappings(typeFromSummary, varMapping.getKey(), varMapping.getValue());
                    } else {
                        newState.setMappings(typeFromSummary, varMapping.getKey(), varMapping.getValue());
                    }
                    // Each variable from another scope maps to itself in the accumulator, since it
                    // is the same memory location on both sides of the call.
                    memoryLocationMappingAccu.addMapping(typeFromSummary, varMapping.getKey(), typeFromSummary, varMapping.getKey());
                }
            }
        });

        // Unlike summaryWOReturnMappings, this summary still holds the callee's return variable,
        // which is read below.
        final AnalysisState<V> summaryWithReturnMappings = getSummary(invocation, arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom);
        if (!callWasIsolatingParametersFromArguments) {
            final ArIdentifier identifierForStoringMethodResultOrNull = invocation.getIdentifierForResultOrNull();
            if (null != identifierForStoringMethodResultOrNull) {
                // An identifier without an explicit scope lives in the type that contains it.
                ArType scopeOfIdentifierForStoringMethodResultOrNull = identifierForStoringMethodResultOrNull.getScopeOrNull();
                if (null == scopeOfIdentifierForStoringMethodResultOrNull) {
                    scopeOfIdentifierForStoringMethodResultOrNull = identifierForStoringMethodResultOrNull.getContainingType();
                }

                if (null != scopeOfIdentifierForStoringMethodResultOrNull) {
                    // Store the callee's return value in the identifier that receives the call result.
                    final Set<V> retVarValues = summaryWithReturnMappings.getMappings(arTypeBeingExitedFrom, "_ws_tmp_var_:ret");
                    // A result variable that may stand for several instances keeps its old values
                    // (weak update); otherwise the call result replaces them.
                    if (ArUtils.varMightRepresentSeveralInstances(
                            scopeOfIdentifierForStoringMethodResultOrNull, identifierForStoringMethodResultOrNull.getName()
                    )) {
                        newState.addMappings(scopeOfIdentifierForStoringMethodResultOrNull, identifierForStoringMethodResultOrNull.getName(), retVarValues);
                    } else {
                        newState.setMappings(scopeOfIdentifierForStoringMethodResultOrNull, identifierForStoringMethodResultOrNull.getName(), retVarValues);
                    }
                    memoryLocationMappingAccu.addMapping(
                            scopeOfIdentifierForStoringMethodResultOrNull, identifierForStoringMethodResultOrNull.getName(), arTypeBeingExitedFrom, "_ws_tmp_var_:ret"
                    );
                }
            }
        }

        // we need the join here to compute what may be found in *all* branches
        newState.join(summaryWOReturnMappings);

        // Joining with the successor's earlier state keeps values from other calls and earlier
        // rounds, so states at a node only grow.
        final AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(invocationSuccessorKey);
        newState.join(oldState);

        // The callee's scope is dropped after the call only when no remaining scope is nested
        // strictly inside it. For non-TYPE analyses, the compiler must also confirm no
        // type-analysis scope lies inside it at the successor. Otherwise values kept by nested
        // types would lose their enclosing scope.
        if (arTypeBeingExitedFrom instanceof ArMethod) {
            final ArMethod arMethodBeingExitedFrom = (ArMethod) arTypeBeingExitedFrom;
            if (
                !newState.getMappingTypes().stream().anyMatch(t -> ArUtils.hasStrictlyEnclosingType(t, arTypeBeingExitedFrom))
                && (
                    compiler.getAnalysisKind() == AnalysisKind.TYPE
                    || !compiler.hasTypeAnalysisMappingTypeStrictlyInside(arTypeBeingExitedFrom, invocationSuccessor)
                )
            ) {
                if (invocationKey.first instanceof ArMethodInvocation) {
                    // Remove the mappings for the callee when returning from the call, unless a
                    // constructor invocation returns from a method that is not a constructor.
                    final ArMethodInvocation mi = (ArMethodInvocation) invocationKey.first;
                    if (!mi.isConstructorInvocation() || arMethodBeingExitedFrom.isConstructor()) {
                        newState.removeMappings(arTypeBeingExitedFrom);
                    }
                }
            }
        }

        // drop temporary variables that are dead after the invocation

        final AnalysisState<V> newStateUnwrapped = mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(newState, invocation, null);

        final AnalysisState<V> normalized = compiler.normalizeStateForPartialSummary(newStateUnwrapped, invocationSuccessor);

        // Unchanged successor states are not stored or pushed, which stops repeated returns with
        // the same summary from looping.
        if (!normalized.equals(oldState)) {
            updateStateToPartialSummary(normalized, invocationSuccessorKey, oldState, true);
            // Push the successor with the caller's work-list level, not with the level of the
            // exit node that is currently being processed.
            tryPushWorkItem(invocationSuccessorKey, normalized, null, callerWorkListLevel); // must be caller's level so that the callee that called the one we return from isn't polluted with the new state
        }

        // Register the return from the call for this invocation and caller level.
        // The return is registered for every invocation and caller level, whether or not the
        // successor state changed.
        compiler.getWorkList().registerReturnItem(invocation, callerWorkListLevel,
                arTypeBeingExitedFrom, stateAtEntryInTypeBeingExitedFrom);

        // Re-read after the update, so listeners get the stored invocation and successor states,
        // along with the accumulator of exactly the mappings set above.
        final AnalysisState<V> invocationState = compiler.getSolverState().getPartialSummary(invocationKey);
        final AnalysisState<V> invocationSuccessorState = compiler.getSolverState().getPartialSummary(invocationSuccessorKey);
        statePropagationListeners.forEach(spl ->
                spl.onExitInterPropagation(
                        arTypeBeingExitedFrom.getExitNode(),
                        invocation,
                        invocationState,
                        summaryWithReturnMappings,
                        invocationSuccessorState,
                        memoryLocationMappingAccu
                )
        );
    }

    /**
     * Maps each callee-scope variable that is a parameter or the receiver to its caller-side scope
     * and name, and records each mapping in the accumulator. The TreeMap orders the result by
     * scope and then name. In the TYPE analysis, the receiver keyword is skipped.
     */
    private TreeMap<ScopeAndName, Set<V>> mkAfterCallMappingsForArguments(
            final AnalysisState<V> summaryToBeJoined, final ArType arTypeBeingExitedFrom,
            final ArMethodInvocation methodInvocation,
            final MemoryLocationMapping memoryLocationMappingAccu) {

        final TreeMap<ScopeAndName, Set<V>> result = new TreeMap<>();

        for (final Map.Entry<String, Set<V>> m : summaryToBeJoined.getMappings(arTypeBeingExitedFrom).entrySet()) {
            final String varNameInExitingScope = m.getKey();
            if (Objects.equals(methodInvocation.getLanguage().getThisKeywordOrNull(), varNameInExitingScope) &&
                    compiler.getAnalysisKind() == AnalysisKind.TYPE) {
                continue; // for the type analysis, the "this" mapping in our (highest) scope is always correct already
            }
            final Set<V> values = m.getValue();
            final ScopeAndName scopeAndNameInCallerOrNull = mkScopeAndNameInCallerOrNull(varNameInExitingScope, arTypeBeingExitedFrom, methodInvocation);
            if (null != scopeAndNameInCallerOrNull) {
                result.put(scopeAndNameInCallerOrNull, values);
                memoryLocationMappingAccu.addMapping(scopeAndNameInCallerOrNull.scope, scopeAndNameInCallerOrNull.name, arTypeBeingExitedFrom, varNameInExitingScope);
            }
        }

        return result;
    }

    /**
     * Returns null unless the callee is an ArMethod. The receiver keyword maps to the invocation
     * target; parameters map through the compiler's argument index. For f(a, b) called as f(x, y +
     * 1), if the compiler maps index 0 to 0, "a" becomes x in x's scope; if it maps index 1 to 1,
     * "b" gives null, because y + 1 is not an identifier.
     */
    private ScopeAndName mkScopeAndNameInCallerOrNull(final String varNameInCalled, final ArType arTypeBeingExitedFrom, final ArMethodInvocation methodInvocation) {
        if (arTypeBeingExitedFrom instanceof ArMethod) {
            final ArMethod arMethod = (ArMethod) arTypeBeingExitedFrom;
            if (Objects.equals(methodInvocation.getLanguage().getThisKeywordOrNull(), varNameInCalled)) {
                final ArNode tgt = methodInvocation.getTarget();
                // A receiver that is not an identifier, such as a call result, has no caller
                // variable and yields null at the end.
                if (tgt instanceof ArIdentifier) {
                    final ArIdentifier id1 = (ArIdentifier) tgt;
                    // With no method name, the target is itself a callable value, so the receiver
                    // is looked for through the assignment that produced it.
                    if (null == methodInvocation.getMethodNameOrNull()) {
                        // It's a call to a lambda or a callable variable
                        final ArAssignment assignment = id1.determineUniqueRelevantAssignmentOrNull();
                        if (null != assignment && assignment.getRhs() instanceof ArMemberExpression) {
                            // the callable was read from a member, e.g., obj.f where f is a lambda stored
                            // in some field; map back to the object of that member expression
                            final ArMemberExpression mx = (ArMemberExpression) assignment.getRhs();
                            if (mx.getObject() instanceof ArIdentifier) {
                                final ArIdentifier objId = (ArIdentifier) mx.getObject();
                                // use methodInvocation.getContainingType() instead of arMethod here because arMethod might
                                // be an ArStartupHelperMethod
                                return new ScopeAndName(mkScope(objId.getScopeOrNull(), methodInvocation.getContainingType()), objId.getName());
                            }
                        }
                        // When the callable names a non-static method and the language has a
                        // receiver keyword, the receiver is the caller's own receiver.
                        if (isNonStaticMethodName(id1) && null != methodInvocation.getLanguage().getThisKeywordOrNull()) {
                            return new ScopeAndName(methodInvocation.getContainingType(), methodInvocation.getLanguage().getThisKeywordOrNull());
                        } else {
                            return null;
                        }
                    } else {
                        // it's a method call, use the ArType to which the id itself resolves
                        return new ScopeAndName(mkScope(id1.getScopeOrNull(), methodInvocation.getContainingType()), id1.getName());
                    }
                }
            } else {
                // indexOf returns -1 for a name that is not a parameter, such as a local, which
                // then yields null at the end.
                final int paramIdxOrMinus1 = arMethod.getParameters().indexOf(varNameInCalled);
                if (paramIdxOrMinus1 >= 0) {
                    // it's a parameter, so it maps somehow to some argument
                    final List<ArNode> arguments = methodInvocation.getArguments();
                    // By its name, -2 means no argument matches the parameter and -1 means the
                    // parameter is bound to the invocation target.
                    final int argIndexOrMinus2 = compiler.mkArgIdxFromParamIdxOrMinus2(varNameInCalled, paramIdxOrMinus1, methodInvocation, arTypeBeingExitedFrom);
                    if (-2 == argIndexOrMinus2) {
                        return null;
                    } else if (-1 == argIndexOrMinus2) {
                        // the parameter maps to the target of the invocation
                        final ArNode tgt = methodInvocation.getTarget();
                        if (tgt instanceof ArIdentifier) {
                            final ArIdentifier tgtIdent = (ArIdentifier) tgt;
                            return new ScopeAndName(mkScope(tgtIdent.getScopeOrNull(), methodInvocation.getContainingType()), tgtIdent.getName());
                        } else {
                            return null;
                        }
                    } else if (argIndexOrMinus2 >= arguments.size()) {
                        // We're apparently looking at something like this:
                        // @interface Ann { ..., boolean foo() default false; }
                        // @Ann(42)
                        // class Bar { }
                        return null;
                    } else {
                        final ArNode argument = arguments.get(argIndexOrMinus2);
                        if (argument instanceof ArIdentifier) {
                            final ArIdentifier ident = (ArIdentifier) argument;
                            return new ScopeAndName(mkScope(ident.getScopeOrNull(), methodInvocation.getContainingType()), ident.getName());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Falls back to {@code fallback} when the first candidate is null.
     * @param firstCandidateOrNull usually the scope
     * @param fallback usually the containingType
     * @return either the $scope or $containingType of the identifier
     */
    private ArType mkScope(final ArType firstCandidateOrNull, final ArType fallback) {
        return null != firstCandidateOrNull ? firstCandidateOrNull : fallback;
    }

    /**
     * True only if the identifier has a scope and its name resolves there to a non-static
     * ArMethod. A missing scope or any other resolved type gives false.
     */
    private static boolean isNonStaticMethodName(ArIdentifier ident) {
        final ArType scope = ident.getScopeOrNull();
        if (null == scope) {
            return false;
        } else {
            final ArType declaredType = scope.getAccessibleType(ident.getName());
            if (declaredType instanceof ArMethod) {
                ArMethod arMethod = (ArMethod) declaredType;
                return !arMethod.isStatic();
            } else {
                return false;
            }
        }
    }

    /**
     * Joins the stored summary into the summary argument, which changes that argument. The stored
     * summary is looked up in the current mode. The result is then compared with the summary read
     * in local mode; on a difference it is stored and true is returned, which triggers propagation
     * to callers.
     */
    private boolean updateSummaryOfCurrentType(final AnalysisState<V> stateAtEntry, final AnalysisState<V> summary, final ArType arType) {
        Pair<ArType, AnalysisState<V>> summaryKey = new Pair<>(arType, stateAtEntry);
        AnalysisState<V> existingSummary = compiler.getSolverState().getSummary(summaryKey, localAnalysisOnly);
        summary.join(existingSummary);
        if (!compiler.getSolverState().getSummary(summaryKey, true).equals(summary)) {
            compiler.getSolverState().putSummary(summaryKey, summary, compiler.getAnalysisStateCanonifier(), localAnalysisOnly);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The compiler hook runs before the external listener, and both run for every resolved target.
     */
    private void onInterproceduralEdge(final ArInvocation invocation, final ICallTarget target,
                                       final AnalysisState<V> stateAtInvocation) {
        compiler.onInterproceduralEdge(invocation, target, stateAtInvocation);
        onInterproceduralEdgeListener.onInterproceduralEdge(invocation, target);
    }

    /**
     * Reports every target as an edge. It then works on each callable target that the compiler
     * accepts and returns true if any ArTypeCallTarget was handled. Parameter bindings are
     * computed lazily, at most once per target, and shared by the check and the work.
     */
    private boolean workOnTargets(final AnalysisState<V> stateAtInvocation,
                                  final Pair<ArNode, AnalysisState<V>> workingNodeAndStateAtEntry,
                                  final List<ICallTarget> sortedTargets) {
        final ArInvocation invocation = (ArInvocation) workingNodeAndStateAtEntry.first;
        final AnalysisState<V> stateAtEntryInCaller = workingNodeAndStateAtEntry.second;

        boolean atLeastOneNonIsolatedJumpTargetExists = false;

        for (final ICallTarget target : sortedTargets) {
            // Report the edge even if the target is not worked on below.
            onInterproceduralEdge(invocation, target, stateAtInvocation);

            final Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo =
                    new Memoization<>(
                            () -> {
                                final MemoryLocationMapping mapping = new MemoryLocationMapping();
                                final AnalysisState<V> targetState =
                                        compiler.getStateWithParameterBindings(stateAtInvocation, invocation, target, mapping);
                                return Pair.of(mapping, targetState);
                            }
                    );

            // The binding memo is passed to the compiler check, so any bindings it computes are
            // reused by workOnTarget.
            if (target.getArType().isCallable() &&
                    compiler.checkShouldWorkOnTarget(stateAtInvocation, invocation, target, mappingAndTargetStateMemo)) {

                DebugHelper.determinismCheck("working on target {} for invocation {}", target, invocation);

                calledTargets.add(target.getArType());
                // The right side of |= is always evaluated, so every accepted target is worked on
                // even after the flag is already true.
                atLeastOneNonIsolatedJumpTargetExists |=
                        workOnTarget(stateAtInvocation, invocation, stateAtEntryInCaller, target, mappingAndTargetStateMemo)
                                && target instanceof ArTypeCallTarget;
            }
        }
        return atLeastOneNonIsolatedJumpTargetExists;
    }

    /**
     * Work on a single target.
     *
     * @return true if the target's summary was reused or a work item for the target was pushed
     */
    @SuppressWarnings("unchecked")
    private boolean workOnTarget(final AnalysisState<V> stateAtInvocation,
                                 final ArInvocation invocation,
                                 final AnalysisState<V> stateAtEntryInCaller,
                                 final ICallTarget target,
                                 final Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo) {
        final ArType targetArType = target.getArType();
        // Imports enter the target with a fresh initial state, and in that case no parameter
        // bindings are computed.
        final AnalysisState<V> stateAtEntryInCalledTarget =
                invocation instanceof ArImport ? compiler.newInitState() : (AnalysisState<V>) mappingAndTargetStateMemo.get().second;

        // Only method invocations into method targets notify listeners. The memo is read here, so
        // bindings are computed even if a summary is reused below.
        if (invocation instanceof ArMethodInvocation && targetArType instanceof ArMethod) {
            final ArMethodInvocation mi = (ArMethodInvocation)invocation;
            final ArMethod arMethod = (ArMethod)targetArType;
            final MemoryLocationMapping memoryLocationMapping = mappingAndTargetStateMemo.get().first;
            // each analysis has their implementation of this method
            statePropagationListeners.forEach(spl ->
                    spl.onInvocationInterPropagation(mi, arMethod, stateAtInvocation, stateAtEntryInCalledTarget, memoryLocationMapping)
            );
        }

        // If we reach the target with a state that already has a summary,
        // directly link the invocation's successor with that target's exit with
        // that state.
        if (hasTargetSummary(invocation, targetArType, stateAtEntryInCalledTarget)) {
            workOnTargetWithSummary(invocation, stateAtEntryInCaller, targetArType, stateAtEntryInCalledTarget);
            return true;
        } else {
            return workOnTargetWithoutSummary(invocation, stateAtEntryInCaller, targetArType, stateAtEntryInCalledTarget);
        }
    }

    /**
     * Applies a stored summary as if the target had just returned. The return mapping is stripped
     * from a copy, and each sorted successor is updated with the last polled work-list level as
     * the caller level.
     */
    private void workOnTargetWithSummary(final ArInvocation invocation,
                                         final AnalysisState<V> stateAtEntryInCaller,
                                         final ArType target,
                                         final AnalysisState<V> stateAtEntryInCalledTarget) {
        final AnalysisState<V> summaryWithReturnMappings = getSummary(invocation, target, stateAtEntryInCalledTarget);
        final CopyOnWriteAnalysisState<V> functionSummary = CopyOnWriteAnalysisState.mk(summaryWithReturnMappings);
        cleanReturnMappings(target, functionSummary);

        // update the invocation successors as if returning from the target, using the last
        // polled work list level:
        for (final ArNode s : invocation.getSuccessors().stream().sorted().toList()) { // sort for determinism
            updateOneInvocationSuccessorStateWhenReturningFromCall(functionSummary.getWrapped(),
                    compiler.getWorkList().getLastPolledWorkListLevelOrNull(),
                    invocation,
                    s,
                    /* When using a summary, the target method is not polled, therefore we pass the target type as the type being exited from. */
                    target,
                    stateAtEntryInCalledTarget // pass in the same state at entry in called target as we would pass with a summary
            );
        }
    }

    /**
     * Tries to set the entry state for  {@code targetType} to {@code stateAtEntryInCalledTarget} in the solver state.
     * If this changes the entry state for the target type, then pushes a work item for the entry node
     * of {@code targetType}.
     * @param invocation an invocation that calls this target, or which imports it for, or an implicit type
     *                   instantiation via invocations of a base class ctor
     * @param stateAtEntryInCaller state of the invoking object at the time of calling the target
     * @param targetType type of the target (callee) method
     * @param stateAtEntryInTarget state at entry in the target method
     * @return true iff a work item for {@code targetType} was updated or installed
     */
    private boolean workOnTargetWithoutSummary(final ArInvocation invocation,
                                               final AnalysisState<V> stateAtEntryInCaller,
                                               final ArType targetType,
                                               final AnalysisState<V> stateAtEntryInTarget) {
        // Imports share one context built from a fresh initial state; other targets use the raw
        // entry state as context.
        final Pair<ArNode, AnalysisState<V>> methodInitialKey = new Pair<>(
                targetType.getEntryNode(),
                invocation instanceof ArImport ? compiler.newInitState() : stateAtEntryInTarget);

        // Normalize the states that are used as prefix for the partial summary so
        // that the same state is used for the given method.
        final AnalysisState<V> normalized =
                compiler.normalizeStateForPartialSummary(stateAtEntryInTarget, targetType.getEntryNode());

        final AnalysisState<V> oldState = compiler.getSolverState().getPartialSummary(methodInitialKey);
        // An unchanged entry state returns false without a push, so a target reached again with
        // the same state is not reprocessed.
        if (normalized.equals(oldState)) {
            return false;
        }
        updateStateToPartialSummary(normalized, methodInitialKey, oldState, true);
        solverDebugLogger.logInvocation();
        // The invocation pair is given to the worklist, so when this target's exit is processed,
        // this call appears among the invocations to return into.
        return tryPushWorkItem(methodInitialKey, normalized, new Pair<>(invocation, stateAtEntryInCaller), null);
    }

    /**
     * Checks whether the solver state already contains a summary (result of the
     * fix -point computation, set potentially only after multiple steps) for the passed
     * target method at the passed state at entry for the target.
     *
     * @param invocation            an invocation that calls this target, or which imports it, or an implicit type
     *                              instantiation via invocations of a base class ctor
     * @param target                type of the target (callee) method
     * @param stateAtEntryInTarget state at entry in the target
     * @return true iff a summary for this method and state at entry exists already
     * in the analysis state
     */
    private boolean hasTargetSummary(final ArInvocation invocation, final ArType target, final AnalysisState<V> stateAtEntryInTarget) {
        // Non-callable targets never count as summarized.
        if (!target.isCallable()) {
            return false;
        }

        final Pair<ArType, AnalysisState<V>> targetMethodAndStateAtEntry =
                new Pair<>(target, invocation instanceof ArImport ? compiler.newInitState() : stateAtEntryInTarget);

        return compiler.getSolverState().hasSummary(targetMethodAndStateAtEntry, localAnalysisOnly);
    }

    private void addMissingMappingsFromCallerState(final AnalysisState<V> functionSummary, final AnalysisState<V> callerState) {
        // Joins the caller's state into the summary, which changes the object passed in.
        functionSummary.join(callerState);
    }

    /**
     * For imports, the summary is read under the fresh initial state and then joined with the
     * given state. Other targets use their own entry state as the key. The compiler adjusts the
     * copy before it is returned.
     */
    private AnalysisState<V> getSummary(final ArInvocation invocation, final ArType targetMethod, final AnalysisState<V> stateAtEntryInTarget) {
        // imports get special treatment: their summary is keyed by the initial state and
        // the mappings from the caller state are joined in
        final CopyOnWriteAnalysisState<V> functionSummaryCow;
        if (invocation instanceof ArImport) {
            final Pair<ArType, AnalysisState<V>> importSummaryKey = new Pair<>(targetMethod, compiler.newInitState());
            functionSummaryCow = CopyOnWriteAnalysisState.mk(
                    compiler.getSolverState().getSummary(importSummaryKey, localAnalysisOnly));
            addMissingMappingsFromCallerState(functionSummaryCow, stateAtEntryInTarget);
        } else {
            functionSummaryCow = CopyOnWriteAnalysisState.mk(
                    compiler.getSolverState().getSummary(new Pair<>(targetMethod, stateAtEntryInTarget), localAnalysisOnly));
        }
        compiler.onBeforeSummaryJoin(functionSummaryCow, invocation, targetMethod);
        return functionSummaryCow.getWrapped();
    }

    /**
     * Resolves the targets and drops lazy imports. It keeps targets with a body, start types, and,
     * if enabled, external types; if any target is isolating, all non-lazy targets are kept. In
     * local mode, non-synthetic invocations keep only targets in their own file. Any exception
     * gives an empty list, so the call is treated as having no targets.
     */
    private List<ICallTarget> getSortedTargets(final AnalysisState<V> state, final ArInvocation invocation, final CachingCallSiteResolver<V> cachingCallSiteResolver) {
        try {
            final var tgts = cachingCallSiteResolver.getTargets(invocation, state);
            boolean someTargetIsIsolating = tgts.stream().anyMatch(MethodCallTargetIsolatingParametersFromArguments.class::isInstance);
            Stream<ICallTarget> targetsStream = tgts.stream()
                    .filter(ct -> !(ct.getArType() instanceof ArLazyImport))
                    .filter(ct -> someTargetIsIsolating || !ct.getArType().hasEmptyBody() || startTypeIds.contains(ct.getArType().getId())
                            || addExternalTargetsToCallGraph && ct.getArType() instanceof ArExternalType
                    );

            if (localAnalysisOnly && !(invocation instanceof ArSyntheticInvocation)) {
                // Synthetic invocations are not filtered
                final ArFile curArFile = invocation.getArFileOrNull();
                if (null != curArFile) {
                    final int curArFileId = curArFile.getId();
                    // In local mode, a target without a file never matches and is removed.
                    targetsStream = targetsStream.filter(ct -> {
                        final ArFile tgtArFile = ct.getArType().getArFileOrNull();
                        return null != tgtArFile && curArFileId == tgtArFile.getId();
                    });
                }
            }

            // Sorting fixes the order of edge reports and of pushes for the targets.
            final List<ICallTarget> targets = targetsStream.sorted().toList(); // sort for a deterministic order of targets and thus of solver steps
            return targets;
        } catch (IllegalStateException e) {
            // For IllegalStateException only the message is logged, without the stack trace.
            log.error("IllegalStateException: Call-site resolution failed for {}: {}", invocation.toCode(), e.getMessage());
            return List.of();
        } catch (Exception e) {
            if (e instanceof ISuppressibleException) {
                final var ex = (ISuppressibleException) e;
                log.error("Call-site resolution failed for {}: {}", invocation.toCode(), ex.getMessage());
            } else {
                // Exceptions that are not suppressible are logged with their stack trace.
                log.error("Call-site resolution failed for {}", invocation.toCode(), e);
            }
            return List.of();
        }
    }

    /**
     * @param compilerForCausalityOrNull compiler to which causality is to be copied, or null if no causality information
     *                                   should be updated
     * @return
     *      a copy of {@code inputState} without the temporary variables that are dead after {@code arStmt}
     *      (except startup helper method variables), and in which references to such dead variables are
     *      removed from the values of the remaining variables
     */
    private AnalysisState<V> mkUnwrappedStateWithoutDeadTmpVarsAfterStmt(
            final AnalysisState<V> inputState, final ArNode arStmt, final AnalysisCompiler<V> compilerForCausalityOrNull) {
        // The mapping types and entries are iterated over snapshot copies, so the copy-on-write
        // state can be changed inside the loops.
        final CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(inputState);
        for (final ArType scope : new ArrayList<>(inputState.getMappingTypes())) {
            for (final Map.Entry<String, Set<V>> e : new ArrayList<>(inputState.getMappings(scope).entrySet())) {
                final String varName = e.getKey();
                // A variable is removed when it is a dead temporary that is not the return
                // variable after arStmt and does not belong to the startup helper method. The
                // compiler clears its related state first.
                if (!ScopeUtils.isStartupHelperMethodVariable(arStmt.getArFileOrNull(), varName) &&
                        DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt(varName, arStmt)) {
                    // This variable is fully dead after arStmt
                    compiler.clearStateOnValueRemove(cow, scope, varName);
                    cow.removeMappings(scope, varName);
                } else {
                    // This variable stays; so we walk over the values associated with it and wipe
                    // all references to dead variables from them.
                    final Set<V> values = e.getValue();
                    final Map<V, V> originalToNewValues = new HashMap<>();
                    for (final V originalValue : values) {
                        final V newValue = compiler.mkValueWOReferencesToDeadVariables(originalValue,
                                valueVarName -> DeadTmpVariableDetermination.isDeadNonReturnTmpVariableAfterStmt(valueVarName, arStmt));
                        // Identity comparison detects a rewrite, so the compiler must return the
                        // same instance for values it leaves unchanged.
                        if (originalValue != newValue) {
                            originalToNewValues.put(originalValue, newValue);
                        }
                    }
                    if (!originalToNewValues.isEmpty()) {
                        // For example, if x maps to {v1, v2} and only v2 refers to a dead
                        // temporary, x becomes {v1, v2'}. When a compiler is given, the causes of
                        // v2 are copied to v2'.
                        final HashSet<V> mappings = new HashSet<>(cow.getMappings(scope, varName));
                        mappings.removeAll(originalToNewValues.keySet());
                        mappings.addAll(originalToNewValues.values());
                        cow.removeMappings(scope, varName);
                        cow.addMappings(scope, varName, mappings);
                        if (null != compilerForCausalityOrNull) {
                            compilerForCausalityOrNull.copyCauses(scope, varName, originalToNewValues);
                        }
                    }
                }
            }
        }
        return cow.getWrapped();
    }

    /**
     * Scope and variable name of a caller-side location. It is ordered by scope, then by name, so
     * TreeMap keys and argument write-back run in a fixed order.
     */
    private record ScopeAndName(ArType scope, String name) implements Comparable<ScopeAndName> {

        @Override
        public int compareTo(final ScopeAndName o) {
            int cmp = scope.compareTo(o.scope);
            if (0 != cmp) {
                return cmp;
            } else {
                return name.compareTo(o.name);
            }
        }
    }
}
