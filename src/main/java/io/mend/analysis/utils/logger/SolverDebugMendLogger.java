/*
 * Records a step-by-step trace of a dataflow solver into nine per-thread files, each written by
 * its own logger that is given a threshold level along with the configured solver debug level. The
 * solver calls logSolverStep for each node it processes, and logWorkListPush and logInvocation in
 * between steps. It calls logCallStack when it wants the stack dumped, and one of the logSolverEnd
 * overloads at the end. Each transition is buffered in prevTransitionString and
 * prevTransitionDtoOrNull, and is written only when the next step arrives or the solver ends, so
 * pushes and invocation counts reported after a step are appended to it. States get short S-n
 * identifiers in stateToStateIDMap, which the state, transition and call stack output all share.
 */
package io.mend.analysis.utils.logger;

import ch.qos.logback.classic.Level;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DotPrinter;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.Configuration;
import io.mend.core.util.Pair;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes solver debug output into a per-thread directory.
 *
 * The output is controlled by the configured solver debug level
 * (TRACE, DEBUG, OFF, otherwise INFO) and the configured solver debug directory.
 */
public class SolverDebugMendLogger<V extends Serializable> implements ISolverDebugLogger<V> {

    private final MendLogger cfgLogger;
    private final MendLogger transitionsLogger;
    private final MendLogger transitionsJsonLogger;
    private final MendLogger transitionsMethodsLogger;
    private final MendLogger statisticsLogger;
    private final MendLogger statesLogger;
    private final MendLogger codeLogger;
    private final MendLogger dotGraphLogger;
    private final MendLogger callStackLogger;

    private static final String LONG_LINE_WITH_HYPHENS = "\n--------------------------------------------------------------------\n";

    public static <V extends Serializable> SolverDebugMendLogger<V> createSolverDebugUtils(String dirPfix) {
        return new SolverDebugMendLogger<>(dirPfix);
    }

    /**
     * Entry nodes already seen. A type's CFG and code are logged only on the first step at its
     * entry node, and the size of this set is reported as the type count in the statistics.
     */
    private final Set<ArEntryNode> entryNodes = new HashSet<>();
    /**
     * Incremented once per solver step in logTransition. It numbers the text and JSON transitions
     * and prefixes each call stack line.
     */
    private int transitionsCounter;
    private Date startTime;
    /**
     * Node of the previous step, used to detect a jump from an invocation into another type's
     * entry.
     */
    private ArNode currentNode;
    /**
     * Keyed by InvocationSite, whose generated equals and hashCode compare invocation and target.
     * Repeated jumps from the same call into the same type therefore collect their distinct entry
     * states under one key.
     */
    private final SetMultimap<InvocationSite, AnalysisState<V>> invocationsToEntryStates = HashMultimap.create();
    /**
     * Assigns S-0, S-1, ... in first-seen order. Lookups return null for states never registered,
     * and the formatters render null as blank padding.
     */
    private final Map<AnalysisState<V>, String> stateToStateIDMap = new HashMap<>();
    /**
     * True when either transition output is enabled; only then are transitions buffered.
     */
    private final boolean collectionAllTransitions;
    /**
     * Buffered text line of the last transition; empty until the first step.
     */
    private String prevTransitionString = "";
    /**
     * Invocations counted since the last buffered transition. The count is reported as FanOut and
     * reset when flushed.
     */
    private int prevTransitionFanOut = 0;
    /**
     * JSON record of the last transition; null before the first step and after it has been
     * written.
     */
    private SolverDebugTransitionDto prevTransitionDtoOrNull = null;
    private final Gson gson = new Gson();

    /**
     * Number of solver steps at each entry node, reported in ascending order in the statistics.
     */
    private final Map<ArEntryNode, Integer> entryNodesHeatMap = new HashMap<>();

    private final Set<ArType> visitedTypes = new HashSet<>();
    /**
     * The set gives quick duplicate checks, while this list keeps first-visit order for the
     * statistics.
     */
    private final List<ArType> visitedTypesByOrder = new LinkedList<>();

