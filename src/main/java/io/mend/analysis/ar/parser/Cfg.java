/*
 * Builds control-flow graphs of ArNode statements piece by piece. A graph is an entry node, a set
 * of exits that fall through to whatever is appended next, and a numbering of its nodes in the
 * order they were added. Appending with add or connectTo links every current exit to the other
 * graph's entry and shifts the other graph's numbers past this one's, so the numbers follow
 * sequential order. Once a graph is complete, cleanOutNoopsAndUnreachableNodes splices out no-op
 * and unreachable nodes, and setNodesExecutionOrder copies the numbers onto the nodes.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cfg {
    /**
     * First node executed; the edges themselves are kept on the nodes, and this class only records
     * the endpoints.
     */
    private final ArNode entry;
    /**
     * Nodes after which control falls through; an empty set means nothing appended later is
     * connected, as with mkNotFallingThrough.
     */
    private final Set<ArNode> exits;

    /**
     * Numbers are 1-based and follow insertion order; nodes put into exits directly, as by
     * replaceExitsBy, get no number here.
     */
    private final Map<ArNode, Integer> nodeToExecutionOrder = new HashMap<>();

    private Cfg(ArNode entry, Set<ArNode> exits) {
        this.entry = entry;
        this.exits = exits;
        // With putIfAbsent each node is counted once, so with size()+1 the entry gets 1 and any
        // exits get 2, 3 and so on in set iteration order.
        nodeToExecutionOrder.putIfAbsent(entry, nodeToExecutionOrder.size() + 1);
        exits.forEach(exit -> nodeToExecutionOrder.putIfAbsent(exit, nodeToExecutionOrder.size() + 1));
    }

    /**
     * Returns the live key view, so later additions and removals show through it.
     */
    public Set<ArNode> getArNodes() {
        return nodeToExecutionOrder.keySet();
    }

    public ArNode getEntry() {
        return entry;
    }

    /**
     * The live set, not a copy; changing it changes this graph's exits.
     */
    public Set<ArNode> getLiveExits() {
        return exits;
    }

    public int getSize() {
        return nodeToExecutionOrder.size();
    }

    public void replaceExitsBy(final ArNode newExit) {
        exits.clear();
        exits.add(newExit);
    }

    public void replaceExitsBy(final Collection<ArNode> newExits) {
        exits.clear();
        exits.addAll(newExits);
    }

    /**
     * Empty graph: a fresh no-op that is both entry and only exit, so anything appended is
     * connected after the no-op; isTrivial is true for it.
     */
    public static Cfg mk() {
        Cfg result = mkNotFallingThrough();
        result.exits.add(result.entry);
        return result;
    }

    /**
     * One-node graph in which the node is both entry and exit and has number 1.
     */
    public static Cfg mk(ArNode arStmtNode) {
        Cfg result = mkNotFallingThrough(arStmtNode);
        result.exits.add(arStmtNode);
        return result;
    }

    public static Cfg mkNotFallingThrough() {
        return mkNotFallingThrough(new ArNoopImpl());
    }

    /**
     * Entry only and no exits, so connectTo links nothing after it.
     */
    public static Cfg mkNotFallingThrough(ArNode arNode) {
        return new Cfg(arNode, new HashSet<>());
    }

    /**
     * Fan-out: a new no-op entry connects to each node and every node is an exit, so whatever is
     * appended later follows all of them; for nodes a and b, the entry is 1, a is 2 and b is 3.
     */
    public static Cfg mk(Collection<ArNode> nodes) {
        Cfg result = mkNotFallingThrough();
        result.exits.addAll(nodes);
        for (ArNode n : nodes) {
            result.nodeToExecutionOrder.putIfAbsent(n, result.nodeToExecutionOrder.size() + 1);
            result.entry.connect(n);
        }
        return result;
    }

    /**
     * Iterative depth-first walk from the entry over successor edges; accu is cleared first and
     * receives each reachable node once, while seen stops cycles.
     */
    public void fillInFwdReachableNodes(Collection<ArNode> accu) {
        accu.clear();
        Set<ArNode> seen = new HashSet<>();
        List<ArNode> work = new ArrayList<>(Set.of(entry));
        while (!work.isEmpty()) {
            ArNode cur = work.remove(work.size()-1);
            if (seen.add(cur)) {
                accu.add(cur);
                work.addAll(cur.getSuccessors());
            }
        }
    }

    /**
     * Appends a single node, which becomes the only exit.
     */
    public void add(final ArNode statement) {
        add(mk(statement));
    }

    /**
     * Sequential composition: after linking, this graph's exits are replaced by other's, so the
     * next add continues after other.
     */
    public void add(final Cfg other) {
        this.connectTo(other);
        exits.clear();
        exits.addAll(other.exits);
    }

    /**
     * Links the graphs without touching exits. Each node of other gets its own number plus this
     * graph's size before the merge, so with 3 nodes here, other's entry (1) becomes 4; a node
     * already present keeps its number. sorted() uses the nodes' natural ordering.
     */
    public void connectTo(final Cfg other) {
        int thisOriginalSize = this.getSize();
        Set<ArNode> otherNodes = other.nodeToExecutionOrder.keySet();
        otherNodes.stream().sorted().forEachOrdered(node -> nodeToExecutionOrder.putIfAbsent(
                node, other.nodeToExecutionOrder.get(node) + thisOriginalSize));
        for (ArNode exitOfThis : this.exits) {
            exitOfThis.connect(other.entry);
        }
    }

    /**
     * True only for the shape mk() produces: a no-op that is its own only exit.
     */
    public boolean isTrivial() {
        return Set.of(this.entry).equals(this.exits) && this.entry instanceof ArNoop;
    }

    /**
     * Appends the code that computes the expression, then the expression's own node only if
     * ArUtils says it might have side effects, so a result node without effects stays out of the
     * flow.
     */
    public void add(final Expr xpr) {
        this.add(xpr.cfg());
        if (null != xpr.arOrNull() && ArUtils.mightHaveSideEffects(xpr.arOrNull())) {
            this.add(xpr.arOrNull());
        }
    }

    /**
     * Numbers can have gaps after cleanOutNoopsAndUnreachableNodes, because removed nodes are not
     * renumbered.
     */
    public void setNodesExecutionOrder() {
        this.nodeToExecutionOrder.forEach(ArNode::setExecutionOrder);
    }

    /**
     * Visits every node linked to the entry through successor or predecessor edges, which includes
     * nodes that only point into the graph. It splices out each node that is a no-op or is not
     * forward-reachable from the entry, wiring its predecessors straight to its successors. result
     * is used only to collect the updated exits, which replace this.exits at the end.
     */
    public void cleanOutNoopsAndUnreachableNodes() {
        // The entry is reachable, so if it were a no-op it would be spliced out while this.entry
        // still referred to it.
        assert !(entry instanceof ArNoop);
        Set<ArNode> fwdReachable = new HashSet<>(); fillInFwdReachableNodes(fwdReachable);
        Cfg result = mkNotFallingThrough(this.entry);
        result.exits.addAll(exits);
        List<ArNode> work = new ArrayList<>(List.of(entry));
        Set<ArNode> seen = new HashSet<>(work);
        l1: while (!work.isEmpty()) {
            ArNode candidate = work.remove(work.size()-1);
            candidate.getSuccessors().forEach(succ -> { if (seen.add(succ)) work.add(succ); });
            candidate.getPredecessors().forEach(pred -> { if (seen.add(pred)) work.add(pred); });
            boolean isFwdReachable = fwdReachable.contains(candidate);
            // Reachable real statements stay.
            if (isFwdReachable && !(candidate instanceof ArNoop)) continue;
            Set<ArNode> successorsOfCandidate = candidate.getSuccessors();
            Set<ArNode> predecessorsOfCandidate = candidate.getPredecessors();
            // A reachable no-op with zero or several successors that a test reaches by a true or
            // false edge cannot pass that branch on to a single successor, so it stays; with
            // exactly one successor the branch kind is moved further below.
            if (isFwdReachable && 1 != successorsOfCandidate.size()) {
                for (ArNode pred : predecessorsOfCandidate) {
                    if (pred instanceof ArTest) {
                        ArTest arTestPred = (ArTest) pred;
                        Set<ArNode.SuccessorType> successorTypes = arTestPred.getSuccessorTypes(candidate);
                        if (successorTypes.contains(ArNode.SuccessorType.ON_FALSE) || successorTypes.contains(ArNode.SuccessorType.ON_TRUE)) {
                            // keep this noop, otherwise the branch of the test would be lost
                            continue l1;
                        }
                    }
                }
            }
            // at this point, we know candidate to be either unreachable or a noop
            for (ArNode successorOfCandidate : successorsOfCandidate) {
                // Each successor now has the candidate's predecessors in place of the candidate,
                // and the next loop does the same for each predecessor's successors.
                successorOfCandidate.addToPredecessors(predecessorsOfCandidate);
                successorOfCandidate.removeFromPredecessors(candidate);
            }
            for (ArNode predecessorOfCandidate : predecessorsOfCandidate) {
                predecessorOfCandidate.addToSuccessors(successorsOfCandidate);
                predecessorOfCandidate.removeFromSuccessors(candidate);
            }
            // A removed exit is replaced by its predecessors, so control still falls through from
            // the nodes that remain before it.
            if (result.exits.remove(candidate)) {
                result.exits.addAll(predecessorsOfCandidate);
            }
            // With a lone successor, each test predecessor is connected to it with the same
            // successor types, such as ON_TRUE, that the test had towards the candidate, so the
            // branch kind is kept on the new edge.
            if (1 == successorsOfCandidate.size()) {
                ArNode successorOfCandidate = successorsOfCandidate.iterator().next();
                for (ArNode pred : predecessorsOfCandidate) {
                    if (pred instanceof ArTest) {
                        ArTest arTestPred = (ArTest) pred;
                        Set<ArNode.SuccessorType> successorTypes = arTestPred.getSuccessorTypes(candidate);
                        arTestPred.connect(successorOfCandidate, successorTypes);
                    }
                }
            }
            // The removed node loses its number.
            nodeToExecutionOrder.remove(candidate);
        }
        this.exits.clear();
        this.exits.addAll(result.exits);
    }
}
