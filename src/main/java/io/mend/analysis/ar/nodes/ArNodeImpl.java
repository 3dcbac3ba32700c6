/*
 * Serves as the base node of an analysis tree that is also a control-flow graph. Parent links form
 * the containment tree that upward walks (containing type, class, file, statement) follow, while
 * getChildren drives downward walks such as descendants, DFS and read-data collection. Predecessor
 * and successor sets hold the CFG edges; they are transient, so after deserialization they are
 * null and are rebuilt lazily through the containing file, while successorIds, which is
 * serialized, is refilled after every successor change. Read-name results and directly contained
 * types are cached per node, the latter behind a soft reference.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArTypeImpl;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serial;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ArNodeImpl extends ArBaseImpl implements ArNode {
    /**
     * Indentation width handed to every ArPrinter created by the toCode variants.
     */
    private static final int INDENT_STEP = 4;
    @Serial
    private static final long serialVersionUID = 321526798381315928L;

    /**
     * Memoized result of getReadIdentifiersOrMemberNames for onlyIdentifiers true; null means not
     * yet computed, and once filled it is reused as is.
     */
    private transient Set<String> usedIdentifiers = null;
    /**
     * Same memo for onlyIdentifiers false, kept apart because the two modes collect different
     * names.
     */
    private transient Set<String> usedIdentifiersOrMemberNames = null;
    /**
     * CFG edges kept sorted by the nodes' own ordering, which also removes duplicates; a null
     * value (after deserialization) makes getPredecessors rebuild it.
     */
    private transient TreeSet<ArNode> predecessorsCache = new TreeSet<>();
    private transient TreeSet<ArNode> successorsCache = new TreeSet<>();
    /**
     * Ids of the current successors; every method that changes successorsCache calls
     * updateSuccessorIds so the two stay in step.
     */
    @Getter
    private final Set<Integer> successorIds = new HashSet<>();
    @Getter
    private ArNode parent;
    @Getter
    @Setter
    private int executionOrder = 0;
    @Getter
    private ArPosition startPosition;
    @Getter
    private ArPosition endPosition;
    @Getter
    @Setter
    private ArPosition startFullExpressionPosition;
    @Getter
    @Setter
    private ArPosition endFullExpressionPosition;

    /**
     * Softly cached directly contained types, dropped by {@link #resetDirectlyContainedArTypesCache()}.
     */
    private transient SoftReference<List<ArType>> cachedDirectlyContainedArTypes;

    /**
     * Created only when the first non-null value is stored, so nodes without such data carry no
     * map.
     */
    private Map<String, Serializable> languageSpecificData;

    /**
     * A null value removes the key; when no map exists yet, a null value returns at once and a
     * non-null value creates the map before storing it.
     */
    public void setLanguageSpecificData(final String key, final Serializable valueOrNull) {
        // Labeled block: break leaves it right after creating the map so the value is then stored
        // by the code below.
        CHECK:
        {
            if (null == languageSpecificData) {
                if (null == valueOrNull) {
                    return;
                } else {
                    languageSpecificData = new HashMap<>();
                    break CHECK;
                }
            }
        }
        if (null == valueOrNull) {
            languageSpecificData.remove(key);
        } else {
            languageSpecificData.put(key, valueOrNull);
        }
    }

    /**
     * Returns null both when no map exists and when the key is absent.
     */
    public Serializable getLanguageSpecificDataOrNull(final String key) {
        if (null == languageSpecificData) {
            return null;
        }
        return languageSpecificData.get(key);
    }

    /**
     * Never computes: returns null if the cache was never filled, was reset, or the garbage
     * collector cleared the soft reference.
     */
    public List<ArType> getCachedDirectlyContainedArTypesOrNull() {
        final var cached = cachedDirectlyContainedArTypes;
        return null == cached ? null : cachedDirectlyContainedArTypes.get();
    }

    /**
     * @return the closest containing type.
     */
    public ArType getContainingType() {
        // Starts at the parent, so a type node yields its enclosing type, not itself; returns null
        // when no ancestor is a type.
        var cur = (ArNode) this;
        for (; ; ) {
            final var next = cur.getParent();
            if (null == next || next instanceof ArType) {
                return (ArType) next;
            }
            cur = next;
        }
    }

    /**
     * @return the closest containing class.
     */
    public ArClass getContainingClass() {
        // Same upward walk as getContainingType but stops only at a class; null when none is
        // found.
        var cur = (ArNode) this;
        for (; ; ) {
            final var next = cur.getParent();
            if (null == next || next instanceof ArClass) {
                return (ArClass) next;
            }
            cur = next;
        }
    }

    @Override
    public void addToPredecessors(final ArNode arNode) {
        assert arNode instanceof ArNodeImpl;
        // One-sided: the other node's successor set is not touched, so callers must keep both ends
        // consistent, as connect does.
        predecessorsCache.add(arNode);
    }

    @Override
    public void addToPredecessors(final Collection<ArNode> arNodes) {
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeImpl);
        predecessorsCache.addAll(arNodes);
    }

    @Override
    public void removeFromPredecessors(final ArNode arNode) {
        assert arNode instanceof ArNodeImpl;
        predecessorsCache.remove(arNode);
    }

    @Override
    public void clearPredecessors() {
        predecessorsCache.clear();
    }

    @Override
    public void addToSuccessors(final ArNode arNode) {
        assert arNode instanceof ArNodeImpl;
        // Exit nodes must stay without successors; checked only when assertions are enabled.
        assert !(this instanceof ArExitNode);
        successorsCache.add(arNode);
        // Keeps successorIds matching the successor set.
        updateSuccessorIds();
    }

    @Override
    public void addToSuccessors(final Collection<ArNode> arNodes) {
        assert arNodes.stream().allMatch(x -> x instanceof ArNodeImpl);
        assert !(this instanceof ArExitNode);
        successorsCache.addAll(arNodes);
        updateSuccessorIds();
    }

    @Override
    public void removeFromSuccessors(final ArNode arNode) {
        assert arNode instanceof ArNodeImpl;
        this.successorsCache.remove(arNode);
        updateSuccessorIds();
    }

    @Override
    public void clearSuccessors() {
        successorsCache.clear();
        updateSuccessorIds();
    }


    @Override
    public void setParent(final ArNode astParent) {
        assert astParent == null || astParent instanceof ArNodeImpl;
        this.parent = astParent;
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Set<String> getReadIdentifiersOrMemberNames(final boolean onlyIdentifiers) {
        if (null == (onlyIdentifiers ? usedIdentifiers : usedIdentifiersOrMemberNames)) {
            final var baseSetAccu = new HashSet<DataInstance>();
            collectReadIdentifiersAndMemberNames(this, baseSetAccu, onlyIdentifiers, true, false);
            final var result = baseSetAccu.stream().map(DataInstance::getName).collect(Collectors.toCollection(LinkedHashSet::new));
            if (onlyIdentifiers) {
                usedIdentifiers = result;
            } else {
                usedIdentifiersOrMemberNames = result;
            }
        }
        // Returns a fresh copy so callers cannot alter the cached set.
        return new LinkedHashSet<>(onlyIdentifiers ? usedIdentifiers : usedIdentifiersOrMemberNames);
    }

    /**
     * @return the variables that are defined by this node
     */
    @Override
    public Set<String> getDefinedVariables() {
        final Set<String> defined = new HashSet<>();
        if (this instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier lhs) {
            defined.add(lhs.getName());
        } else if (this instanceof ArInvocation invocation && null != invocation.getIdentifierForResultOrNull()) {
            defined.add(invocation.getIdentifierForResultOrNull().getName());
        } else if (this instanceof ArEntryNode entry && entry.getContainingType() instanceof ArMethod arMethod) {
            defined.addAll(arMethod.getParameters());
        }
        // The shared immutable empty set when nothing is defined, otherwise a modifiable HashSet.
        return defined.isEmpty() ? Set.of() : defined;
    }

    @Override
    public void connect(final ArNode target) {
        assert target instanceof ArNodeImpl;
        this.successorsCache.add(target);
        target.addToPredecessors(this);
        updateSuccessorIds();
    }

    @Override
    public void connect(final ArNode target, final Set<SuccessorType> successorTypes) {
        assert target == null || target instanceof ArNodeImpl;
        connect(target);
    }

    @Override
    public Set<SuccessorType> getSuccessorTypes(final ArNode successor) {
        assert successor == null || successor instanceof ArNodeImpl;
        return Set.of(SuccessorType.UNCONDITIONAL);
    }

    @Override
    public void disconnect(final ArNode target) {
        assert target instanceof ArNodeImpl;
        this.successorsCache.remove(target);
        ((ArNodeImpl) target).predecessorsCache.remove(this);
        updateSuccessorIds();
    }

    @Override
    public boolean isInstance(final Class<?>... classes) {
        return Arrays.stream(classes).anyMatch(c -> c.isInstance(this));
    }

    @Override
    public ArNode getStatementOrNull() {
        var cur = (ArNode) this;
        do {
            final var astParent = cur.getParent();
            if (astParent instanceof ArType) {
                return cur instanceof ArType ? null : cur;
            }
            cur = astParent;
        } while (null != cur);
        return null;
    }

    @Override
    public void setArRange(final ArRange arRange) {
        // A null range leaves the current positions unchanged.
        if (arRange != null) {
            setStartPosition(arRange.getStart());
            setEndPosition(arRange.getEnd());
        }
    }

    @Override
    public void setStartPosition(final ArPosition startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public void setEndPosition(final ArPosition endPosition) {
        this.endPosition = endPosition;
    }

    @Override
    public ArRange getArRange() {
        return ArRange.of(getStartPosition(), getEndPosition());
    }

    @Override
    public void resetDirectlyContainedArTypesCache() {
        cachedDirectlyContainedArTypes = null;
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes() {
        List<ArType> result;
        if (null == cachedDirectlyContainedArTypes || null == (result = cachedDirectlyContainedArTypes.get())) {
            cachedDirectlyContainedArTypes = new SoftReference<>(result = computeDirectlyContainedArTypes());
        }
        return result;
    }

    /**
     * A type child (other than literals and empty types) is taken without looking inside it; any
     * other child, literals and empty types included, is searched through recursively, so types
     * nested in statements are found but not types inside other types.
     */
    private List<ArType> computeDirectlyContainedArTypes() {
        final var result = new ArrayList<ArType>();
        for (final var child : getChildren()) {
            if (child instanceof final ArType childType && !child.isInstance(ArLiteral.class, ArEmptyType.class)) {
                result.add(childType);
            } else {
                result.addAll(child.getDirectlyContainedArTypes());
            }
        }
        return result;
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes(final String name) {
        // Exact name match; Stream.toList gives an unmodifiable list.
        return getDirectlyContainedArTypes().stream().filter(t -> t.getName().equals(name)).toList();
    }

    public ArFile getArFileOrNull() {
        // This node counts if it is itself a file; otherwise the walk jumps from containing type
        // to containing type.
        ArNode maybeFile = this;
        while (maybeFile != null && !(maybeFile instanceof ArFile)) {
            maybeFile = maybeFile.getContainingType();
        }
        if (null == maybeFile) {
            return null;
        }
        return (ArFile) maybeFile;
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        final var result = new ArrayList<ArNode>();
        final var work = new ArrayList<ArNode>();
        work.add(this);
        while (!work.isEmpty()) {
            final var cur = work.remove(work.size() - 1);
            final var children = cur.getChildren();
            result.addAll(children);
            // Pushing in reverse makes the first child come off the stack first.
            for (int i = children.size() - 1; i >= 0; i--) {
                work.add(children.get(i));
            }
        }
        return result;
    }

    @Override
    public void preOrderDfsTraversal(final Consumer<ArNode> consumer) {
        final var work = new ArrayList<ArNode>();
        work.add(this);
        while (!work.isEmpty()) {
            final var cur = work.remove(work.size() - 1);
            consumer.accept(cur);
            final var children = cur.getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                work.add(children.get(i));
            }
        }
    }


    @Override
    public Set<DataInstance> getReadDataInstances(final boolean alsoTempVars) {
        final var result = new HashSet<DataInstance>();
        collectReadIdentifiersAndMemberNames(this, result, false, alsoTempVars, true);
        return result;
    }

    public Set<ArIdentifier> getReferencedIdentifiers() {
        // Every identifier in the subtree, this node included, in pre-order; unlike the read-data
        // walk it also descends into nested types.
        final var result = new LinkedHashSet<ArIdentifier>();
        collectReferencedInnerIdentifiers(this, result);
        return result;
    }


    private static void collectReferencedInnerIdentifiers(final ArNode currentNode, final Set<ArIdentifier> resultAccu) {
        if (currentNode instanceof final ArIdentifier identifier) {
            resultAccu.add(identifier);
        }
        final Collection<ArNode> children = new ArrayList<>(currentNode.getChildren());
        for (final var child : children) {
            collectReferencedInnerIdentifiers(child, resultAccu);
        }
    }

    /**
     * Adds the current node if it is an identifier (unfiltered, which matters only for the
     * starting node), then member or call data, then walks the children.
     */
    private static void collectReadIdentifiersAndMemberNames(final ArNode currentNode,
                                                             final Set<DataInstance> resultAccu,
                                                             final boolean onlyIdentifiers,
                                                             final boolean alsoTempVars,
                                                             final boolean resolveTemporaryTargetsToRealIdentifiers) {
        if (currentNode instanceof final ArIdentifier identifier) {
            resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(identifier));
        }
        final Collection<ArNode> children = new ArrayList<>(currentNode.getChildren());
        // A member expression contributes object plus member name, skipping temporary member names
        // unless alsoTempVars is set; its children are still walked below.
        if (currentNode instanceof final ArMemberExpression memberExpression && !onlyIdentifiers) {
            final var member = memberExpression.getMember();
            if (alsoTempVars || !ArType.isTempName(member)){
                resultAccu.add(DataInstance.mkDataInstanceFromMember(memberExpression.getObject(), memberExpression.getMember()));
            }
        } else {
            // A method invocation contributes its target plus method name when members are wanted.
            if (currentNode instanceof final ArMethodInvocation mi) {
                if (!onlyIdentifiers) {
                    final var methodNameOrNull = mi.getMethodNameOrNull();
                    if (null != methodNameOrNull) {
                        resultAccu.add(DataInstance.mkDataInstanceFromMember(mi.getTarget(), methodNameOrNull));
                    }
                }
                // The result identifier is written, not read, so it is dropped from the children;
                // removing null when there is none changes nothing.
                children.remove(mi.getIdentifierForResultOrNull());
                // A call with no method name calls through its target identifier, which is
                // resolved to the real identifier it stands for.
                if (resolveTemporaryTargetsToRealIdentifiers && mi.getTarget() instanceof final ArIdentifier target && null == mi.getMethodNameOrNull()) {
                    final var realIdentifier = ArUtils.resolveTemporaryVariableToIdentifierOrNull(target);
                    if (ArType.isTempVarName(target.getName()) && realIdentifier == null) {
                        // A temporary target without a resolvable real identifier is only traced
                        log.trace("Could not find real identifier of " + target + " nodeid = " + currentNode.getId());
                    } else if (realIdentifier != null) {
                        resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(realIdentifier));
                    }
                }
            }
        }
        for (final var child : children) {
            // Temporary names are filtered only for child identifiers here, using isTempVarName,
            // while member names above use isTempName.
            if (child instanceof final ArIdentifier ident){
                if (alsoTempVars || !ArType.isTempVarName(ident.getName())) {
                    resultAccu.add(DataInstance.mkDataInstanceFromIdentifier(ident));
                }
            } else if (child instanceof final ArStringLiteral stringLiteral && !onlyIdentifiers) {
                resultAccu.add(DataInstance.mkDataInstanceFromStringLiteral(stringLiteral));
            } else if (!(child instanceof ArType)) {
                // Nested types are not descended into
                collectReadIdentifiersAndMemberNames(child, resultAccu, onlyIdentifiers, alsoTempVars, resolveTemporaryTargetsToRealIdentifiers);
            }
        }
    }

    @Override
    public String toCode() {
        // Defaults to printing subtypes and import paths.
        return toCode(true, true);
    }

    @Override
    public String toCode(boolean shouldPrintSubtypes) {
        return toCode(shouldPrintSubtypes, true);
    }

    @Override
    public String toCode(final boolean shouldPrintSubtypes, final boolean shouldPrintImportPath) {
        final var printer = new ArPrinter(INDENT_STEP, shouldPrintSubtypes, shouldPrintImportPath);
        return printer.print(this);
    }

    @Override
    public String toCodeContainingType() {
        final var printer = new ArPrinter(INDENT_STEP, true);
        return printer.print(getContainingType());
    }

    public String getFilepathOrNull() {
        // Walks up parents: a file node gives its path; otherwise the first node whose range start
        // carries a name decides, and a name starting with "<" is a description, not a path, so
        // null is returned.
        for (ArNode runner = this; null != runner; runner = runner.getParent()) {
            if (runner instanceof final ArFile arFile) {
                return arFile.getFilepath();
            }
            final var arRange = runner.getArRange();
            final String candidate;
            if (null != arRange && null != arRange.getStart() && null != (candidate = arRange.getStart().getFileNameOrDescriptionForLogInPointyBracketsOrNull())) {
                if (candidate.startsWith("<")) {
                    return null;
                } else {
                    return candidate;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return toCode();
    }

    @Override
    public List<ArType> getAncestors() {
        List<ArType> result = new ArrayList<>();
        for (ArType ancestor = getContainingType(); ancestor != null; ancestor = ancestor.getContainingType()) {
            result.add(ancestor);
        }
        return result;
    }

    public Set<ArNode> getPredecessors() {
        // Null after deserialization; the containing file is asked to rebuild the edges.
        if (null == predecessorsCache) {
            recreatePredecessorAndSuccessorCache();
        }
        // Unmodifiable live view, so later edge changes show through; empty if rebuilding left the
        // set null.
        return null == predecessorsCache ? Set.of() : Collections.unmodifiableSortedSet(predecessorsCache);
    }
    public void setPredecessors(final Collection<ArNode> predecessors) {
        // Replaces the set wholesale; the nodes in it are not updated.
        assert predecessors.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeImpl);
        predecessorsCache = new TreeSet<>(predecessors);
    }


    public Set<ArNode> getSuccessors() {
        if (null == successorsCache) {
            recreatePredecessorAndSuccessorCache();
        }
        if (null == successorsCache) {
            // Type nodes are not CFG statements, so missing successors are logged as errors only
            // for other nodes.
            if (!(this instanceof ArType)) {
                log.error("Failed to find successors for " + toCode());
            }
            return Set.of();
        } else {
            return Collections.unmodifiableSortedSet(successorsCache);
        }
    }

    public void setSuccessors(final Collection<ArNode> successors) {
        // Replaces the set and refreshes successorIds.
        assert successors.stream().allMatch(x -> x instanceof ArNodeImpl);
        this.successorsCache = new TreeSet<>(successors);
        updateSuccessorIds();
    }

    @Override
    public ArNode getAnySuccessor() {
        // The first successor in sorted order; throws NoSuchElementException when there is none.
        return getSuccessors().iterator().next();
    }

    @Override
    public ArNodeImpl getArNodeImpl() {
        return this;
    }

    /**
     * Splices newNode after base: base to {X, Y} becomes base to newNode to {X, Y}, and X and Y
     * list newNode instead of base. base's successors must be read before base is pointed at
     * newNode.
     */
    public static void insertAfter(final ArNode base, final ArNode newNode) {
        newNode.setSuccessors(base.getSuccessors());
        base.setSuccessors(List.of(newNode));
        newNode.setPredecessors(List.of(base));
        newNode.getSuccessors().forEach(n -> {
            n.removeFromPredecessors(base);
            n.addToPredecessors(newNode);
        });
    }

    public static void removeFromCfg(final ArNode node) {
        // Bridges every predecessor to every successor, so P to N to S becomes P to S; the asserts
        // expect exactly one of each.
        final var nodeImpl = node.getArNodeImpl();
        assert 1 == nodeImpl.successorsCache.size();
        assert 1 == nodeImpl.predecessorsCache.size();
        // Snapshots taken before the neighbours' sets are changed, so the loops run over stable
        // sets.
        final var predecessors = new HashSet<>(nodeImpl.predecessorsCache);
        final var successors = new HashSet<>(nodeImpl.successorsCache);
        for (final var pred : predecessors) {
            pred.removeFromSuccessors(node);
            pred.addToSuccessors(successors);
        }
        for (final var succ : successors) {
            succ.removeFromPredecessors(node);
            succ.addToPredecessors(predecessors);
        }
        // The removed node is left with no edges and no successor ids.
        nodeImpl.predecessorsCache.clear();
        nodeImpl.successorsCache.clear();
        nodeImpl.updateSuccessorIds();
    }

    @Override
    public boolean containsPosition(final int row, final int col) {
        return startPosition != null && endPosition != null &&
                (startPosition.getLine() < row || startPosition.getLine() == row && startPosition.getColumn() <= col) &&
                (row < endPosition.getLine() || row == endPosition.getLine() && col <= endPosition.getColumn());
    }

    @Override
    public boolean isStartPosition(final int row, final int col) {
        return startPosition != null && endPosition != null &&
                startPosition.getLine() == row && startPosition.getColumn() == col &&
                (row < endPosition.getLine() || row == endPosition.getLine() && col <= endPosition.getColumn());
    }

    private void recreatePredecessorAndSuccessorCache() {
        // Without a file, empty sets are installed; otherwise the file recomputes edges for the
        // statements of this node's containing type, which this method relies on to refill the
        // caches.
        final var arFile = (ArFileImpl) getArFileOrNull();
        assert null != arFile;
        if (null == arFile) {
            this.predecessorsCache = new TreeSet<>();
            this.successorsCache = new TreeSet<>();
        } else {
            arFile.recomputeSuccessorsAndPredecessorsOfStatementsInType((ArTypeImpl) getContainingType());
        }
    }

    private void updateSuccessorIds() {
        // Cleared first so ids of removed successors do not linger.
        successorIds.clear();
        if (null != successorsCache) {
            assert successorsCache.isEmpty() || !(this instanceof ArExitNode);
            successorsCache.forEach(succ -> successorIds.add(succ.getId()));
        }
    }

}
