/*
 * Exposes a class node through a proxy that keeps an ArClassImpl and answers each call by casting
 * it and delegating. Results read from the impl are turned into proxies, through ArProxyUtils or
 * getOrCreateProxy, before they reach the caller. Arguments passed to setters are unwrapped with
 * getArNodeImpl, so the impl receives impls rather than proxies. addSuperclassExpression also
 * reports the new node to the ArFileCache singleton after storing it.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.utils.cache.ArFileCache;

import java.util.List;
import java.util.Set;

public class ArClassProxy extends ArTypeProxy implements ArClass {

    private static final long serialVersionUID = -2883378226962998780L;

    public ArClassProxy(final ArClassImpl impl) {
        super(impl);
    }

    @Override
    public boolean wasStaticSuperclassResolutionAttempted() {
        ArClassImpl node = (ArClassImpl) getArNodeImpl();
        return node.wasStaticSuperclassResolutionAttempted();
    }

    @Override
    public List<ArType> getStaticallyResolvedSuperclassesOrNull() {
        ArClassImpl node = (ArClassImpl) getArNodeImpl();
        List<ArType> superclassImplsOrNull = node.getStaticallyResolvedSuperclassesOrNull();
        // A null list is passed through unchanged, so callers can still tell null apart from an
        // empty list of superclasses.
        if (null == superclassImplsOrNull) {
            return superclassImplsOrNull;
        }
        List<ArType> list;
        // Sizes 0 to 2 are built directly with List.of and larger lists through a stream. Each
        // branch keeps the original order and returns an unmodifiable list; for example, two impls
        // [A, B] give [proxy(A), proxy(B)].
        switch (superclassImplsOrNull.size()) {
        case 0: list = List.of(); break;
        case 1: list = List.of(mkProxyArType(superclassImplsOrNull.get(0))); break;
        case 2: list = List.of(mkProxyArType(superclassImplsOrNull.get(0)), mkProxyArType(superclassImplsOrNull.get(1))); break;
        default: list = superclassImplsOrNull.stream().map(impl -> mkProxyArType(impl)).toList(); break;
        }
        return list;
    }

    private ArType mkProxyArType(
            final ArType impl) {
        // External types are returned as they are, without getOrCreateProxy; every other type is
        // replaced by its proxy.
        if (impl instanceof ArExternalType) {
            return impl;
        }
        return (ArType)impl.getOrCreateProxy();
    }

    @Override
    public void setStaticallyResolvedSuperclasses(
            final List<ArType> staticallyResolvedSuperclassesOrNull) {
        ArClassImpl node = (ArClassImpl) getArNodeImpl();

        // As in the getter, null is forwarded as is. A non-null list is rebuilt element by element
        // into an unmodifiable list of impls.
        if (null == staticallyResolvedSuperclassesOrNull) {
            node.setStaticallyResolvedSuperclasses(staticallyResolvedSuperclassesOrNull);
        } else {
            List<ArType> impls = staticallyResolvedSuperclassesOrNull.stream()
                .map(proxyOrImpl -> (ArType) proxyOrImpl.getArNodeImpl())
                .toList();
            node.setStaticallyResolvedSuperclasses(impls);
        }
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Set<ArMethod> getConstructors() {
        ArClassImpl node = (ArClassImpl)getArNodeImpl();
        return ArProxyUtils.implToProxySetOfArMethods(node.getConstructors());
    }

    @Override
    public List<ArNode> getSuperClassExpressions() {
        ArClassImpl node = (ArClassImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArNodes(node.getSuperClassExpressions());
    }

    @Override
    public void addSuperclassExpression(final ArNode superExpr) {
        // The assert is only checked when assertions are enabled. Without it, a null argument is
        // forwarded to the impl as a null expression.
        assert superExpr instanceof ArNodeProxy;
        ArClassImpl node = (ArClassImpl) getArNodeImpl();
        ArNode impl = superExpr != null ? superExpr.getArNodeImpl() : null;
        node.addSuperclassExpression(impl);
        // The cache is updated after the impl has stored the expression, and it receives the impl
        // node, not the proxy.
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), impl);
    }

    @Override
    public boolean isAbstract() {
        ArClassImpl node = (ArClassImpl) getArNodeImpl();
        return node.isAbstract();
    }
}
