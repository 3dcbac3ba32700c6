/*
 * Wraps a backing node implementation in a lightweight, serializable proxy that holds only the
 * owning file's path and the node id (passed to the base class), the containing type's proxy, and
 * two local caches. Read calls fetch the implementation through getArNodeImpl, delegate, and turn
 * any returned implementation nodes or types back into proxies through ArProxyUtils. Proxy
 * arguments are unwrapped to their implementations before being handed down, so the implementation
 * graph only links implementations to each other. Write calls change the implementation first and
 * then refresh the owning file's ArFileCache entry, either as a whole-file update, as an update
 * naming the touched nodes, or as a put. The methods that add, set, clear or remove predecessors
 * also drop the soft predecessor cache so the next read rebuilds it.
 */
package io.mend.analysis.ar.nodes;

import static io.mend.analysis.ar.nodes.ArProxyUtils.implToProxy;
import static io.mend.analysis.ar.nodes.ArProxyUtils.implToProxyListOfArNodes;
import static io.mend.analysis.ar.nodes.ArProxyUtils.implToProxyListOfArTypes;
import static io.mend.analysis.ar.nodes.ArProxyUtils.implToProxySetOfArIdentifiers;
import static io.mend.analysis.ar.nodes.ArProxyUtils.implToProxySetOfArNodes;
import static io.mend.analysis.ar.nodes.ArProxyUtils.proxyToImplCollectionOfArNodes;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArTypeProxy;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Base class for all proxies of AST nodes. It extends {@link ArBaseProxy}
 * and implements {@link ArNode}.
 *
 * <p>The proxy keeps lightweight metadata (the file path and the id) in
 * its own state and forwards behaviour to the backing {@link ArNodeImpl}.
 * Mutating calls also refresh the {@link ArFileCache} entry of the owning file.
 *
 * <p>NOTE: All functions of this class maintain the following invariants:
 * `filepath`: is set
 * `id`: is set
 */
@Slf4j
public abstract class ArNodeProxy extends ArBaseProxy implements ArNode {

    private static final long serialVersionUID = 8678494043378706615L;

    /**
     * Proxy of the type containing this node, resolved once at construction.
     */
    private final ArTypeProxy containingType;

    /**
     * Soft-cached value of direct predecessors to prevent repeated allocations.
     */
    private transient SoftReference<Set<ArNode>> cachedPredecessors;

    /**
     * Cached value of the execution order of this node; negative while not yet loaded.
     */
    private int cachedExecutionOrder = -1;

    /**
     * Creates a new proxy for the supplied concrete node implementation.
     *
     * @param impl concrete node backing this proxy
     */
    public ArNodeProxy(ArNodeImpl impl) {
        // mkFilePath runs as the super argument, so a node without an owning file fails before any
        // proxy state exists.
        super(mkFilePath(impl), impl.getId());
        // The cast requires implToProxy to map the implementation's containing type to an
        // ArTypeProxy.
        containingType = (ArTypeProxy) implToProxy(impl.getContainingType());
    }

    @Override
    public void setLanguageSpecificData(String key, Serializable value) {
        getArNodeImpl().setLanguageSpecificData(key, value);
    }

    @Override
    public Serializable getLanguageSpecificDataOrNull(String key) {
        return getArNodeImpl().getLanguageSpecificDataOrNull(key);
    }

    @Override
    public void removeFromPredecessors(ArNode arNode) {
        getArNodeImpl().removeFromPredecessors(arNode.getArNodeImpl());
        // The predecessor set changed, so the soft cache is dropped; getPredecessors rebuilds it
        // on the next call.
        cachedPredecessors = null;
    }

    @Override
    public void removeFromSuccessors(ArNode arNode) {
        // Only predecessors are cached locally, so nothing is reset here.
        getArNodeImpl().removeFromSuccessors(arNode.getArNodeImpl());
    }

    @Override
    public int getExecutionOrder() {
        // Lazy load: the first call with a value of 3 from the implementation stores 3, and later
        // calls return it without touching the implementation.
        if (cachedExecutionOrder < 0) {
            cachedExecutionOrder = getArNodeImpl().getExecutionOrder();
        }
        return cachedExecutionOrder;
    }