    /**
     * First time each entry node was reached with a given entry state. An exit step with the same
     * entry state measures its elapsed time from this moment.
     */
    private final Map<Pair<ArEntryNode, AnalysisState<V>>, Date> entryNodeAndStateAtEntryStartTimeMap = new HashMap<>();


    private SolverDebugMendLogger(String dirPfix) {
        // The thread id names both the directory and every logger, so solvers on different threads
        // write separate files.
        final var threadId = Thread.currentThread().getId();
        final var logDirectory = getLogDirectory(dirPfix, threadId);
        //noinspection ResultOfMethodCallIgnored - folders might exist, no biggie
        new File(logDirectory).mkdirs();

        final var runTimeLevel = getLogLevel();
        // Each logger receives its own threshold alongside runTimeLevel. For example,
        // transitions.txt is set up at TRACE, statistics.txt at INFO, and the call stack logger at
        // OFF.
        cfgLogger = new MendLogger("cfg-" + threadId, "cfg.txt", Level.DEBUG, "%msg", runTimeLevel, logDirectory);

        transitionsLogger = new MendLogger("transitions-" + threadId, "transitions.txt", Level.TRACE, "%msg\n", runTimeLevel, logDirectory);

        transitionsJsonLogger = new MendLogger("transitionsJson-" + threadId, "transitions.jsons", Level.TRACE, "%msg\n", runTimeLevel, logDirectory);

        transitionsMethodsLogger = new MendLogger("transitionsMethods-" + threadId, "transitionsMethods.txt", Level.DEBUG, "%msg\n", runTimeLevel, logDirectory);
        statisticsLogger = new MendLogger("statistics-" + threadId, "statistics.txt", Level.INFO, "%msg", runTimeLevel, logDirectory);
        statesLogger = new MendLogger("states-" + threadId, "states.jsons", Level.DEBUG, "%msg\n", runTimeLevel, logDirectory);
        codeLogger = new MendLogger("code-" + threadId, "code.txt", Level.DEBUG, "%msg", runTimeLevel, logDirectory);
        dotGraphLogger = new MendLogger("dot.graph-" + threadId, "dotGraph.dot", Level.DEBUG, "%msg", runTimeLevel, logDirectory);
        callStackLogger = new MendLogger("call.stack-" + threadId, "callStack.txt", Level.OFF, "%msg", runTimeLevel, logDirectory);
        // Computed once here, so the buffering decision stays fixed for the life of this logger.
        collectionAllTransitions = transitionsLogger.isEnabled() || transitionsJsonLogger.isEnabled();

        // Start of the run; the statistics report runtime as milliseconds since construction.
        startTime = new Date();
    }

    /**
     * Any configured value other than TRACE, DEBUG or OFF falls through to INFO.
     */
    private Level getLogLevel() {
        switch (Configuration.getInstance().getSolverDebugLevel()) {
            case TRACE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case OFF:
                return Level.OFF;
            default:
                return Level.INFO;
        }
    }

    /**
     * Picks the base directory in this order: the configured solver debug dir, then the configured
     * temp dir, then the JVM's java.io.tmpdir. Blank strings count as unset.
     */
    private String getLogDirectory(String dirPfix, long threadId) {
        String logDirectory = Configuration.getInstance().getSolverDebugDir();
        if(!StringUtils.isBlank(logDirectory)) {
            return logDirectory + File.separator + getLogDirName(dirPfix, threadId);
        } else {
            final var tempDirectory = Configuration.getInstance().getTempDir();
            if(!StringUtils.isBlank(tempDirectory)) {
                return tempDirectory + File.separator + getLogDirName(dirPfix, threadId);
            } else {
                return System.getProperty("java.io.tmpdir") + File.separator + getLogDirName(dirPfix, threadId);
            }
        }
    }

    /**
     * Joins the prefix, the thread id and the current local time to nanosecond precision. For
     * example, prefix x on thread 12 gives xSolverDebug_Thread12_ followed by the timestamp.
     */
    private String getLogDirName(String dirPfix, long threadId) {
        final var currentDateTime = LocalDateTime.now();
        final var formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd--HH.mm.ss.nnnnnnnnn");
        return dirPfix+"SolverDebug_Thread"+threadId+"_"+currentDateTime.format(formatter);
    }

