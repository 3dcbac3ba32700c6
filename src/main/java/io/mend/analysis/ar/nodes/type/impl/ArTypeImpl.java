package io.mend.analysis.ar.nodes.type.impl;

import com.google.common.base.Strings;

import io.mend.analysis.DebugHelper;
import io.mend.analysis.ar.JoinBuilder;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImportAllReceiver;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArAnnotationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArEntryNodeImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArExitNodeImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportAllImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportAllReceiverImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArTypeProxy;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.analysis.types.util.StaticTypeMappings;
import io.mend.core.Language;
import io.mend.core.graph.GraphIterations;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * A raw {@code ArType} internal implementation. Use {@code ArType} if viewing from the <b>outside</b>.
 */
@Slf4j
public abstract class ArTypeImpl
        extends ArNodeImpl
        implements ArType {

    private static final long serialVersionUID = -798784217357996680L;

    @Getter
    private final List<ArRange> locations;

    /**
     * The name of this type.
     */
    @Getter
    private String name;
    /**
     * The hash of this type's name.
     */
    @Getter
    private int nameHash;
    /**
     * The fully qualified type name of this type or {@code null} / {@code ""} if type fqn is not available.
     */
    @Getter
    private String typeFqnOrNullOrEmpty;
    /**
     * The entry point to the control graph of this type.
     * <p>
     * One of the entry nodes <b>must always</b> be connected directly to this entry node.
     * <p>
     * The entry node is also part of the CFG.
     */
    @Getter
    private final ArEntryNode entryNode;
    /**
     * The exit point to the control graph of this type.
     * <p>
     * One of the exit nodes <b>must always</b> be connected directly to this exit node.
     * <p>
     * The exit node is also part of the CFG.
     */
    @Getter
    private final ArExitNode exitNode;
    /**
     * Some additional flags to further describe a type.
     *
     * @see ArOtherModifiers
     */
    @Getter
    private int flags;
    /**
     * The variables, methods, and (anonymous) types declared within this type.
     * <p>
     * <b>Do not</b> assign a new list to this field but rather update the values of this list,
     * as the list is used as a reference by nearly every node in the control flow graph of this type.
     */
    private List<ArType> declarations;
    /**
     * Additional (language specific) annotations of this type.
     * <p>
     * <b>Do not</b> assign a new list to this field but rather update the values of this list,
     * as the list is used as a reference by nearly every node in the control flow graph of this type.
     */
    @Getter
    private List<ArAnnotation> annotations;
    /**
     * <code>true</code> if this type is a member of another type, <code>false</code> otherwise.
     */
    @Setter
    @Getter
    private boolean memberType = false;

    // THREAD-SAFETY: The following attribute is thread-safe as long as every access is surrounded by a
    // readLock()/writeLock() call.
    @Getter
    private final ReentrantReadWriteLock scopeLock = new ReentrantReadWriteLock(true);
    private final Map<String, ArVariableDeclaration> scope = new HashMap<>();
    /**
     * <code>true</code> if the analysis of the control flow graph has been initialized, <code>false</code> otherwise.
     */
    @Getter
    private boolean initialized = false;
    /**
     * All variables of a closure type, that are used inside of the closure type but are declared
     * outside of it. Empty for all other types.
     */
    private List<DataInstance> closureVariables = List.of();
    /**
     * The contents of this type.
     * <p>
     * <b>Do not</b> assign a new list to this field but rather update the values of this list,
     * as the list is used as a reference by nearly every node in the control flow graph of this type.
     */
    @Getter
    private List<ArNode> statements;
    /**
     * The types this type references in for example parameter- or return types.
     */
    @Getter
    private StaticTypeMappings staticTypeMappingsOrNull;
    /**
     * The hashes of this type used for clone detection or structural equality checking.
     */
    @Getter
    private EnumMap<HashBuilderType, String> hashes = new EnumMap<>(HashBuilderType.class);
    /**
     * Is this type currently being modified.
     */
    @Getter
    @Setter
    private boolean updatingState = false;

    public ArTypeImpl() {
        super();

        // Until setName is called, the hash is the node id; setName replaces it with the hash of
        // the name.
        this.nameHash = this.getId();
        this.setArRange(ArRange.head());
        // The entry node is built before the lists and the exit node afterwards; setArRange above
        // already calls setStartPosition and setEndPosition, which is why those check the nodes
        // for null.
        this.entryNode = new ArEntryNodeImpl(this);
        this.declarations = new CopyOnWriteArrayList<>();
        this.annotations = new ArrayList<>();
        this.statements = new ArrayList<>();
        this.locations = new LinkedList<>();
        this.exitNode = new ArExitNodeImpl(this);
    }

    @Override
    public synchronized void setClosureVariables(Collection<DataInstance> closureVariables) {
        // An immutable copy is stored, so later changes to the caller's collection are not visible
        // here.
        this.closureVariables = List.copyOf(closureVariables);
    }

    @Override
    public synchronized List<DataInstance> getClosureVariables() {
        return closureVariables;
    }

    @Override
    public boolean isStatic() {
        // Bit 0x1 is the static flag, matching setStatic.
        return 0 != (flags & Flags.STATIC);
    }

    @Override
    public void setFlag(int flag, boolean value) {
        if (value) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    @Override
    public void setStatic(boolean flag) {
        setFlag(Flags.STATIC, flag);
    }

    @Override
    public boolean isAbstract() {
        return 0 != (flags & Flags.ABSTRACT);
    }

    /**
     * Directly sets all flags of this type to {@code flags}, overwriting the former flags.
     *
     * @param flags An integer composed of {@link ArOtherModifiers} flags.
     */
    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }


    @Override
    public void setArRange(ArRange arRange) {
        super.setArRange(arRange);
        // The range of the entry- and exit-node can be equated with the range of the analyzed type.
        // This is not nice, but it works.
        this.setStartPosition(arRange.getStart());
        this.setEndPosition(arRange.getEnd());
    }

    @Override
    public void setName(String name) {
        this.name = StringCanonifier.get(name);
        DebugHelper.determinismCheck("Setting name {} at #{}", name, this.getId());
        setNameHash();
    }

    private void setNameHash() {
        // Throws if the name is null, since setName passes name through unchanged.
        this.nameHash = this.name.hashCode();
    }

    @Override
    public void setTypeFqnOrNullOrEmpty(String typeFqnOrNullOrEmpty) {
        this.typeFqnOrNullOrEmpty = null == typeFqnOrNullOrEmpty ? null : StringCanonifier.get(typeFqnOrNullOrEmpty);
    }

    @Override
    public Set<String> getDeclarationNames() {
        return getDeclarations().stream().map(ArType::getName).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public ArVariableDeclaration getArVariableDeclarationFromScope(String name) {
        scopeLock.readLock().lock();
        try {
            return scope.get(name);
        } finally {
            scopeLock.readLock().unlock();
        }
    }

    @Override
    public Map<String, ArVariableDeclaration> getScope() {
        scopeLock.readLock().lock();
        try {
            // A copy is returned so callers can read it after the read lock is released.
            return Map.copyOf(scope);
        } finally {
            scopeLock.readLock().unlock();
        }
    }

    @Override
    public boolean isInScope(String name, ArType arTypeOfOccurrence) {
        // Temporary variable names are only in scope in the type that created them, compared by
        // id, without looking at the scope map.
        if (ArType.isTempVarName(name)) {
            return this.getId() == arTypeOfOccurrence.getId();
        } else {
            scopeLock.readLock().lock();
            try {
                return scope.containsKey(name);
            } finally {
                scopeLock.readLock().unlock();
            }
        }
    }

    @Override
    public Set<String> getScopeNames() {
        scopeLock.readLock().lock();
        try {
            return Set.copyOf(scope.keySet());
        } finally {
            scopeLock.readLock().unlock();
        }
    }

    @Override
    public void addToStatements(ArNode arNode) {
        assert null == arNode || arNode instanceof ArNodeImpl;
        getStatements().add(arNode);
    }

    @Override
    public void addToStatements(List<ArNode> arNodes) {
        assert null == arNodes || arNodes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeImpl);
        getStatements().addAll(arNodes);
    }

    @Override
    public void setDeclarations(List<ArType> declarations) {
        assert null == declarations || declarations.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeImpl); // For the sake of safety
        this.declarations = declarations;
    }

    @Override
    public void setAnnotations(List<ArAnnotation> annotations) {
        assert null == annotations || annotations.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArAnnotationImpl); // For the sake of safety
        this.annotations = annotations;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArType> getDeclarations() {
        return Collections.unmodifiableList(declarations);
    }

    @Override
    public void addDeclarations(List<ArType> newDeclarations) {
        assert null == newDeclarations || newDeclarations.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeImpl);
        for (ArType arType : newDeclarations) {
            if (arType instanceof ArTypeProxy) {
                declarations.add((ArTypeImpl) arType.getArNodeImpl());
            } else {
                declarations.add(arType);
            }
        }
        // Reset the cache after the last addition
        resetDirectlyContainedArTypesCache();
    }

    @Override
    public void removeDeclaration(ArType decl) {
        // Like addDeclarations, this resets the contained-types cache.
        declarations.remove(decl);
        resetDirectlyContainedArTypesCache();
    }

    @Override
    public void addDeclaration(ArType declaration) {
        assert null == declaration || declaration instanceof ArTypeImpl;
        addDeclarations(List.of(declaration));
    }

    @Override
    public void setMemberType() {
        this.memberType = true;
    }

    @Override
    public boolean isCallable() {
        return false;
    }

    @Override
    public void setStartPosition(ArPosition startPosition) {
        super.setStartPosition(startPosition);
        if (entryNode != null) entryNode.setArRange(ArRange.of(startPosition, startPosition));
    }

    @Override
    public void setEndPosition(ArPosition endPosition) {
        super.setEndPosition(endPosition);
        if (exitNode != null) exitNode.setArRange(ArRange.of(endPosition, endPosition));
    }

    @Override
    public String createNewVarWithUniqueName() {
        return String.valueOf(this.tempVarId.getAndIncrement());
    }

    @Override
    public String getFullyQualifiedName() {
        // Names are joined with ':' from the outermost type inward, e.g. "File:Cls:m"; a missing
        // own name gives "File:Cls:".
        StringBuilder res = new StringBuilder(getName() != null ? getName() : "");
        ArType parent = getContainingType();
        while (parent != null) {
            res.insert(0, parent.getName() + ':');
            parent = parent.getContainingType();
        }
        return res.toString();
    }

    @Override
    public ArClass getArClass() {
        ArType curr = this;
        // Returns this type when it is a class itself, or null when no enclosing class exists.
        while (curr != null && !(curr instanceof ArClassImpl)) {
            curr = curr.getContainingType();
        }
        return (ArClass) curr;
    }

    /**
     * Add {@link ArImportAllReceiver}s for {@link ArImportAll}s to make the data flow backwards
     */
    private void addImportAllReceivers() {
        List<ArNode> importAlls = statements.stream().filter(n -> n instanceof ArImportAllImpl).collect(Collectors.toList());
        for (ArNode ia : importAlls) {
            // A receiver already directly after the import-all is skipped, so calling this again
            // adds no second receiver.
            if (1 == ia.getSuccessors().size() && ia.getSuccessors().iterator().next() instanceof ArImportAllReceiverImpl) {
                continue;
            }
            ArImportAllReceiver importAllReceiver = new ArImportAllReceiverImpl(this);
            statements.add(importAllReceiver);
            ArNodeImpl.insertAfter(ia, importAllReceiver);
        }
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return statements.stream()
                .filter(node -> !(node instanceof ArTypeImpl)) // Ignore inner types
                .flatMap(node -> node.getDescendantsCopy().stream())
                .filter(ArIdentifierImpl.class::isInstance)
                .map(node -> ((ArIdentifier) node).getName())
                .collect(Collectors.toSet());
    }

    @Override
    public void addLocation(ArRange location) {
        // Duplicate locations are ignored, so each range is stored once in insertion order.
        if (!this.locations.contains(location)) {
            this.locations.add(location);
        }
    }

    @Override
    public ArType getAccessibleType(String name) {
        for (ArType accessibleType : getAccessibleTypesByLexicalOrder()) {
            if (accessibleType.getName().equals(name)) {
                return accessibleType;
            }
        }
        return null;
    }

    /**
     * Returns the types named {@code name} that are directly contained in this type or,
     * failing that, in the nearest enclosing type that contains any.
     *
     * @param name The name of the types to look for.
     * @return The matching types, or an empty set if there are none or {@code name} is the language's this keyword.
     */
    @Override
    public Set<ArType> getAccessibleTypes(String name) {
        // The language's this keyword never names a declared type, so no lookup is done.
        if (Objects.equals(name, getLanguage().getThisKeywordOrNull())) {
            return Set.of();
        }

        for (ArType cur = this;
             null != cur;
             cur = cur.getContainingType()) {

            Set<ArType> typesWithSameName = cur.getDirectlyContainedArTypes()
                    .stream()
                    .filter(t -> t.getName().equals(name))
                    .collect(Collectors.toSet());

            // The nearest enclosing type with any match wins; types further out with the same name
            // are shadowed.
            if (!typesWithSameName.isEmpty()) {
                return typesWithSameName;
            }
        }

        return Set.of();
    }

    @Override
    public boolean addNameToScope(String name) {
        return addNameToScope(name, 0, null, null);
    }

    @Override
    public boolean addNameToScope(String name, int flags, Set<String> typeFqnsOrNull, String literalValueTextOrNull) {
        // A temporary variable name with no flags, types or literal value is not added, so plain
        // temporaries never appear in the scope.
        if (ArType.isTempVarName(name) && flags == 0 && null == typeFqnsOrNull && null == literalValueTextOrNull) {
            return false;
        }
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }
        scopeLock.writeLock().lock();
        try {
            // A missing key or a key mapped to null both count as absent and get a new
            // declaration; the type names are copied into a sorted set.
            if (!scope.containsKey(name) || scope.get(name) == null) {
                scope.put(name, new ArVariableDeclaration(name, flags, null == typeFqnsOrNull ? null : new TreeSet<>(typeFqnsOrNull), literalValueTextOrNull));
                return true;
            }

            boolean sawChange = false;

            // There should be only one occurrence of a name on the level of a type.
            ArVariableDeclaration oldDecl = scope.get(name);
            int oldFlags = oldDecl.getFlags();
            // Flags are merged only when some requested bit is not set yet, e.g. old 0b01 and new
            // 0b11 gives 0b11 and reports a change.
            if (flags != (oldFlags & flags)) {
                oldDecl.setFlags(oldDecl.getFlags() | flags);
                sawChange = true;
            }
            Set<String> nxtTypeFqnsOrNull = oldDecl.getTypeFqnsOrNull();
            // When the old declaration has no type names, the caller's set is taken; setTypeFqnsOrNull
            // below stores a sorted copy of it, so the caller's set is not kept.
            if (null == nxtTypeFqnsOrNull) {
                if (null != typeFqnsOrNull) {
                    nxtTypeFqnsOrNull = typeFqnsOrNull;
                    sawChange = true;
                }
            } else {
                if (null != typeFqnsOrNull) {
                    if (nxtTypeFqnsOrNull.addAll(typeFqnsOrNull)) {
                        sawChange = true;
                    }
                }
            }
            // Note that we do not check if the literal value changed.
            oldDecl.setTypeFqnsOrNull(nxtTypeFqnsOrNull);

            // True only when flags or type names grew; a different literal value alone gives
            // false.
            return sawChange;
        } finally {
            scopeLock.writeLock().unlock();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name='" + getName() + '\'' + ", " +
                mkStartLineWithCommaNoOrEmpty() +
                "parent=" + getParentName() +
                '}';
    }

    private String mkStartLineWithCommaNoOrEmpty() {
        int lineNoOrMinus1 = mkStartLineNoOrMinus1();
        if (-1 == lineNoOrMinus1) {
            return "";
        }
        return "line=" + lineNoOrMinus1 + ", ";
    }

    private int mkStartLineNoOrMinus1() {
        if (null == getStartPosition()) {
            return -1;
        }
        return getStartPosition().getLine();
    }

    @Override
    public String toJsonString() {
        int startLineOrMinus1 = mkStartLineNoOrMinus1();
        return "\"" + getName() + ":" + (-1 == startLineOrMinus1 ? "" : "l." + startLineOrMinus1 + ":") + getParentName() +
                ":" + getClass().getSimpleName() + "\"";
    }

    @Override
    public List<ArNode> getChildren() {
        List<ArNode> res = new ArrayList<>(getDeclarations());
        res.addAll(statements);
        return res;
    }

    @Override
    public List<ArType> getAccessibleTypesByLexicalOrder() {
        List<ArType> result = new ArrayList<>(this.getDirectlyContainedArTypes());

        // This type itself is accessible by name unless its containing type is a class.
        if (!(this.getContainingType() instanceof ArClassImpl)) {
            result.add(this);
        }

        for (ArType ancestor = this.getContainingType();
             ancestor != null;
             ancestor = ancestor.getContainingType()) {

            result.add(ancestor);

            // Only files and classes expose their directly contained types to nested code; for
            // other ancestors only the ancestor itself is added.
            if (ancestor instanceof ArFileImpl || ancestor instanceof ArClassImpl) {
                result.addAll(ancestor.getDirectlyContainedArTypes());
            }
        }
        return result;
    }

    @Override
    public String getNewTmpVarName() {
        // Temporary names share one counter, so plain, single-use and import temporaries never
        // reuse a number within one type.
        return "_ws_tmp_var_:" + tempVarId.getAndIncrement();
    }

    @Override
    public String getNewSingleUseTmpVarName() {
        return "_ws_tmp_var_:su:" + tempVarId.getAndIncrement();
    }

    @Override
    public String getNewImportTmpVarName() {
        String tmpVar = "_ws_tmp_import_:" + tempVarId.getAndIncrement();
        // Unlike other temporaries, import temporaries go into the scope right away because they
        // are not plain temporaries.
        addNameToScope(tmpVar);
        return tmpVar;
    }

    private String getParentName() {
        return getContainingType() == null ? "None" : getContainingType().getName();
    }

    /**
     * Record edge in the current intraprocedural control flow graph.
     * To be used only after CFG construction has completed.
     *
     * @return the list of CFG edges, but only the edges that are reachable from the entry node
     */
    private List<ArCfgEdge> getCfgEdges() {
        List<ArCfgEdge> result = new ArrayList<>();
        GraphIterations.<ArNode>dfs(n ->
                        n.getSuccessors().stream().sorted().toList()
                ).setOnEdge((s, t) -> result.add(new ArCfgEdge(s, t)))
                .iterate(entryNode);
        return result;
    }

    @Override
    public void normalizeCfg() {
        ArCfgNormalizer cfgNormalizer = new ArCfgNormalizer(this);
        Map<ArNode, ArNode> nodeToFirstNormalizedCache = new HashMap<>();

        /*
         * The CFG is normalized using three steps.
         *
         * (1) Construct a new CFG that is in SSA form and has all non-calls to call nodes with assignments.
         */
        recomputeCGNodesFromEntryNode();
        // Order the statements of the current type before recursing into the inner types for simpler debugging
        getStatements().forEach(statement -> statement.setExecutionOrder(statement.getExecutionOrder() * 100));
        // The edges are collected up front because the loop below rewires successors; iterating
        // the live graph while changing it would skip or repeat edges.
        List<ArCfgEdge> edges = getCfgEdges();
        for (ArCfgEdge edge : edges) {
            ArNode cur = edge.getSource();
            // The source is normalized too, so a node reached only as a source still gets its
            // normalized form cached; the cache ensures each node is normalized at most once even
            // when it has several incoming or outgoing edges.
            nodeToFirstNormalizedCache.computeIfAbsent(cur, cfgNormalizer::normalizeAndGetFirst);
            ArNode next = edge.getTarget();
            ArNode nextFirst = nodeToFirstNormalizedCache.computeIfAbsent(next, cfgNormalizer::normalizeAndGetFirst);
            var successorTypes = cur.getSuccessorTypes(next);
            cur.removeFromSuccessors(next);
            next.removeFromPredecessors(cur);
            // The old edge is removed on both sides before reconnecting, so cur ends up pointing
            // at the first node of the normalized form of next, keeping the original successor
            // edge types.
            cur.connect(nextFirst, successorTypes);
        }
        // Step (2) walks the statements list by index, so it must reflect the graph produced by
        // step (1).
        recomputeCGNodesFromEntryNode();

        /*
         * (2) Merge chains of call node followed by assignment node if the right hand side of the assignment
         * has the same structure as the call.
         */
        for (int i = 0; i < statements.size(); i++) {
            ArNode cur = statements.get(i);
            // Merging is only done when the call has exactly one successor, so the following
            // assignment is the sole continuation and can be folded into the call.
            if (cur instanceof ArInvocation invocation && cur.getSuccessors().size() == 1) {
                ArNode nxt = cur.getSuccessors().iterator().next();
                if (nxt instanceof ArAssignment assignment && sameStructure(assignment.getRhs(), cur)) {
                    if (assignment.getLhs() instanceof ArIdentifier lhsIdent) {
                        invocation.setIdentifierForResult(lhsIdent);
                        Set<ArNode> nxtSuccessors = nxt.getSuccessors();
                        // With an identifier on the left, the assignment node is bypassed: the
                        // call stores its result straight into that identifier and takes over the
                        // assignment's successors, so the assignment drops out of the graph at the
                        // next recompute.
                        cur.setSuccessors(nxtSuccessors);
                        for (ArNode succ : nxtSuccessors) {
                            succ.removeFromPredecessors(nxt);
                            succ.addToPredecessors(cur);
                        }
                    } else {
                        // For a non-identifier left side the assignment stays, and call and
                        // assignment are linked through a fresh temporary variable holding the
                        // call result.
                        String newTmpVarName = getNewTmpVarName();
                        ArIdentifier identForResultOfInvocation = ArCfgNormalizer.createNewIdentifier(newTmpVarName, invocation);
                        invocation.setIdentifierForResult(identForResultOfInvocation);
                        ArIdentifier identForAssignmentRhsOrNull = ArCfgNormalizer.createNewIdentifier(newTmpVarName, assignment);
                        assignment.setRhs(identForAssignmentRhsOrNull);
                    }
                }
            }
        }
        // Recomputed so step (3) sees only nodes still reachable after the merges in step (2).
        recomputeCGNodesFromEntryNode();

        /*
         * (3)
         * (a): If there is assignment <ident> = <non-ident> and lhs is _ws_tmp_var_:ret, create an assignment
         *   _ws_tmp_var_:<x> = <non-ident> before  <ident> = _ws_tmp_var_:<x>.
         * (b): If there is an invocation -> _ws_tmp_var_:ret, create a new helper node
         *   _ws_tmp_var_:ret -> _ws_tmp_var_:<x> -> <previous successors of the invocation>.
         */
        for (int i = 0; i < statements.size(); i++) {
            ArNode cur = statements.get(i);
            if (cur instanceof ArAssignment assignment) {
                // No helper is made when the right side is already a temporary variable, so the
                // rule applies at most once to each assignment.
                boolean createHelperAssignmentBeforeRet = assignment.getLhs() instanceof ArIdentifier lhs
                        && lhs.getName().equals("_ws_tmp_var_:ret")
                        && (!(assignment.getRhs() instanceof ArIdentifier rhs) || !ArType.isTempVarName(rhs.getName()));
                if (createHelperAssignmentBeforeRet) {
                    ArAssignmentImpl helperAssignment = new ArAssignmentImpl();
                    helperAssignment.setArRange(cur.getArRange());
                    String newTmpVarName = getNewTmpVarName();
                    ArIdentifier helperVar1 = ArCfgNormalizer.createNewIdentifier(newTmpVarName, assignment.getRhs());
                    helperAssignment.setLhs(helperVar1);
                    helperAssignment.setRhs(assignment.getRhs());
                    ArIdentifier helperVar2 = ArCfgNormalizer.createNewIdentifier(newTmpVarName, assignment.getRhs());
                    assignment.setRhs(helperVar2);
                    // A copy of the predecessors is iterated because the loop removes entries from
                    // the collection it would otherwise walk.
                    for (ArNode pred : new ArrayList<>(assignment.getPredecessors())) {
                        pred.removeFromSuccessors(assignment);
                        pred.addToSuccessors(helperAssignment);
                        assignment.removeFromPredecessors(pred);
                        helperAssignment.addToPredecessors(pred);
                    }
                    helperAssignment.addToSuccessors(assignment);
                    assignment.addToPredecessors(helperAssignment);
                }
            }
            // (b)
            if (cur instanceof ArMethodInvocation invocation) {
                ArIdentifier identifier = invocation.getIdentifierForResultOrNull();
                // Check whether the invocation needs to store its return
                if (null != identifier) {
                    // Check whether the invocation stores its return into ret
                    String identifierName = identifier.getName();
                    if (identifierName.equals("_ws_tmp_var_:ret")) {
                        ArAssignmentImpl helperAssignment = new ArAssignmentImpl();
                        helperAssignment.setArRange(cur.getArRange());
                        String newTmpVarName = getNewTmpVarName();
                        ArIdentifier helperVar1 = ArCfgNormalizer.createNewIdentifier(newTmpVarName, helperAssignment);
                        helperAssignment.setLhs(identifier);
                        helperAssignment.setRhs(helperVar1);
                        ArIdentifier helperVar2 = ArCfgNormalizer.createNewIdentifier(newTmpVarName, invocation);
                        invocation.setIdentifierForResult(helperVar2);
                        // The successors are copied before the loop since the invocation's
                        // successor set is changed inside it.
                        for (ArNode suc : new ArrayList<>(invocation.getSuccessors())) {
                            suc.removeFromPredecessors(invocation);
                            suc.addToPredecessors(helperAssignment);
                            invocation.removeFromSuccessors(suc);
                            helperAssignment.addToSuccessors(suc);
                        }
                        // After this the chain is invocation, helper assignment, then the
                        // invocation's old successors.
                        helperAssignment.addToPredecessors(invocation);
                        invocation.addToSuccessors(helperAssignment);
                    }
                }
            }
        }

        // The helper nodes from step (3) are only in the statements list after this recompute.
        recomputeCGNodesFromEntryNode();
        // Add execution order to nodes, in order to be able to verify the test cases AND use it in transformation
        // without the risk of node sharing.
        addExecutionOrderToNormalizedNodes();
        /*
         * (4) Find out where temporary variables are not needed anymore, so we can reuse them. This sets
         * dying variables by passing copies onwards. Thus, do this once everything else is done.
         */
        addDyingTmpVariablesToStatements();

        this.clearCachedUniqueRelevantAssignment();
    }

    private void clearCachedUniqueRelevantAssignment() {
        for (ArNode stmt : getStatements()) {
            stmt.preOrderDfsTraversal(descendant -> {
                if (descendant instanceof ArIdentifier ident) {
                    ident.clearCachedUniqueRelevantAssignment();
                }
            });
        }
    }

    private void addDyingTmpVariablesToStatements() {
        DeadVariableComputation deadVariableComputation = new DeadVariableComputation(this);
        deadVariableComputation.computeDeadVariables();
    }

    /**
     * Do the two ASTs have the same structure, cf. {@code recSameStructure} in the
     * {@code StatementFlattenerDugCreationTest}.
     *
     * @param n1 The root node of the first AST.
     * @param n2 The root node of the second AST.
     * @return {@code true} if both trees have the same structure.
     */
    private static boolean sameStructure(ArNode n1, ArNode n2) {
        if (n1.getClass() != n2.getClass()) {
            return false;
        }
        if (n1 instanceof ArIdentifier ident1 && n2 instanceof ArIdentifier ident2) {
            if (!Objects.equals(ident1.getName(), ident2.getName())) {
                return false;
            }
        } else if (n1 instanceof ArSyntheticInvocation inv1 && n2 instanceof ArSyntheticInvocation inv2) {
            if (!Objects.equals(inv1.getTarget(), inv2.getTarget()) ||
                    !Objects.equals(inv1.getContainerObjectOrNull(), inv2.getContainerObjectOrNull()) ||
                    !Objects.equals(inv1.getInstanceVarNameOrNull(), inv2.getInstanceVarNameOrNull())) {
                return false;
            }
        }
        List<ArNode> c1 = n1.getChildren();
        List<ArNode> c2 = n2.getChildren();
        if (c1.size() != c2.size()) {
            return false;
        }
        for (int i = 0; i < c1.size(); i++) {
            if (!sameStructure(c1.get(i), c2.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void addExecutionOrderToNormalizedNodes() {
        // The following makes CFG edges easier to follow
        // The lower the execution, the closer to the CFG entrance
        // The greater the execution order, the closer to the exit of the CFG
        GraphIterations.<ArNode>dfs(n -> n.getSuccessors().stream().sorted().toList()).
                setOnNewNode(arNode -> {
                    // Forward pass: a node without a positive order and with exactly one
                    // predecessor gets the predecessor's order plus one; nodes with several
                    // predecessors are left for the backward pass.
                    if (arNode.getExecutionOrder() < 1 && arNode.getPredecessors().size() == 1) {
                        ArNode predecessor = arNode.getPredecessors().stream().findFirst().orElse(null);
                        if (predecessor != null) {
                            int prevExecutionOrder = predecessor.getExecutionOrder();
                            if (prevExecutionOrder > 0) {
                                arNode.setExecutionOrder(prevExecutionOrder + 1);
                            }
                        }
                    }
                }).iterate(entryNode);
        GraphIterations.<ArNode>dfs(n -> n.getPredecessors().stream().sorted().toList()).
                setOnNewNode(arNode -> {
                    Collection<ArNode> successors = arNode.getSuccessors();
                    if (arNode.getExecutionOrder() < 1 && !successors.isEmpty()) {
                        Integer minSuccessorExecutionOrder = successors.stream()
                                .map(ArNode::getExecutionOrder)
                                .min(Integer::compareTo)
                                .orElse(null);
                        // Backward pass from the exit node: an unordered node gets one less than a
                        // successor's order, but only if every successor already has a positive
                        // order.
                        if (minSuccessorExecutionOrder > 0) {
                            arNode.setExecutionOrder(arNode.getAnySuccessor().getExecutionOrder() - 1);
                        }
                    }
                }).iterate(exitNode);
    }

    /**
     * Initialize functions which start static code analysis and similar.
     * This is done after parsing is complete.
     */
    @Override
    public void initialize(Language language) {
        // Order matters: import-all receivers and class initializers have to be in the CFG before
        // normalizeCfg, and identifier scopes are set only on the normalized statements.
        addImportAllReceivers();
        addClassInitializers();
        normalizeCfg();
        setIdentifierScopesRecursively(statements, language.directlyContainedTypesOfClassAreAccessibleWOThisPrefix());
        this.initialized = true;
    }

    /**
     * The walk stops at nested types, so identifiers inside inner types are not scoped here.
     */
    private void setIdentifierScopesRecursively(Collection<ArNode> arNodes, boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix) {
        ArrayList<ArNode> workList = new ArrayList<>(arNodes);
        HashSet<ArNode> seen = new HashSet<>();
        int numNodes;
        {
            // First pass: count the nodes to report progress in the second pass
            int step = 0;
            // The first pass only counts nodes, so progress can be logged as step/total in the
            // second pass.
            while (!workList.isEmpty()) {
                ArNode cur = workList.remove(workList.size() - 1);
                if (cur instanceof ArType) {
                    continue;
                }
                if (seen.add(cur)) {
                    step++;
                    workList.addAll(cur.getChildren());
                }
            }
            numNodes = step;
        }

        workList.addAll(arNodes);
        seen.clear();
        String srcName = this.getName() + " in file " + (this.getFilepathOrNull() == null ? "<unknown>" : this.getFilepathOrNull());
        long lastLogMillis = System.currentTimeMillis();
        boolean hadLogMsg = false;
        int step = 0;
        HashMap<ArType, ScopeUtils.TypeInfoCache> typeInfoCacheForScopes = new HashMap<>();
        while (!workList.isEmpty()) {
            ArNode cur = workList.remove(workList.size() - 1);
            if (cur instanceof ArType) {
                continue;
            }
            if (seen.add(cur)) {
                step++;
                long now = System.currentTimeMillis();
                // Progress is logged at most once every ten seconds, and the closing message is
                // written only when at least one progress message was.
                if (now >= 10_000 + lastLogMillis) {
                    hadLogMsg = true;
                    log.info("Settings scopes of vars in {}, step {}/{}", srcName, step, numNodes);
                    lastLogMillis = now;
                }
                if (cur instanceof ArIdentifierImpl ident) {
                    ArType scopeOrNull = ScopeUtils.calculateScope(this, ident.getName(), directlyContainedTypesOfClassAreAccessibleWOThisPrefix, typeInfoCacheForScopes);
                    ident.setScope(scopeOrNull);
                }
                workList.addAll(cur.getChildren());
            }
        }
        if (hadLogMsg) {
            log.info("Finished setting scopes of vars in {}", srcName);
        }
    }

    @Override
    public void connectPartsAndJoinNodes() {
        JoinBuilder.extendGraphWithJoins(getStatements());
        recomputeCGNodesFromEntryNode();
    }

    /**
     * Insert class initializer nodes to the global control flow.
     */
    private void addClassInitializers() {
        List<ArSyntheticInvocation> classInitializers = getClassInitializers();
        if (classInitializers.isEmpty()) {
            return;
        }
        ArSyntheticInvocation first = classInitializers.get(0);
        ArSyntheticInvocation last = first;
        // The initializers are chained in declaration order; with one initializer, first and last
        // are the same node.
        for (int i = 0; i < classInitializers.size() - 1; i++) {
            last = classInitializers.get(i + 1);
            classInitializers.get(i).connect(last);
        }
        insertSubGraphToCFG(this.entryNode, first, last);
    }

    /**
     * Create {@link ArSyntheticInvocationImpl}s for all nested {@link ArClass}es within the current {@link ArType}.
     * These invocations will be connected to create the class initializer graph.
     *
     * @return {@link ArSyntheticInvocationImpl} list
     */
    private List<ArSyntheticInvocation> getClassInitializers() {
        return this.getDeclarations()
                .stream()
                .filter(ArClassImpl.class::isInstance)
                .map(ArClassImpl.class::cast)
                .filter(arClass -> arClass.getStatements().size() > 2) // Skip classes with an empty body
                .<ArSyntheticInvocation>map(arClass -> new ArSyntheticInvocationImpl(arClass, null, null))
                .toList();
    }

    /**
     * This method removes the original sub graph and inserts the exit node of the given sub graph
     * to all the old successors of the previous sub graph.
     *
     * @param nodeToInsertAfter The node the sub graph will be inserted after
     * @param subGraphEntry     The entry node of the inserted sub graph
     * @param subGraphExit      The exit node of the inserted sub graph
     */
    private void insertSubGraphToCFG(ArNode nodeToInsertAfter, ArNode subGraphEntry, ArNode subGraphExit) {
        // The old successors are copied before clearSuccessors empties the set, and each is
        // reattached after the exit of the sub graph.
        TreeSet<ArNode> oldSuccessors = new TreeSet<>(nodeToInsertAfter.getSuccessors());
        nodeToInsertAfter.clearSuccessors();
        nodeToInsertAfter.addToSuccessors(subGraphEntry);
        for (ArNode os : oldSuccessors) {
            os.removeFromPredecessors(nodeToInsertAfter);
            subGraphExit.connect(os);
        }
    }

    @Override
    public Set<ArType> getCFGInnerTypes() {
        Set<ArType> allInnerTypes = new HashSet<>(this.getDirectlyContainedArTypes());
        for (ArNode cfgNode : this.getStatements()) {
            allInnerTypes.addAll(getCFGInnerTypes(cfgNode));
        }
        return allInnerTypes;
    }

    /**
     * Search recursively through the children of {@code node} and return a set with all {@link ArType}s.
     * Literals are ignored, because their pseudo AR trees contain types for unimportant reasons.
     *
     * @param node The node to be searched for sub {@link ArType}s.
     * @return All {@link ArType}s in the CFG of {@code node}.
     */
    @Override
    public Set<ArType> getCFGInnerTypes(ArNode node) {
        Set<ArType> cfgInnerTypes = new HashSet<>();
        assert null == node || node instanceof ArNodeImpl;
        // Literals are types too, but their types are ignored; a non-literal type is added
        // together with all inner types it contains.
        if (node instanceof ArTypeImpl && !(node instanceof ArLiteralImpl)) {
            cfgInnerTypes.add((ArType) node);
            cfgInnerTypes.addAll(((ArType) node).getCFGInnerTypes());
        } else {
            for (ArNode child : node.getChildren()) {
                cfgInnerTypes.addAll(getCFGInnerTypes(child));
            }
        }
        return cfgInnerTypes;
    }

    @Override
    public List<ArType> getRecursiveDeclarations() {
        // The walk starts at this type, so this type is removed from the result.
        List<ArType> reachedDeclarations = GraphIterations.<ArType>dfs(ArType::getDeclarations).iterate(this).visitedByOrder();
        reachedDeclarations.remove(this);
        return reachedDeclarations;
    }

    @Override
    public ArClass searchDeclaredClass(String className, String fqnOrNull) {
        for (ArType declaration : this.getDeclarations()) {
            if ((declaration instanceof ArClass arClass) && declaration.getName().equals(className)) {
                String fqnOfArClass = arClass.getTypeFqnOrNullOrEmpty();
                // A missing fully qualified name on either side counts as a match, so only the
                // name has to agree.
                if (null == fqnOfArClass || null == fqnOrNull || fqnOfArClass.equals(fqnOrNull)) {
                    return arClass;
                }
            }
            ArClass innerResult = declaration.searchDeclaredClass(className, fqnOrNull);
            if (innerResult != null) {
                return innerResult;
            }
        }
        return null;
    }

    @Override
    public Collection<DataInstance> getAllParameters() {
        return this.getClosureVariables().stream().collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public void recomputeCGNodesFromEntryNode() {
        // Replaces the list object: statements become every node reachable from the entry node in
        // DFS visit order, so nodes no longer reachable from the entry node are dropped and the
        // field no longer refers to the list it held before.
        statements = GraphIterations.dfs(ArNode::getSuccessors).iterate(entryNode).visitedByOrder();
    }

    @Override
    public boolean isObjectDefinedInType(String objectName) {
        return this.statements.stream()
                .anyMatch(n -> {
                    if (n instanceof ArAssignment assignment) {
                        ArNode lhsNode = assignment.getLhs();
                        return lhsNode instanceof ArIdentifier identifier && identifier.getName().equals(objectName);
                    }
                    return false;
                });
    }

    @Override
    public String getHash(HashBuilderType hashBuilderType) {
        return hashes.get(hashBuilderType);
    }

    @Override
    public void setHash(HashBuilderType hashBuilderType, String hash) {
        hashes.put(hashBuilderType, hash);
    }

    /**
     * Returns {@code true} if the AR tree of this type has no body.
     * Consider for example the synthetic entry- and exitNodes all bodies have in the AR tree.
     * An empty body consists only of these two statements.
     * <p>
     * Examples for empty bodies are the bodies of abstract methods or of native methods.
     *
     * @return Is the AR tree of this type empty.
     */
    @Override
    public boolean hasEmptyBody() {
        // Fewer than three statements means only the synthetic entry and exit nodes exist.
        return statements.size() < 3;
    }
}
