package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public interface ArNode extends ArBase {

    /**
     * Returns the execution order.
     *
     * @return the position of this node in the execution order
     */
    int getExecutionOrder();

    /**
     * Sets the execution order.
     *
     * @param i the execution order of the node
     */
    void setExecutionOrder(int i);

    <T, R> T accept(ArVisitor<T, R> visitor, R arg);

    // Navigation

    List<ArNode> getChildren();

    /**
     * When onlyIdentifiers is true, member names, method names and string literals are left out.
     */
    Set<String> getReadIdentifiersOrMemberNames(boolean onlyIdentifiers);

    Set<String> getDefinedVariables();

    /**
     * Accepts either an identifier or a plain name; any other type fails the cast with
     * ClassCastException.
     */
    default String getVariableOrMemberName(Object v) {
        String name;
        if (v instanceof ArIdentifier ai) {
            name = ai.getName();
        } else {
            name = (String) v;
        }
        return name;
    }

    // Alterations

    /// Connects to let 'this' ArNode point to 'successor' while adding 'predecessor' to the 'successor' as predecessor.
    void connect(ArNode other);

    /// see other method
    void connect(ArNode other, Set<SuccessorType> successorType);

    /**
     * Several types can label the same edge, for example a node reached both on true and on
     * exception.
     */
    Set<SuccessorType> getSuccessorTypes(ArNode other);

    // Changes the predecessors and successors relations in such a way, that any link between 'this' and 'other' is removed.
    void disconnect(ArNode other);

    // Type checks

    boolean isInstance(Class<?>... classes);

    /**
     * Returns the enclosing statement, or null when there is none.
     */
    ArNode getStatementOrNull();

    // Position

    void setArRange(ArRange newRange);

    void setStartPosition(ArPosition start);

    void setEndPosition(ArPosition end);

    ArRange getArRange();

    // Types

    void resetDirectlyContainedArTypesCache();

    List<ArType> getDirectlyContainedArTypes();

    List<ArType> getDirectlyContainedArTypes(String filterContained);

    ArFile getArFileOrNull();

    // Deep copy

    List<ArNode> getDescendantsCopy();

    // Traversal

    void preOrderDfsTraversal(Consumer<ArNode> visitor);

    // Variables

    Set<ArIdentifier> getReferencedIdentifiers();

    /**
     * The flag controls whether reads of temporary variables are counted alongside other data.
     */
    Set<DataInstance> getReadDataInstances(boolean alsoTempVars);

    // code

    String toCode();
    /**
     * The one-argument form only controls whether nested types are printed in full; the
     * two-argument form also controls whether import paths are printed.
     */
    String toCode(boolean shouldPrintSubtypes);
    String toCode(boolean shouldPrintSubtypes, boolean shouldPrintImportPath);
    String toCodeContainingType();
    /**
     * Null when the node is not attached to a file.
     */
    String getFilepathOrNull();

    // getters

    List<ArType> getAncestors();

    /**
     * Predecessors and successors form the control-flow edges, separate from the parent and child
     * tree structure.
     */
    Set<ArNode> getPredecessors();

    void addToPredecessors(ArNode predecessor);

    void addToPredecessors(Collection<ArNode> predecessors);

    void removeFromPredecessors(ArNode predecessor);

    void clearPredecessors();

    void setPredecessors(Collection<ArNode> predecessors);

    Set<ArNode> getSuccessors();

    void addToSuccessors(ArNode successor);

    void addToSuccessors(Collection<ArNode> successor);

    void removeFromSuccessors(ArNode successor);

    void clearSuccessors();

    void setSuccessors(Collection<ArNode> successor);

    /**
     * Picks one successor without a defined choice among several; callers should not rely on which
     * one.
     */
    ArNode getAnySuccessor();

    /**
     * Returns the parent of this node, or 'null'.
     */
    ArNode getParent();

    ArType getContainingType();

    ArClass getContainingClass();

    ArPosition getStartPosition();

    ArPosition getEndPosition();

    /**
     * The full-expression positions are kept apart from the start and end positions, so they can
     * describe a different span of source.
     */
    ArPosition getStartFullExpressionPosition();

    ArPosition getEndFullExpressionPosition();

    /**
     * Returns null until the contained types have been computed;
     * resetDirectlyContainedArTypesCache clears them again.
     */
    List<ArType> getCachedDirectlyContainedArTypesOrNull();

    void setParent(ArNode newParent);

    void setStartFullExpressionPosition(ArPosition exprStart);

    void setEndFullExpressionPosition(ArPosition exprEnd);

    // position checks

    boolean containsPosition(int row, int col);

    /**
     * Checks the query against this node's start rather than whether the node contains it.
     */
    boolean isStartPosition(int row, int col);

    // generic data structure

    /**
     * Can be used to store per-node data explicitly related to the node's language.
     */
    void setLanguageSpecificData(String key, Serializable data);
    /**
     * Returns null when no data was stored under the key; values must be Serializable because
     * nodes are.
     */
    Serializable getLanguageSpecificDataOrNull(String key);

    default ArNodeImpl getArNodeImpl() {
        // Only node implementations override this, so calling it on a proxy or other ArNode
        // throws.
        throw new UnsupportedOperationException("Cannot getArNodeImpl: for class" + this.getClass().getSimpleName());
    }

    /**
     * Edge labels: ON_TRUE and ON_FALSE for branches, ON_EXCEPTION for edges taken when an
     * exception is thrown.
     */
    enum SuccessorType {
        UNCONDITIONAL,
        ON_TRUE,
        ON_FALSE,
        ON_EXCEPTION
    }
}