    /**
     * Each call is one solver step. The first visit to an entry node dumps its CFG and code, the
     * step becomes the buffered transition, and then the entry-node counters and visited types are
     * updated.
     */
    @Override
    public void logSolverStep(final ArNode node, final AnalysisState<V> stateAtEntry, final AnalysisState<V> beforeTransformerState, final AnalysisState<V> afterTransformerState, final Memoization<Integer> workListSize) {
        logCfgAndCode(node);
        logTransition(node, stateAtEntry, beforeTransformerState, afterTransformerState, workListSize);
        updateEntryNodesMaps(node, stateAtEntry);
        updateVisitedTypes(node);
    }

    /**
     * The containing type may be null; it is then stored once and skipped when the statistics are
     * printed.
     */
    private void updateVisitedTypes(ArNode node) {
        ArType parent = node.getContainingType();
        if (!visitedTypes.contains(parent)) {
            visitedTypes.add(parent);
            visitedTypesByOrder.add(parent);
        }
    }

    private void updateEntryNodesMaps(ArNode node, AnalysisState<V> stateAtEntry) {
        if (node instanceof ArEntryNode entryNode) {
            // Counts every step at this entry node, including repeated ones with the same state.
            entryNodesHeatMap.merge(entryNode, 1, Integer::sum);
            var key = new Pair<>(entryNode, stateAtEntry);
            // putIfAbsent keeps the earliest time, so re-entering with an equal state does not
            // restart the clock.
            entryNodeAndStateAtEntryStartTimeMap.putIfAbsent(key, new Date());
        }
    }

    private void logCfgAndCode(ArNode node) {
        // Only the first step at each entry node logs here, so each CFG and type's code appears
        // once per entry node.
        if (node instanceof ArEntryNode entryNode && !entryNodes.contains(node)) {
            entryNodes.add(entryNode);
            if(cfgLogger.isEnabled()) {
                cfgLogger.log(getCfgByNode(entryNode));
            }
            if (codeLogger.isEnabled()) {
                final var containingType = node.getContainingType();
                var codeString = containingType.toCode(false);
                // Blank lines are stripped and a separator is appended; the qualified name is
                // written as a header above the code.
                codeString = removeEmptyLines(codeString) + LONG_LINE_WITH_HYPHENS;
                codeLogger.log("[{}]\n{}", containingType.getFullyQualifiedName(), codeString);
            }
        }
    }

    private void logTransition(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> startState, AnalysisState<V> endState, Memoization<Integer> workListSize) {
        transitionsCounter++;
        // Must run before currentNode is overwritten below, because it compares the previous node
        // with this one.
        if(hasJumpedToAnotherType(node)) {
            // The cast holds because hasJumpedToAnotherType has just checked that currentNode is
            // an ArInvocation.
            invocationsToEntryStates.put(new InvocationSite((ArInvocation) currentNode, node.getContainingType()), stateAtEntry);
        }
        currentNode = node;

        // Registering both states first gives them IDs before the method transition line and the
        // DTO look them up.
        addStateIfAbsent(stateAtEntry);
        addStateIfAbsent(endState);
        // Method-level trace: only entry and exit steps are written, and they are written
        // immediately without buffering.
        if((node instanceof ArEntryNode || node instanceof ArExitNode) && transitionsMethodsLogger.isEnabled()) {
            transitionsMethodsLogger.log(getStateTransitionString(node, stateAtEntry, endState, workListSize.get()));
        }

        if(collectionAllTransitions) {
            // Writes the previous step before this one replaces the buffer. Pushes and invocations
            // reported since that step have already been appended to it.
            flushTransitionBuffer();
            this.prevTransitionString = getStateTransitionString(node, stateAtEntry, endState, workListSize.get());

            this.prevTransitionDtoOrNull = new SolverDebugTransitionDto();
            prevTransitionDtoOrNull.transition = transitionsCounter;
            prevTransitionDtoOrNull.nodeId = node.getId();
            prevTransitionDtoOrNull.node = node.toString();
            prevTransitionDtoOrNull.stateAtEntry = stateToStateIDMap.get(stateAtEntry);
            // startState is not registered in this method, so its ID is present only if an equal
            // state was registered earlier. All three IDs are null while the states logger is off.
            prevTransitionDtoOrNull.startState = stateToStateIDMap.get(startState);
            prevTransitionDtoOrNull.endState = stateToStateIDMap.get(endState);
            prevTransitionDtoOrNull.workListSize = workListSize.get();
            prevTransitionDtoOrNull.timeStamp = System.currentTimeMillis();
            final var rt = Runtime.getRuntime();
            // Heap in use at the moment of the step, computed as total minus free memory.
            prevTransitionDtoOrNull.usedMemory = rt.totalMemory() - rt.freeMemory();
        }
    }

