/*
 * Proxy for an object-initializer node that keeps no state of its own: every call casts
 * getArNodeImpl() to ArObjectInitializerImpl. Each of the four add methods unwraps its proxy
 * arguments to their impl nodes and applies the change to the impl. It then passes the node's file
 * and those impl nodes to ArFileCache.updateNodes. The four getters convert the impl's collections
 * back into proxies through ArProxyUtils.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.impl.ArObjectInitializerImpl;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.cache.ArFileCache;

import java.util.Set;
import java.util.TreeMap;

public class ArObjectInitializerProxy extends ArCfgNodeProxy implements ArObjectInitializer {

    private static final long serialVersionUID = 8030122998851075616L;

    /**
     * The constructor takes any ArNodeImpl, but every method casts it to ArObjectInitializerImpl,
     * so another impl type fails with a ClassCastException on first use.
     */
    public ArObjectInitializerProxy(ArNodeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public void addProperty(ArIdentifier id, ArNode value) {
        assert (id instanceof ArIdentifierProxy);
        assert (value instanceof ArNodeProxy);

        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        // Unwrapping means the impl is given impl nodes rather than proxies; a null id or value is
        // passed on as null instead of being dereferenced.
        id = id != null ? ((ArIdentifier) id.getArNodeImpl()) : null;
        value = value != null ? value.getArNodeImpl() : null;
        node.addProperty(id, value);
        // This is called only after the impl has been changed, and with the unwrapped nodes rather
        // than the proxies that were received.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), id, value);
    }

    @Override
    public void addDynamicProperty(ArNode value) {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        value = value != null ? value.getArNodeImpl() : null;
        node.addDynamicProperty(value);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), value);
    }

    @Override
    public void addCopyPropertiesTarget(ArNode value) {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        value = value != null ? value.getArNodeImpl() : null;
        node.addCopyPropertiesTarget(value);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), value);
    }

    @Override
    public void addDeclaration(ArType declaration) {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        // The cast requires that the impl behind a proxy ArType is itself an ArType.
        declaration = declaration != null ? ((ArType) declaration.getArNodeImpl()) : null;
        node.addDeclaration(declaration);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), declaration);
    }

    @Override
    public TreeMap<ArIdentifier, ArNode> getProperties() {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        // Properties come back as a TreeMap keyed by proxied identifiers, so iteration follows
        // that map's key ordering.
        return ArProxyUtils.implToProxyOfMapIdentifierToArNode(node.getProperties());
    }

    @Override
    public Set<ArNode> getDynamicProperties() {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArNodes(node.getDynamicProperties());
    }

    @Override
    public Set<ArNode> getCopyPropertiesTargets() {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArNodes(node.getCopyPropertiesTargets());
    }

    @Override
    public Set<ArType> getDeclarations() {
        ArObjectInitializerImpl node = (ArObjectInitializerImpl) getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArTypes(node.getDeclarations());
    }
}
