package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Helps to determine which variables morally die at a {@link ArCfgNode}.
 */
@Slf4j
public class DeadVariableComputation {

    /**
     * The type whose statements are analysed; each computation instance is tied to one type.
     */
    private final ArTypeImpl arType;

    public DeadVariableComputation(final ArTypeImpl arType) {
        this.arType = arType;
    }

    /**
     * For each statement of the arType, this method computes
     * the list of variables that morally die at this statement.
     *
     */
    public void computeDeadVariables() {

        // Statements are walked in this list order in every phase, so SCC visit times depend on
        // it.
        final List<ArNode> statements = arType.getStatements();

        long lastLogMsgTimestamp = System.currentTimeMillis();
        boolean hadAProgressMessage = false;

        // creating the maps for variable <-> statement mappings and successors
        final HashMap<String, Set<ArNode>> writtenVarsMap = new HashMap<>();
        final HashMap<String, Set<ArNode>> readVarsMap = new HashMap<>();
        final HashMap<Integer, Set<ArNode>> successorsByStmt = new HashMap<>();
        // the counters are only used for progress messages
        int stmtCount = statements.size();
        int stmtNum = 0;
        // the type may not belong to a file
        final String filePath = null == arType.getArFileOrNull()
            ? "<unknown>"
            : arType.getArFileOrNull().getFilepath();

        // iterate through the statements once to populate all maps

        for (final ArNode stmt : statements) {
            ++stmtNum;
            long now = System.currentTimeMillis();
            // Progress is logged at most once every ten seconds across all four phases, since the
            // timestamp is shared.
            if (now >= lastLogMsgTimestamp + 10000) {// 10s
                hadAProgressMessage = true;
                log.info("Dead var computation for {}, init phase (1/4), stmt {}/{}", filePath, stmtNum, stmtCount);
                lastLogMsgTimestamp = now;
            }
            // for every variable: the statements where it appears
            final Set<String> readVarNames = stmt.getReadIdentifiersOrMemberNames(true);
            for (final String varName : readVarNames) {
                // A statement reading the same name several times is recorded once, because the
                // map values are sets.
                readVarsMap.computeIfAbsent(varName, x -> new HashSet<>()).add(stmt);
            }

            final Set<String> writtenVarNames = stmt.getDefinedVariables();
            for (final String varName : writtenVarNames) {
                writtenVarsMap.computeIfAbsent(varName, x -> new HashSet<>()).add(stmt);
            }

            // successors
            final Set<ArNode> succSet = stmt.getSuccessors();
            // Keyed by id, so two statements sharing an id would overwrite each other's successor
            // set here.
            successorsByStmt.put(stmt.getId(), succSet);
        }

        // Tarjan's strongly connected components algorithm, run iteratively with
        // a work list, computes for every statement the minimal visit time reachable
        // within its SCC (Strongly Connected Component). Statements sharing this
        // value with one of their successors lie in a cycle of the CFG.

        final HashMap<ArNode, Integer> stmtToMinimalReachableTime = new HashMap<>();
        int visitTime = 0;
        // marks when, while traversing the CFG, the given statement has been
        // visited for the first time
        final HashMap<ArNode, Integer> stmtToVisitTime = new HashMap<>();

        final ArrayDeque<Object> workList = new ArrayDeque<>(); // ArNodes or Runnables
        final ArrayDeque<ArNode> stack = new ArrayDeque<>(); // to remember where we are in DFS
        final HashSet<ArNode> onStack = new HashSet<>(); // statements currently on the stack

        stmtNum = 0;
        stmtCount = statements.size();
        // let's now iterate through the statements in order to identify SCCs
        for (final ArNode stmt : statements) {
            ++stmtNum;
            // Statements already visited from an earlier root are skipped as outer roots.
            if (stmtToVisitTime.containsKey(stmt)) {
                continue;
            }
            workList.addLast(stmt);
            int step = 0;

            while (!workList.isEmpty()) {
                ++step;
                long now = System.currentTimeMillis();
                if (now >= lastLogMsgTimestamp + 10000) {// 10s
                    hadAProgressMessage = true;
                    log.info("Dead var computation for {}, SCC phase (2/4), stmt {}/{}, step {}", filePath, stmtNum, stmtCount, step);
                    lastLogMsgTimestamp = now;
                }
                // Removing from the tail makes the deque a LIFO stack, so a child pushed last is
                // processed before the callbacks queued beneath it.
                Object cur_ = workList.removeLast();
                if (cur_ instanceof Runnable) {
                    ((Runnable) cur_).run();
                    continue;
                }
                final ArNode cur = (ArNode) cur_;
                if (stmtToVisitTime.containsKey(cur)) {
                    continue;
                }

                // "preorder"
                stmtToVisitTime.put(cur, visitTime);
                // The minimal reachable time starts at the node's own visit time and can only
                // decrease.
                stmtToMinimalReachableTime.put(cur, visitTime);
                ++visitTime;

                stack.push(cur);
                onStack.add(cur);

                // done in recursive method call in original algorithm:
                final Runnable afterAllChildren = () -> {
                    // A node whose minimum still equals its own visit time is the root of an SCC;
                    // everything above it on the stack belongs to that component.
                    if (Objects.equals(stmtToVisitTime.get(cur), stmtToMinimalReachableTime.get(cur))) {
                        ArNode node;
                        do {
                            node = stack.pop();
                            onStack.remove(node);
                            // Every member is stamped with the root's visit time, so equal values
                            // mean the same SCC, which is the test isInControlFlowCycle relies on.
                            stmtToMinimalReachableTime.put(node, stmtToVisitTime.get(cur));
                        } while (cur != node);
                    }
                };
                // Queued before the children so that, being removed last, it runs only after all
                // children and their callbacks have finished.
                workList.addLast(afterAllChildren);

                final Set<ArNode> succ = cur.getSuccessors();
                for (final ArNode ch : succ) {
                    // A child seen for the first time is expanded; its afterOneChild callback sits
                    // below it and runs once the child's subtree is done.
                    if (null == stmtToVisitTime.get(ch)) { // not visited yet
                        final Runnable afterOneChild = () -> {
                            stmtToMinimalReachableTime.put(cur, Math.min(
                                stmtToMinimalReachableTime.get(cur),
                                stmtToMinimalReachableTime.get(ch)));
                        };
                        workList.addLast(afterOneChild); // runs once the child has been processed
                        // If the same unvisited child is queued twice before being expanded, the
                        // second entry is skipped when it is removed.
                        workList.addLast(ch);
                    } else if (onStack.contains(ch)) {
                        // A child still on the stack is an ancestor in the current DFS, so its
                        // visit time lowers this node's minimum (back edge).
                        stmtToMinimalReachableTime.put(cur, Math.min(
                            stmtToMinimalReachableTime.get(cur),
                            stmtToVisitTime.get(ch)));
                    }
                }
            }
        }
        // at this point, the SCC computation is complete

        // we will determine the variables that would morally die at a given
        // ArCfgNode, and store them to the below map
        final HashMap<ArNode, Set<String>> stmtToDyingVars = new HashMap<>();

        // number of variables to walk, used for progress messages
        int varCount = readVarsMap.size();
        // counts the variables walked so far
        int varNum = 0;

        // for each read statement of each variable, check whether the variable
        // may be read again before being overwritten
        for (final Map.Entry<String, Set<ArNode>> e : readVarsMap.entrySet()) {
            ++varNum;
            final String varName = e.getKey();
            final Set<ArNode> readAtStmts = e.getValue();
            // A variable that is only read has no writers, so the walk below stops only at reads
            // or at the end of the CFG.
            final Set<ArNode> writtenAtStmts = writtenVarsMap.getOrDefault(varName, Set.of());
            final int stmtForVarCount = readAtStmts.size();
            int stmtForVar = 0;
            int step = 0;

            // next, we will walk the CFG for each read statement
            for (final ArNode stmt : readAtStmts) {
                ++stmtForVar;
                final ArrayList<ArNode> workList1 = new ArrayList<>();
                // The search starts from the successors, not from the read itself, so reaching
                // this statement again counts only through a cycle.
                workList1.addAll(successorsByStmt.getOrDefault(stmt.getId(), Set.of()));
                // this will be set to true in case we did find a statement where the variable is read
                boolean foundReadStmt = false;

                // the CFG only needs to be walked if the variable is read elsewhere
                // or the statement may be reached again through a cycle
                if (readAtStmts.size() > 1 || isInControlFlowCycle(stmt, stmtToMinimalReachableTime)) {
                    final HashSet<ArNode> seen = new HashSet<>();
                    while (!workList1.isEmpty()) {
                        final ArNode cur = workList1.remove(workList1.size() - 1);
                        // Each statement is expanded at most once per read statement, which bounds
                        // the walk by the CFG size.
                        if (seen.add(cur)) {
                            ++step;
                            long now = System.currentTimeMillis();
                            if (now >= lastLogMsgTimestamp + 10000) {// 10s
                                hadAProgressMessage = true;
                                log.info("Dead var computation for {}, iteration phase (3/4), var {}/{}, stmt {}/{}, step {}, worklist size {}", filePath, varNum, varCount, stmtForVar, stmtForVarCount, step, workList1.size());
                                lastLogMsgTimestamp = now;
                            }
                            // Any read of the variable, including this same statement reached
                            // through a loop, keeps the value alive.
                            if (readAtStmts.contains(cur)) {
                                // variable is still live
                                foundReadStmt = true;
                                break;
                            }
                            // A write stops the path without marking liveness, since later reads
                            // would see the new value.
                            if (writtenAtStmts.contains(cur)) {
                                // the variable is overwritten here
                                // - which means the old version died
                            } else {
                                // current statement does not yet prove that the variable is
                                // still used, so we need to look into the successors
                                // as well
                                workList1.addAll(successorsByStmt.getOrDefault(cur.getId(), Set.of()));
                            }
                        }
                    }
                }
                // A variable dies at a read only when no path reaches another read before a write.
                if (foundReadStmt) {
                    // the variable is read in a subsequent statement
                    // - it is still alive at this statement
                    continue;
                }
                // Otherwise, the current var dies at the current statement as it
                // won't be read again before being overwritten
                stmtToDyingVars.computeIfAbsent(stmt, x -> new HashSet<>()).add(varName);// goes to arCfgNode.setDyingVars
            }

        }

        // finally, we copy the information on the dying variables
        // from the stmtToDyingVars map to the {@link ArCfgNode}s

        stmtNum = 0;
        stmtCount = stmtToDyingVars.size();

        for (final Map.Entry<ArNode, Set<String>> e : stmtToDyingVars.entrySet()) {
            ++stmtNum;
            long now = System.currentTimeMillis();
            if (now >= lastLogMsgTimestamp + 10000) {// 10s
                hadAProgressMessage = true;
                log.info("Dead var computation for {}, collection phase (4/4), stmt {}/{}", filePath, stmtNum, stmtCount);
                lastLogMsgTimestamp = now;
            }
            final ArNode stmt = e.getKey();
            final Set<String> dyingVars = e.getValue();
            // Only CFG nodes can hold dying variables; results for other statement kinds are
            // dropped.
            if (stmt instanceof ArCfgNode) {
                ((ArCfgNode) stmt).setDyingVars(dyingVars);
            }
        }

        if (hadAProgressMessage) {
            // completion is only reported if progress was reported
            log.info("Finished adding dying tmp vars for {}", filePath);
        }
    }

    /**
     * True when the statement shares an SCC value with one of its successors. A self-loop
     * qualifies because the statement is its own successor. Throws if a statement or successor
     * never got a value.
     */
    private static boolean isInControlFlowCycle(
            final ArNode stmt,
            final HashMap<ArNode, Integer> stmtToMinimalReachableVisitTime) {
        // is in the same strongly connected component as at least one
        // of its successors
        final int stmtMinVisitTime = stmtToMinimalReachableVisitTime.get(stmt);
        for (final ArNode succ : stmt.getSuccessors()) {
            final int succMinVisitTime = stmtToMinimalReachableVisitTime.get(succ);
            if (stmtMinVisitTime == succMinVisitTime) {
                return true;
            }
        }
        return false;
    }
}