    private void flushTransitionBuffer() {
        // The blank check skips the empty buffer that exists before the first step.
        if(transitionsLogger.isEnabled() && !StringUtils.isBlank(this.prevTransitionString)) {
            // The fan-out is appended before writing so that it lands on the same line.
            addFanOutFactor();
            transitionsLogger.log(this.prevTransitionString);
        }
        if(transitionsJsonLogger.isEnabled() && null != this.prevTransitionDtoOrNull) {
            transitionsJsonLogger.log(this.gson.toJson(this.prevTransitionDtoOrNull));
            // Cleared so a later flush with no new step does not write the same record twice.
            this.prevTransitionDtoOrNull = null;
        }
    }

    private void addFanOutFactor() {
        // Zero means no invocations were reported, and nothing is added. For example, three
        // logInvocation calls yield FanOut[3] and fanOut 3, then the counter resets.
        if(this.prevTransitionFanOut > 0) {
            if(transitionsLogger.isEnabled()) {
                addExtraDataToTransition(String.format("FanOut[%d]", prevTransitionFanOut));
            }
            if(null != this.prevTransitionDtoOrNull) {
                this.prevTransitionDtoOrNull.fanOut = prevTransitionFanOut;
            }
            this.prevTransitionFanOut = 0;
        }
    }
    private void addExtraDataToTransition(String extraDataTransition) {
        // Does nothing before the first transition, so data reported before any step is dropped
        // from the text output.
        if(!StringUtils.isBlank(this.prevTransitionString)) {
            this.prevTransitionString = prevTransitionString + "\t" + extraDataTransition;
        }
    }

    private String removeEmptyLines(String codeString) {
        // Multiline mode anchors ^ at each line start. This removes lines holding only spaces or
        // tabs, together with their LF or CRLF line break.
        var lines = codeString.replaceAll("(?m)^[ \t]*\r?\n", "");
        return lines;
    }

    /**
     * Prints the CFG reachable from an entry node, one line per node, treating the deque's tail as
     * the next node to print. Lower-ID successors come first, and exit nodes are pushed to the
     * head so they print after every other node.
     */
    public static String getCfgByNode(final ArEntryNode node) {
        final var res = new StringBuilder();
        // A class and type header is printed only when the type belongs to a named class whose
        // name differs from the type's own.
        if (node.getContainingType().getArClass() != null && !node.getContainingType().getArClass().getName().isEmpty() && !node.getContainingType().getArClass().getName().equals(node.getContainingType().getName())) {
            res.append("\t").append(node.getContainingType().getArClass().getName()).append(".").append(node.getContainingType().getName()).append(System.lineSeparator());
        }

        final Deque<ArNode> wl = new ArrayDeque<>();
        wl.add(node);

        // Nodes are marked visited when they are queued, not when printed, so a node with several
        // predecessors is still queued and printed once.
        final Set<ArNode> visited = Sets.newHashSet(wl);
        // used to check predecessor invariant
        final Set<ArNode> printed = Sets.newHashSet();

        while (!wl.isEmpty()) {
            final var currentNode = wl.pollLast();

            // Sorting IDs in descending order and appending leaves the lowest ID at the tail, so
            // it is printed next. For example, successors 5 and 9 are added as 9 then 5, and 5 is
            // polled first.
            final List<ArNode> successorsInAppendingOrder = currentNode.getSuccessors().stream().sorted((n1, n2) -> n2.getId() - n1.getId()).toList();
            for (final var succ : successorsInAppendingOrder) {
                if (visited.add(succ)) {
                    if (succ instanceof ArExitNode) {
                        wl.addFirst(succ);
                    } else {
                        wl.add(succ);
                    }
                }
            }

            // If the last element on the work list is a join block with predecessors pending to get printed, swap to visit the next element first
            final var lastWlElement = wl.peekLast();
            // Only the two tail entries are swapped, once per printed node, so a join with pending
            // predecessors is delayed by one slot. For example, tail [..., B, J] becomes [..., J,
            // B], and B prints first.
            if(null != lastWlElement &&  lastWlElement instanceof ArJoin && !printed.containsAll(lastWlElement.getPredecessors())) {
                // only swap if there are at least 2 elements on the work list
                if(wl.size() > 1) {
                    final var saved1 = wl.pollLast();
                    final var saved2 = wl.pollLast();
                    wl.addLast(saved1);
                    wl.addLast(saved2);
                }
            }
            // The follower note is computed after queuing, so peekLast already shows which node
            // prints next.
            res.append("ID:").append(currentNode.getId()).append("\t").append(currentNode).append(mkFollowerDesignationOrEmpty(wl, currentNode)).append(System.lineSeparator());
            printed.add(currentNode);
        }
        res.append(LONG_LINE_WITH_HYPHENS);
        return res.toString();
    }

