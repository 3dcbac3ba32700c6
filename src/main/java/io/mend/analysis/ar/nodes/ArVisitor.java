/*
 * Supplies default handling for a visitor over AR nodes, with one visit overload per node kind
 * plus a breadth-first walk of a type's graph. Each typed overload casts its node and forwards it
 * to a broader overload, and the ArNode overload at the end of every chain throws
 * UnsupportedOperationException. A subclass therefore overrides only the node kinds it handles,
 * and any other kind fails at runtime. bfsVisit starts at a type's entry node, follows successors
 * breadth-first, and hands each newly reached node to its accept method with this visitor and the
 * caller's data.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportAllReceiver;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.graph.GraphIterations;

/**
 * T is what each visit returns and R is a caller-supplied argument, passed unchanged through every
 * forwarding overload and into bfsVisit's callbacks.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ArVisitor<T, R> {

    public T visit(final ArEntryNode f, final R data) {
        // The cast picks the ArNode overload at compile time, so the call does not recurse into
        // this method. Every default below forwards the same way.
        return this.visit((ArNode) f, data);
    }

    public T visit(final ArFile f, final R data) {
        return this.visit((ArNode) f, data);
    }

    public T visit(final ArMethod method, final R data) {
        return this.visit((ArNode) method, data);
    }

    public T visit(final ArClass arClass, final R data) {
        return this.visit((ArNode) arClass, data);
    }

    public T visit(final ArAssignment assignment, final R data) {
        return this.visit((ArNode) assignment, data);
    }

    public T visit(final ArAssignmentCopyProperties assignment, final R data) {
        // Copy-properties assignments forward to the ArAssignment overload rather than straight to
        // ArNode. A subclass that overrides only the assignment visit also receives these nodes,
        // and only the ArNode fallback would throw for them.
        return this.visit((ArAssignment) assignment, data);
    }

    public T visit(final ArImport importNode, final R data) {
        return this.visit((ArNode) importNode, data);
    }

    public T visit(final ArMethodInvocation methodInvocation, final R data) {
        return this.visit((ArNode) methodInvocation, data);
    }

    public T visit(final ArSyntheticInvocation classInitializer, final R data) {
        return this.visit((ArNode) classInitializer, data);
    }

    public T visit(final ArIdentifier identifier, final R data) {
        return this.visit((ArNode) identifier, data);
    }

    public T visit(final ArLiteral<?> literal, final R data) {
        return this.visit((ArNode) literal, data);
    }

    public T visit(final ArReturn returnNode, final R data) {
        return this.visit((ArNode) returnNode, data);
    }

    public T visit(final ArMemberExpression memberExpression, final R data) {
        return visit((ArNode) memberExpression, data);
    }

    public T visit(final ArImportAll importAll, final R data) {
        return visit((ArNode) importAll, data);
    }

    public T visit(final ArImportAllReceiver importAllReceiver, final R data) {
        return visit((ArNode) importAllReceiver, data);
    }

    public T visit(final ArUnpackArgument unpackArgument, final R data) {
        return visit((ArNode) unpackArgument, data);
    }

    public T visit(final ArNode node, final R data) {
        // This is the end of every default chain, so reaching it means no overload on the path for
        // this node's kind was overridden.
        throw new UnsupportedOperationException();
    }

    public T visit(final ArTest node, final R data) {
        return this.visit((ArNode) node, data);
    }

    public T visit(final ArJoin joinNode, final R data) {
        return this.visit((ArNode) joinNode, data);
    }

    public T visit(final ArEmptyType node, final R data) {
        return this.visit((ArNode) node, data);
    }

    public T visit(final ArInvocation node, final R data) {
        return this.visit((ArNode) node, data);
    }

    public T visit(final ArObjectInitializer objectInitializer, final R data) {
        return this.visit((ArNode) objectInitializer, data);
    }

    public T visit(final ArExitNode exitNode, final R data) {
        return this.visit((ArNode) exitNode, data);
    }

    public T visit(final ArExternalType externalType, final R data) {
        return this.visit((ArNode) externalType, data);
    }

    public T visit(final ArNoop noop, final R data) {
        return this.visit((ArNode) noop, data);
    }

    // Nothing returned by the visits is collected here. A subclass that needs results must gather
    // them in its own state or in data.
    public void bfsVisit(final ArType type, final R data) {
        // Sorting the successors fixes the order of siblings however getSuccessors orders them,
        // which makes the visit order repeatable. Stream sorting needs the nodes to be Comparable,
        // or it throws ClassCastException.
        GraphIterations.<ArNode>bfs(arNode -> arNode.getSuccessors().stream().sorted().toList())
            .setOnNewNode(arNode -> arNode.accept(this, data))
            .iterate(type.getEntryNode());
    }

    public T visit(final ArImportIntoState node, final R data) {
        return this.visit((ArNode) node, data);
    }
}
