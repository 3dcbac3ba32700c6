/*
 * A branching control-flow node that tests an identifier and records which successor runs on true
 * and which on false. connect adds an ordinary successor edge and then assigns it to one or both
 * branch slots. getSuccessorTypes reads those slots back by identity, and disconnect clears the
 * matching slots before removing the edge on both sides.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.proxy.ArTestProxy;

import java.io.Serial;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArTestImpl extends ArCfgNodeImpl implements ArTest {

    @Serial
    private static final long serialVersionUID = 5534515677161232392L;

    /**
     * Its source range becomes this node's range at construction.
     */
    private ArIdentifier testingIdentifier;

    /**
     * Set only by connect and cleared by disconnect; null until then.
     */
    @Getter
    private ArNode onTrueNode;
    @Getter
    private ArNode onFalseNode;

    public ArTestImpl(ArIdentifier testingIdentifier) {
        if (testingIdentifier == null) {
            log.warn("Concurrency: testingIdentifier is null for Object: {}. File: {}",
                    this.getClass().getSimpleName(), this.getArFileOrNull().getFilepath());
        }
        this.testingIdentifier = testingIdentifier;
        this.setArRange(testingIdentifier.getArRange());
    }

    @Override
    public ArIdentifier getTestingIdentifier() {
        if (testingIdentifier == null) {
            log.warn("Concurrency: testingIdentifier is null for Object: {}. File: {}",
                    this.getClass().getSimpleName(), this.getArFileOrNull().getFilepath());
        }
        return testingIdentifier;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Set<SuccessorType> getSuccessorTypes(ArNode successor) {
        assert successor instanceof ArNodeImpl;
        // Compares by reference, so a successor used for both branches gets both types and a node
        // that is neither gets an empty set; the result is an unmodifiable copy.
        final var result = new HashSet<SuccessorType>();
        if (successor == this.onTrueNode) {
            result.add(SuccessorType.ON_TRUE);
        }
        if (successor == this.onFalseNode) {
            result.add(SuccessorType.ON_FALSE);
        }
        return Set.copyOf(result);
    }

    @Override
    public void connect(ArNode target, Set<SuccessorType> successorTypes) {
        assert target instanceof ArNodeImpl;
        // The plain edge is added first, so the node becomes a successor even if successorTypes
        // names no branch; a later call with the same type overwrites the previous target of that
        // slot.
        this.connect(target);
        if (successorTypes.contains(SuccessorType.ON_TRUE)) {
            this.onTrueNode = target;
        }
        if (successorTypes.contains(SuccessorType.ON_FALSE)) {
            this.onFalseNode = target;
        }
    }

    @Override
    public List<ArNode> getChildren() {
        return List.of(testingIdentifier);
    }

    @Override
    public String toString() {
        // Branch targets appear by node id, or as null when a slot is empty.
        return "Test Node for " + this.testingIdentifier + " then:" + mkId(this.onTrueNode) + " else:" + mkId(this.onFalseNode);
    }

    private static String mkId(ArNode arStmt) {
        return null == arStmt ? "null" : Integer.toString(arStmt.getId());
    }

    @Override
    public void disconnect(ArNode target) {
        assert target instanceof ArNodeImpl;
        // Both slots are checked because one node may fill both branches.
        if (this.onTrueNode == target) {
            this.onTrueNode = null;
        }
        if (this.onFalseNode == target) {
            this.onFalseNode = null;
        }
        // The edge is removed from this node's successors and from the target's predecessors, so
        // both sides of the link stay consistent.
        this.removeFromSuccessors(target);
        target.removeFromPredecessors(this);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArTestProxy(this);
    }
}