    /**
     * Returns an empty suffix when the next printed line makes the flow obvious: an exit node with
     * no successors, or a single successor that is next on the work list. Otherwise it lists all
     * successor IDs sorted, e.g. successors 9 and 5 give " -> [5, 9]", and a non-exit node with
     * none gives " -> []".
     */
    private static String mkFollowerDesignationOrEmpty(Deque<ArNode> workList, ArNode node) {
        var successors = node.getSuccessors();

        // Exit node: no successors
        if(successors.isEmpty() && node instanceof ArExitNode) {
            return "";
        }

        // 1 single successor: check if it's the next node on the work list
        if(1 == successors.size()) {
            final var lastWorkListElement = workList.peekLast();
            if(null != lastWorkListElement) {
                final var successor = successors.iterator().next();
                if (lastWorkListElement.getId() == successor.getId()) {
                    return "";
                }
            }
        }

        return " -> " + successors.stream().map(ArBase::getId).sorted().toList();
    }

    /**
     * An entry node that is not a CFG successor of the preceding invocation is treated as a jump
     * from that call site into another type.
     */
    private boolean hasJumpedToAnotherType(ArNode node) {
        return currentNode instanceof ArInvocation && node instanceof ArEntryNode && !currentNode.getSuccessors().contains(node);
    }

    /**
     * IDs follow the map's size, so the n-th distinct state gets S-(n-1), and nothing is
     * registered while the states logger is off. Each new state is also written to states.jsons as
     * one JSON object with its newlines stripped.
     */
    private void addStateIfAbsent(AnalysisState<V> state) {
        if(statesLogger.isEnabled() && !stateToStateIDMap.containsKey(state)) {
            final var stateId = String.format("S-%d", stateToStateIDMap.size());
            stateToStateIDMap.put(state, stateId);
            if (statesLogger.isEnabled()) {
                statesLogger.log("{ \"{}\": {}}", stateId, state.toJsonString().replaceAll("\n", ""));
            }
        }
    }

    /**
     * Builds a fixed-width line: counter, node, entry state, end state, worklist size and node
     * text, then an Entry/Time column. That column is filled only for exit nodes whose type's
     * entry was reached with the same entry state, e.g. an exit 12 ms after entry shows Time:12ms
     * padded to 8 characters.
     */
    private String getStateTransitionString(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> endState, int workListSize) {
        String result = String.format("[%4d]\t%s\t%s --> %s\t%s\t%s\t",
                transitionsCounter,
                formatNode(node.getId()),
                formatState(stateToStateIDMap.get(stateAtEntry)),
                formatState(stateToStateIDMap.get(endState)),
                formatWorkList(workListSize),
                formatArNode(node));

        String nodeIdStr = formatNode(null);
        String timeStr = formatTime(null);
        if (node instanceof ArExitNode) {
            ArEntryNode entryNode = node.getContainingType().getEntryNode();
            var key = new Pair<>(entryNode, stateAtEntry);
            Date startTime = entryNodeAndStateAtEntryStartTimeMap.get(key);
            if (startTime != null) {
                nodeIdStr = formatNode(entryNode.getId());
                timeStr = formatTime(new Date().getTime() - startTime.getTime());
            }
        }
        result = String.format("%s[Entry:%s, Time:%s]", result, nodeIdStr, timeStr);

        return result;
    }