    @Override
    public void setExecutionOrder(int executionOrder) {
        // The implementation is written first and the file cache refreshed before the local cache,
        // so getExecutionOrder then returns the new value without another lookup.
        ArNode node = getArNodeImpl();
        node.setExecutionOrder(executionOrder);
        ArFileCache.getInstance().update(node.getArFileOrNull());
        cachedExecutionOrder = executionOrder;
    }

    /**
     * Resolves the filepath backing the supplied implementation node.
     *
     * @param impl concrete node implementation
     * @return path to the owning file
     * @throws UnsupportedOperationException if the node has no owning file
     */
    private static String mkFilePath(ArNodeImpl impl) {
        ArFile file = impl.getArFileOrNull();
        if (file == null) {
            // Throwing here prevents a proxy whose file path invariant could not hold.
            throw new UnsupportedOperationException("Cannot create proxy for class: " + impl.getClass() + " with id:" + impl.getId());
        }
        return file.getFilepath();
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        return implToProxyListOfArNodes(getArNodeImpl().getChildren());
    }

    @Override
    public Set<String> getReadIdentifiersOrMemberNames(boolean onlyIdentifiers) {
        // The implementation's set is wrapped in an unmodifiable view, so callers cannot change it
        // through this proxy.
        return Collections.unmodifiableSet(getArNodeImpl().getReadIdentifiersOrMemberNames(onlyIdentifiers));
    }

    @Override
    public Set<String> getDefinedVariables() {
        // The implementation's set is returned without a wrapper.
        return getArNodeImpl().getDefinedVariables();
    }

    @Override
    public void connect(ArNode target) {
        ArNode node = getArNodeImpl();
        if (target != null) {
            // The assert runs only when assertions are enabled; a null target is passed to the
            // implementation as is.
            assert target instanceof ArNodeProxy;
            target = target.getArNodeImpl();
        }
        node.connect(target);
        // Only this node is named for the cache refresh; the target's implementation is not
        // passed.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
    }

    @Override
    public void connect(ArNode target, Set<SuccessorType> successorTypes) {
        ArNode node = getArNodeImpl();
        if (target != null) {
            assert target instanceof ArNodeProxy;
            target = target.getArNodeImpl();
        }
        node.connect(target, successorTypes);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
    }

    @Override
    public Set<SuccessorType> getSuccessorTypes(ArNode successor) {
        if (successor != null) {
            // Unwrapping makes the lookup use the implementation object the successor links
            // actually store, not the proxy.
            assert successor instanceof ArNodeProxy;
            successor = successor.getArNodeImpl();
        }
        return getArNodeImpl().getSuccessorTypes(successor);
    }

