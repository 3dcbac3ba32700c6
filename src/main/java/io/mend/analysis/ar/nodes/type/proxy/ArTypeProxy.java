/*
 * Wraps an ArTypeImpl node and forwards nearly every ArType call to it, using ArProxyUtils to turn
 * proxy arguments into impls on the way in and impl results into proxies on the way out. Four
 * values are copied from the impl at construction: name, scope names, declaration names and
 * closure variables. Their getters return these local copies without asking the impl, and the
 * setters that change them refresh the copy after the impl changes. Each mutating call then
 * reports to the ArFileCache singleton: update or updateNodes for local edits, and put after
 * whole-CFG steps such as initialize or normalizeCfg. When Configuration enables it,
 * accessible-type lookups first check a soft-referenced set of names.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArTypeImpl;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;
import io.mend.core.util.StringSetCanonifier;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Proxy class for ArTypeImpl
 */
public abstract class ArTypeProxy extends ArNodeProxy implements ArType {

    private static final long serialVersionUID = 1405738021850085171L;

    /**
     * Kept in step with the impl by setName, which reads the name back from the impl after setting
     * it.
     */
    private String name;
    /**
     * Starts as a copy of the impl's scope names and only grows, through addNameToScope when the
     * impl reports a change; isInScope reads it and getScopeNames hands out this same mutable set.
     */
    private final Set<String> scopeNames = new HashSet<>();
    /**
     * Assigned once from the impl's result with no copy made here; nothing in this class reassigns
     * it, and getDeclarationNames returns it as is.
     */
    private final Set<String> declarationNames;
    /**
     * Held as an immutable list; setClosureVariables replaces it while holding both the proxy lock
     * and the impl lock.
     */
    private List<DataInstance> closureVariables = List.of();
    /**
     * Transient, so it is not serialized and is rebuilt lazily after deserialization; soft, so the
     * collector may clear it under memory pressure, after which mkNamesOfAccessibleTypes
     * recomputes it.
     */
    private transient SoftReference<Set<String>> namesOfAccessibleTypesCache;

    public ArTypeProxy(final ArTypeImpl impl) {
        super(impl);

        this.name = impl.getName();
        this.scopeNames.addAll(impl.getScopeNames());
        this.declarationNames = impl.getDeclarationNames();
        this.closureVariables = List.copyOf(impl.getClosureVariables());
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public void addDeclarations(List<ArType> declarations) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        // The impl receives only impl nodes, never proxies, so the list is converted before it is
        // handed on.
        declarations = ArProxyUtils.proxyToImplCollectionOfArTypes(declarations);
        node.addDeclarations(declarations);

        // toArray gives Object[], so Arrays.copyOf with ArType[].class builds a typed array for
        // updateNodes; for example, two declarations become an ArType[2] holding the same two
        // impls.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(declarations.toArray(), declarations.size(), ArType[].class));
    }