    private String padRight(String s, int n) {
        // Left-justifies to width n and leaves longer strings uncut; for example, padRight("ab",
        // 4) gives ab followed by two spaces.
        return String.format("%-" + n + "s", s);
    }

    /**
     * For example, 42 becomes N-42 followed by two spaces, and null gives six spaces to keep the
     * columns aligned.
     */
    private String formatNode(Integer nodeId) {
        int maxLen = 6;
        if (nodeId == null) {
            return padRight("", maxLen);
        }
        return padRight(String.format("N-%d", nodeId), maxLen);
    }

    private String formatTime(Long time) {
        int maxLen = 8;
        if (time == null) {
            return padRight("", maxLen);
        }
        return padRight(String.format("%dms", time), maxLen);
    }

    private String formatState(String state) {
        int maxLen = 5;
        if (state == null) {
            return padRight("", maxLen);
        }
        return padRight(state, maxLen);
    }

    private String formatArNode(ArNode node) {
        // Strings longer than 147 characters keep their first 147 plus "...", which exactly fills
        // the 150 columns.
        int maxLen = 150;
        if (node == null) {
            return padRight("", maxLen);
        }
        String nodeStr = node.toString();
        if (nodeStr.length() > maxLen - 3) {
            nodeStr = nodeStr.substring(0, maxLen - 3) + "...";
        }
        return padRight(nodeStr, maxLen);
    }
    /**
     * Sizes of up to three digits stay aligned; for example, 7 gives WL[  7].
     */
    private String formatWorkList(Integer size) {
        if (size == null) {
            return "WL[   ]";
        }
        return String.format("WL[%3d]", size);
    }

    /**
     * Registers the state first, so call stacks and pushes can refer to states not yet seen in a
     * transition. The result is still null while the states logger is off.
     */
    private String getStateId(AnalysisState<V> state) {
        addStateIfAbsent(state);
        return stateToStateIDMap.get(state);
    }

    @Override
    public void logSolverEnd() {
        // Flushing first writes the final buffered transition, which would otherwise wait for a
        // next step that never comes.
        flushTransitionBuffer();
        exportStatistics();
    }

    @Override
    public void logSolverEnd(List<ArType> startTypes) {
        // The DOT graph is written after the common end steps and is built from the given start
        // types.
        logSolverEnd();
        if(dotGraphLogger.isEnabled()) {
            dotGraphLogger.log(new DotPrinter().toDot(startTypes));
        }
    }