    @Override
    public void disconnect(ArNode target) {
        ArNode node = getArNodeImpl();
        if (target != null) {
            assert target instanceof ArNodeProxy;
            target = target.getArNodeImpl();
        }
        node.disconnect(target);
        // Unlike connect, disconnect refreshes the whole file entry instead of naming nodes.
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public boolean isInstance(Class<?>... classes) {
        return getArNodeImpl().isInstance(classes);
    }

    @Override
    public ArNode getStatementOrNull() {
        return implToProxy(getArNodeImpl().getStatementOrNull());
    }

    @Override
    public void setArRange(ArRange arRange) {
        ArNode node = getArNodeImpl();
        node.setArRange(arRange);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setStartPosition(ArPosition startPosition) {
        ArNode node = getArNodeImpl();
        node.setStartPosition(startPosition);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setEndPosition(ArPosition endPosition) {
        ArNode node = getArNodeImpl();
        node.setEndPosition(endPosition);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public ArRange getArRange() {
        return getArNodeImpl().getArRange();
    }

    @Override
    public void resetDirectlyContainedArTypesCache() {
        ArNode node = getArNodeImpl();
        node.resetDirectlyContainedArTypesCache();
        // The file entry is put rather than updated after the types cache is reset.
        ArFileCache.getInstance().put(node.getArFileOrNull());
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes() {
        return implToProxyListOfArTypes(getArNodeImpl().getDirectlyContainedArTypes());
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes(String name) {
        return implToProxyListOfArTypes(getArNodeImpl().getDirectlyContainedArTypes(name));
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        return implToProxyListOfArNodes(getArNodeImpl().getDescendantsCopy());
    }

    @Override
    public void preOrderDfsTraversal(Consumer<ArNode> consumer) {
        // The consumer goes to the implementation unchanged, so no proxy wrapping is applied to
        // the nodes it receives here.
        getArNodeImpl().preOrderDfsTraversal(consumer);
    }

    @Override
    public Set<DataInstance> getReadDataInstances(boolean alsoTemp) {
        // Returned as the implementation gives it, with no proxy conversion.
        return getArNodeImpl().getReadDataInstances(alsoTemp);
    }


    @Override
    public Set<ArIdentifier> getReferencedIdentifiers() {
        return implToProxySetOfArIdentifiers(getArNodeImpl().getReferencedIdentifiers());
    }

    @Override
    public String toCode() {
        return getArNodeImpl().toCode();
    }

    @Override
    public String toCode(boolean shouldPrintSubtypes) {
        return getArNodeImpl().toCode(shouldPrintSubtypes);
    }

    @Override
    public String toCode(boolean shouldPrintSubtypes, boolean shouldPrintImportPath) {
        return getArNodeImpl().toCode(shouldPrintSubtypes, shouldPrintImportPath);
    }

    @Override
    public String toCodeContainingType() {
        return getArNodeImpl().toCodeContainingType();
    }

    @Override
    public String getFilepathOrNull() {
        return getArNodeImpl().getFilepathOrNull();
    }

    @Override
    public List<ArType> getAncestors() {
        return implToProxyListOfArTypes(getArNodeImpl().getAncestors());
    }

    @Override
    public int getId() {
        // Served from the id held by the base proxy, so no implementation is loaded.
        return getNodeId();
    }

    @Override
    public Set<ArNode> getPredecessors() {
        Set<ArNode> result = null;
        // The referent can be cleared by the garbage collector under memory pressure, in which
        // case get returns null and the set is rebuilt.
        if (cachedPredecessors != null) {
            result = cachedPredecessors.get();
        }
        if (null == result) {
            result = implToProxySetOfArNodes(getArNodeImpl().getPredecessors());
            // The same set instance is returned to every caller until the reference is cleared or
            // a predecessor mutation drops it.
            cachedPredecessors = new SoftReference<>(result);
        }
        return result;
    }

    @Override
    public void setPredecessors(Collection<ArNode> predecessors) {
        ArNode node = getArNodeImpl();
        // The parameter is reassigned to the implementation collection so both the implementation
        // and the cache refresh see implementations.
        predecessors = proxyToImplCollectionOfArNodes(predecessors);
        node.setPredecessors(predecessors);

        // Arrays.copyOf with ArNode[].class turns the Object[] from toArray into an ArNode[] for
        // the cache call; two predecessors give an ArNode[] of length 2.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(predecessors.toArray(), predecessors.size(), ArNode[].class));
        cachedPredecessors = null;
    }

    @Override
    public Set<ArNode> getSuccessors() {
        return implToProxySetOfArNodes(getArNodeImpl().getSuccessors());
    }

    @Override
    public void addToPredecessors(ArNode arNode) {
        ArNode node = getArNodeImpl();
        if (arNode != null) {
            // The null check in the assert is always true at this point, since the block only runs
            // for a non-null node.
            assert (arNode == null || arNode instanceof ArNodeProxy);
            arNode = arNode.getArNodeImpl();
        }
        node.addToPredecessors(arNode);

        // A null argument reaches updateNodes as null, as nothing above replaces it.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(),  arNode);
        cachedPredecessors = null;
    }

    @Override
    public void addToPredecessors(Collection<ArNode> arNodes) {
        ArNode node = getArNodeImpl();
        arNodes = proxyToImplCollectionOfArNodes(arNodes);
        node.addToPredecessors(arNodes);

        // Only the newly added implementations are passed to the cache, not the full predecessor
        // set.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(arNodes.toArray(), arNodes.size(), ArNode[].class));
        cachedPredecessors = null;
    }

    @Override
    public void clearPredecessors() {
        ArNode node = getArNodeImpl();
        node.clearPredecessors();

        // With no nodes left to name, the whole file entry is refreshed.
        ArFileCache.getInstance().update(node.getArFileOrNull());
        cachedPredecessors = null;
    }

    @Override
    public void addToSuccessors(ArNode arNode) {
        ArNode node = getArNodeImpl();
        if (arNode != null) {
            assert (arNode == null || arNode instanceof ArNodeProxy);
            arNode = arNode.getArNodeImpl();
        }
        node.addToSuccessors(arNode);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(),  arNode);
    }

    @Override
    public void addToSuccessors(Collection<ArNode> arNodes) {
        ArNode node = getArNodeImpl();
        arNodes = proxyToImplCollectionOfArNodes(arNodes);
        node.addToSuccessors(arNodes);

        // Same array conversion as in setPredecessors; the predecessor cache is untouched because
        // only successors change.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(arNodes.toArray(), arNodes.size(), ArNode[].class));
    }

    @Override
    public void clearSuccessors() {
        ArNode node = getArNodeImpl();
        node.clearSuccessors();
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setSuccessors(Collection<ArNode> successors) {
        ArNode node = getArNodeImpl();
        successors = proxyToImplCollectionOfArNodes(successors);
        node.setSuccessors(successors);

        // The cache is told about the new successor implementations only.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), Arrays.copyOf(successors.toArray(), successors.size(), ArNode[].class));
    }

    @Override
    public ArNode getAnySuccessor() {
        return implToProxy(getArNodeImpl().getAnySuccessor());
    }

    @Override
    public ArNode getParent() {
        return implToProxy(getArNodeImpl().getParent());
    }

    @Override
    public ArType getContainingType() {
        // Returned from the field, so it reflects the containing type at construction and does not
        // load the implementation.
        return containingType;
    }

    @Override
    public ArClass getContainingClass() {
        // Unlike getContainingType, this goes through the implementation on every call.
        return implToProxy(getArNodeImpl().getContainingClass());
    }

    @Override
    public ArPosition getStartPosition() {
        return getArNodeImpl().getStartPosition();
    }

    @Override
    public ArPosition getEndPosition() {
        return getArNodeImpl().getEndPosition();
    }

    @Override
    public ArPosition getStartFullExpressionPosition() {
        return getArNodeImpl().getStartFullExpressionPosition();
    }

    @Override
    public ArPosition getEndFullExpressionPosition() {
        return getArNodeImpl().getEndFullExpressionPosition();
    }

    @Override
    public List<ArType> getCachedDirectlyContainedArTypesOrNull() {
        List<ArType> arTypes = getArNodeImpl().getCachedDirectlyContainedArTypesOrNull();
        // Null is kept as null so callers can tell a cache that has not been filled from an empty
        // list.
        if (arTypes == null) {
            return null;
        }
        return implToProxyListOfArTypes(arTypes);
    }

    @Override
    public void setParent(ArNode astParent) {
        ArNode node = getArNodeImpl();
        if (astParent != null) {
            assert astParent instanceof ArNodeProxy;
            astParent = astParent.getArNodeImpl();
        }
        node.setParent(astParent);
        // The parent's implementation, or null, is the node named in the cache refresh.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), astParent);
    }

    @Override
    public void setStartFullExpressionPosition(ArPosition startPosition) {
        ArNode node = getArNodeImpl();
        node.setStartFullExpressionPosition(startPosition);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public void setEndFullExpressionPosition(ArPosition endPosition) {
        ArNode node = getArNodeImpl();
        node.setEndFullExpressionPosition(endPosition);
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public boolean containsPosition(int row, int col) {
        return getArNodeImpl().containsPosition(row, col);
    }

    @Override
    public boolean isStartPosition(int row, int col) {
        return getArNodeImpl().isStartPosition(row, col);
    }

    @Override
    public ArNodeImpl getArNodeImpl() {
        ArBase arBase = null;
        try {
            arBase = getArBaseImpl();
        } catch (IllegalStateException e) {
            // The failure is logged with the proxy's class name and then rethrown unchanged to the
            // caller.
            log.error("Concurrency: Failed to get getArBaseImpl for class: {} (in method getArNodeImpl)", getClass().getSimpleName());
            throw e;
        }
        // The cast assumes the base proxy's backing object is an ArNodeImpl; any other type fails
        // with ClassCastException.
        return (ArNodeImpl) arBase;
    }

    @Override
    public String toString() {
        // Delegating means toString loads the implementation, so it can raise the same
        // IllegalStateException as getArNodeImpl.
        return getArNodeImpl().toString();
    }
}