    @Override
    public void addDeclaration(ArType decl) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        // The assert runs only with assertions enabled; the argument must be a proxy so that
        // getArNodeImpl yields the impl that is passed on.
        assert decl instanceof ArTypeProxy;
        decl = (ArType)decl.getArNodeImpl();
        node.addDeclaration(decl);

        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), decl);
    }

    @Override
    public void removeDeclaration(ArType decl) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        assert decl instanceof ArTypeProxy;
        decl = (ArType)decl.getArNodeImpl();
        node.removeDeclaration(decl);

        // The cache is told about the owning node here, not about the declaration that was
        // removed.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
    }

    @Override
    public Set<String> getDeclarationNames() {
        return this.declarationNames;
    }

    @Override
    public void setMemberType() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setMemberType();
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }


    @Override
    public boolean isCallable() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isCallable();
    }

    @Override
    public String createNewVarWithUniqueName() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.createNewVarWithUniqueName();
    }

    @Override
    public String getFullyQualifiedName() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getFullyQualifiedName();
    }

    @Override
    public ArClass getArClass() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getArClass());
    }

    @Override
    public Set<String> getNamesUsedInType() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return Set.copyOf(node.getNamesUsedInType());
    }

    @Override
    public void addLocation(final ArRange location) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.addLocation(location);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public ArType getAccessibleType(final String name) {
        // With the flag on, a name missing from this type's or any enclosing type's directly
        // contained types returns null without touching the impl.
        if (Configuration.getInstance().isArTypeProxyCachesNamesOfAccessibleTypes()) {
            final Set<String> namesOfAccessibleTypes = this.mkNamesOfAccessibleTypes();
            if (!namesOfAccessibleTypes.contains(name)) {
                return null;
            }
        }

        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getAccessibleType(name));
    }

    @Override
    public Set<ArType> getAccessibleTypes(final String name) {
        if (Configuration.getInstance().isArTypeProxyCachesNamesOfAccessibleTypes()) {
            final Set<String> namesOfAccessibleTypes = this.mkNamesOfAccessibleTypes();
            if (!namesOfAccessibleTypes.contains(name)) {
                // Same short-circuit as getAccessibleType, answering with an empty immutable set.
                return Set.of();
            }
        }

        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArTypes(node.getAccessibleTypes(name));
    }

    /**
     * Collects the canonified names of the types directly contained at each level, starting at the
     * impl and walking outward through getContainingType. For example, if A holds C and sits
     * inside B, which holds A and D, the result is {C, A, D}. The first call returns the fresh
     * HashSet while the cache keeps the canonified set; both hold the same names. The method is
     * not synchronized, so concurrent callers may each build and store a set.
     */
    private Set<String> mkNamesOfAccessibleTypes() {
        if (null != this.namesOfAccessibleTypesCache) {
            final Set<String> result = this.namesOfAccessibleTypesCache.get();
            if (null != result) {
                return result;
            }
        }
        final Set<String> result = new HashSet<>();
        // The walk stops when getContainingType returns null at the outermost type.
        for (ArType cur = (ArType) this.getArNodeImpl(); null != cur; cur = cur.getContainingType()) {
            cur.getDirectlyContainedArTypes().forEach((t) -> {
                result.add(StringCanonifier.get(t.getName()));
            });
        }
        // Later calls return this canonified set until the soft reference is cleared.
        this.namesOfAccessibleTypesCache = new SoftReference<>(StringSetCanonifier.get(result));
        return result;
    }

    @Override
    public Set<String> getScopeNames() {
        return this.scopeNames;
    }

    /**
     * The local set and the file cache change only when the impl reports that the name was newly
     * added, so a repeated name causes no cache update.
     */
    @Override
    public boolean addNameToScope(final String name) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        final boolean result = node.addNameToScope(name);
        if (result) {
            this.scopeNames.add(name);
            ArFileCache.getInstance().update(node.getArFileOrNull());
        }
        return result;
    }

    @Override
    public boolean addNameToScope(final String name, final int flags, final Set<String> typeFqnsOrNull, final String literalValueTextOrNull) {
        final ArTypeImpl node = (ArTypeImpl) this.getArNodeImpl();
        // Same rule as the one-argument form: scopeNames and the cache are touched only on a
        // reported change.
        final boolean sawChange = node.addNameToScope(name, flags, typeFqnsOrNull, literalValueTextOrNull);
        if (sawChange) {
            this.scopeNames.add(name);
            ArFileCache.getInstance().update(node.getArFileOrNull());
        }
        return sawChange;
    }

    @Override
    public String toJsonString() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.toJsonString();
    }

    @Override
    public List<ArType> getAccessibleTypesByLexicalOrder() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArTypes(node.getAccessibleTypesByLexicalOrder());
    }

    @Override
    public String getNewTmpVarName() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getNewTmpVarName();
    }

    @Override
    public String getNewSingleUseTmpVarName() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getNewSingleUseTmpVarName();
    }

    @Override
    public String getNewImportTmpVarName() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getNewImportTmpVarName();
    }

    @Override
    public void normalizeCfg() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.normalizeCfg();
        // put rather than update is used after CFG-wide rewrites such as this one and initialize,
        // connectPartsAndJoinNodes and recomputeCGNodesFromEntryNode.
        ArFileCache.getInstance().put(node.getArFileOrNull());
    }

    @Override
    public void initialize(final Language language) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.initialize(language);
        ArFileCache.getInstance().put(node.getArFileOrNull());
    }

    @Override
    public void connectPartsAndJoinNodes() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.connectPartsAndJoinNodes();
        ArFileCache.getInstance().put(node.getArFileOrNull());
    }

    @Override
    public Set<ArType> getCFGInnerTypes() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArTypes(node.getCFGInnerTypes());
    }

    @Override
    public Set<ArType> getCFGInnerTypes(ArNode ctx) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        // A null context is passed to the impl unconverted; any other context must be a proxy so
        // its impl can be used.
        if (ctx != null) {
            assert ctx instanceof ArNodeProxy;
            ctx = ctx.getArNodeImpl();
        }

        return ArProxyUtils.implToProxySetOfArTypes(node.getCFGInnerTypes(ctx));
    }

    @Override
    public List<ArType> getRecursiveDeclarations() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArTypes(node.getRecursiveDeclarations());
    }

    @Override
    public ArClass searchDeclaredClass(final String className, final String fqnOrNull) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxy(node.searchDeclaredClass(className, fqnOrNull));
    }

    @Override
    public Collection<DataInstance> getAllParameters() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        // Returns an immutable snapshot, so later changes in the impl do not show through it.
        return List.copyOf(node.getAllParameters());
    }

    @Override
    public void recomputeCGNodesFromEntryNode() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.recomputeCGNodesFromEntryNode();
        ArFileCache.getInstance().put(node.getArFileOrNull());
    }

    @Override
    public List<ArRange> getLocations() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        final List<ArRange> locations = node.getLocations();
        // A null from the impl stays null, while an empty list gives an empty immutable list.
        if(locations == null) {
            return null;
        }
        // Each range is rebuilt through ArRange.of before the immutable list is made.
        return List.copyOf(locations.stream().map(x -> ArRange.of(x)).collect(Collectors.toList()));
    }

    @Override
    public boolean isUpdatingState() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isUpdatingState();
    }

    @Override
    public void setUpdatingState(final boolean updatingState) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setUpdatingState(updatingState);
    }

    @Override
    public ArEntryNode getEntryNode() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getEntryNode());
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getNameHash() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getNameHash();
    }

    @Override
    public boolean isStatic() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isStatic();
    }

    @Override
    public boolean isAbstract() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isAbstract();
    }

    @Override
    public int getFlags() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getFlags();
    }

    @Override
    public boolean isObjectDefinedInType(final String objectName) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isObjectDefinedInType(objectName);
    }

    @Override
    public void setFlags(final int flags) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setFlags(flags);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public List<ArType> getDeclarations() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        return ArProxyUtils.implToProxyListOfArTypes(node.getDeclarations());
    }

    @Override
    public List<ArAnnotation> getAnnotations() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArAnnotations(node.getAnnotations());
    }

    @Override
    public boolean isMemberType() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isMemberType();
    }

    @Override
    public Map<String, ArVariableDeclaration> getScope() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        // Map.copyOf gives an immutable snapshot and throws NullPointerException if the impl's map
        // holds a null key or value.
        return Map.copyOf(node.getScope());
    }

    @Override
    public ArVariableDeclaration getArVariableDeclarationFromScope(final String name) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        return node.getArVariableDeclarationFromScope(name);
    }

    @Override
    public boolean isInScope(final String name, final ArType arTypeOfOccurrence) {
        // A temporary variable name is in scope only in the type where it occurs, compared by id,
        // so arTypeOfOccurrence must be non-null in that case; any other name is looked up in the
        // local scopeNames without asking the impl.
        if (ArType.isTempVarName(name)) {
            return this.getId() == arTypeOfOccurrence.getId();
        }
        return this.scopeNames.contains(name);
    }

    @Override
    public boolean isInitialized() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.isInitialized();
    }

    /**
     * Synchronized on the proxy so a reader cannot see the field while setClosureVariables is
     * replacing it.
     */
    @Override
    public synchronized List<DataInstance> getClosureVariables() {
        return this.closureVariables;
    }

    @Override
    public ArExitNode getExitNode() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getExitNode());
    }

    @Override
    public List<ArNode> getStatements() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArNodes(node.getStatements());
    }

    @Override
    public void addToStatements(ArNode statement) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        // A null statement skips conversion and goes unchanged to both the impl and updateNodes.
        if (statement != null) {
            assert statement instanceof ArNodeProxy;
            statement = statement.getArNodeImpl();
        }
        node.addToStatements(statement);

        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), statement);
    }

    @Override
    public void addToStatements(List<ArNode> statements) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        statements = ArProxyUtils.proxyToImplListOfArNodes(statements);
        node.addToStatements(statements);

        // Same typed-array copy as addDeclarations, here into ArNode[] for updateNodes.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(statements.toArray(), statements.size(), ArNode[].class));
    }

    @Override
    public void setName(final String name) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setName(name);
        // Reads the name back from the impl rather than storing the argument, so the proxy holds
        // whatever value the impl kept.
        this.name = node.getName();
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setFlag(final int flag, final boolean value) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setFlag(flag, value);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setStatic(final boolean isStatic) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setStatic(isStatic);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setDeclarations(List<ArType> declarations) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        // The proxies are swapped for impls before the impl's declaration list is replaced; the
        // cache then gets every new declaration.
        declarations = ArProxyUtils.proxyToImplListOfArTypes(declarations);
        node.setDeclarations(declarations);

        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(declarations.toArray(), declarations.size(), ArType[].class));
    }

    @Override
    public void setAnnotations(List<ArAnnotation> annotations) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();

        annotations = ArProxyUtils.proxyToImplListOfArAnnotations(annotations);
        node.setAnnotations(annotations);

        // The converted annotations go to updateNodes as a typed ArAnnotation[] array.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(annotations.toArray(), annotations.size(), ArAnnotation[].class));
    }

    @Override
    public void setMemberType(final boolean memberType) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setMemberType(memberType);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public synchronized void setClosureVariables(final Collection<DataInstance> closureVariables) {
        final ArTypeImpl implNode = (ArTypeImpl)this.getArNodeImpl();

        // Locks are always taken proxy first, then impl. The local field is set from the impl's
        // getter instead of the argument, so the proxy returns the same list the impl holds.
        synchronized(implNode) {
            implNode.setClosureVariables(closureVariables);
            this.closureVariables = implNode.getClosureVariables();
            ArFileCache.getInstance().update(implNode.getArFileOrNull());
        }
    }

    @Override
    public String getTypeFqnOrNullOrEmpty() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getTypeFqnOrNullOrEmpty();
    }

    @Override
    public void setTypeFqnOrNullOrEmpty(final String typeFqnOrNullOrEmpty) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setTypeFqnOrNullOrEmpty(typeFqnOrNullOrEmpty);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public String getHash(final HashBuilderType hashBuilderType) {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.getHash(hashBuilderType);
    }

    @Override
    public void setHash(final HashBuilderType hashBuilderType, final String hash){
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        node.setHash(hashBuilderType, hash);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public boolean hasEmptyBody() {
        final ArTypeImpl node = (ArTypeImpl)this.getArNodeImpl();
        return node.hasEmptyBody();
    }

}