    /**
     * The heat map is sorted by ascending count, so the most visited entry nodes end the list. The
     * reported type count is the number of distinct entry nodes seen.
     */
    private void exportStatistics() {
        if(statisticsLogger.isEnabled()) {
            final var statisticsSB = new StringBuilder();
            statisticsSB.append("Iteration counter: ").append(transitionsCounter)
                    .append("\nNumber of types encountered during analysis: ").append(entryNodes.size())
                    .append("\nStates: ").append(stateToStateIDMap.size())
                    .append("\nRuntime(ms): ").append((new Date()).getTime() - startTime.getTime());

            statisticsSB.append(LONG_LINE_WITH_HYPHENS);
            statisticsSB.append("\nEntry nodes heat map:");
            // Entry nodes heat maps
            List<Map.Entry<ArEntryNode, Integer>> orderedEntryNodesToCount = entryNodesHeatMap.entrySet()
                            .stream()
                            .sorted(Comparator.comparingInt(Map.Entry::getValue)).toList();

            for (Map.Entry<ArEntryNode, Integer> entryIdToCounter : orderedEntryNodesToCount) {
                final var entryNode = entryIdToCounter.getKey();
                final var parent = entryNode.getContainingType();
                statisticsSB.append("\n")
                    .append(padRight(entryIdToCounter.getValue().toString(), 5))
                    .append("\t")
                    .append(padRight(parent.getName(), 50))
                    .append("\t")
                    .append(padRight(parent.getFullyQualifiedName(), 50))
                    .append("\t")
                    .append(parent.getFilepathOrNull());
            }

            statisticsSB.append(LONG_LINE_WITH_HYPHENS);

            // visited types
            statisticsSB.append("\nVisited types (ordered by first appearance)\n");
            for (ArType arType : this.visitedTypesByOrder) {
                if(arType != null) {
                    statisticsSB
                            .append(padRight(arType.getFullyQualifiedName(), 50))
                            .append("\t").append(arType.getFilepathOrNull()).append("\n");
                }
            }

            // involved files
            statisticsSB.append(LONG_LINE_WITH_HYPHENS);
            statisticsSB.append("\nInvolved files (ordered by first appearance):\n");
            // distinct keeps the first occurrence, so files appear in the order their types were
            // first visited, and a null path is kept once.
            var involvedFilepaths = this.visitedTypesByOrder.stream()
                    .filter(Objects::nonNull)
                    .map(ArNode::getFilepathOrNull)
                    .distinct().toList();
            for (String involvedFilepath : involvedFilepaths) {
                statisticsSB.append(involvedFilepath);
                statisticsSB.append("\n");
            }

            statisticsSB.append(LONG_LINE_WITH_HYPHENS);
            statisticsLogger.log(statisticsSB.toString());
        }
    }

    @Override
    public void logCallStack(final Stack<Pair<Integer, AnalysisState<V>>> callStack) {
        // Writes one line per call: the transition counter followed by each frame's node ID and
        // state ID, bottom of the stack first, since Stack iterates from index 0. An empty stack
        // writes nothing.
        if(this.callStackLogger.isEnabled() && !callStack.isEmpty()) {
            final var callStackSB = new StringBuilder();
            callStackSB.append(String.format("[%d]", transitionsCounter));
            for (Pair<Integer, AnalysisState<V>> call : callStack) {
                callStackSB.append(String.format("[N-%d, %s] -> ", call.first, getStateId(call.second)));
            }
            callStackSB.delete(callStackSB.length()-4, callStackSB.length()-1);
            this.callStackLogger.log(callStackSB.toString());
        }
    }

    @Override
    public void logWorkListPush(int stmtId, AnalysisState<V> newState) {
        // The state ID is resolved once and shared by both outputs. For example, a push of node 7
        // with state S-3 adds Push[N-7   , S-3  ] to the text line.
        if(transitionsLogger.isEnabled() || transitionsJsonLogger.isEnabled()) {
            final var newStateId = formatState(getStateId(newState));
            if (transitionsLogger.isEnabled()) {
                final var nodeId = formatNode(stmtId);
                addExtraDataToTransition(String.format("Push[%s, %s]\t", nodeId, newStateId));
            }
            if (transitionsJsonLogger.isEnabled() && null != this.prevTransitionDtoOrNull) {
                // The list is created lazily, so transitions without pushes serialize without the
                // field, because Gson omits null fields by default.
                if(null == this.prevTransitionDtoOrNull.pushedNodesAndStates) {
                    this.prevTransitionDtoOrNull.pushedNodesAndStates = new LinkedList<Object>();
                }
                // The node ID and the padded state ID are stored as consecutive elements, one pair
                // per push.
                this.prevTransitionDtoOrNull.pushedNodesAndStates.add(stmtId);
                this.prevTransitionDtoOrNull.pushedNodesAndStates.add(newStateId);
            }
        }
    }

    @Override
    public void logInvocation() {
        // Counts invocations for the buffered transition; flushing turns the count into its FanOut
        // value and resets it.
        prevTransitionFanOut++;
    }

    @Data
    private static class InvocationSite {
        private final ArInvocation invocation;
        private final ArType target;

        public InvocationSite(ArInvocation invocation, ArType target) {
            this.invocation = invocation;
            this.target = target;
        }
    }

}
