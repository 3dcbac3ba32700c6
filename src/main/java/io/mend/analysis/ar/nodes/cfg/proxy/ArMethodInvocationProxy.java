/*
 * Proxy for a method-invocation node. The constructor stores two facts as bits of one flags byte:
 * whether the call is a constructor invocation and whether it has named parameters. It also keeps
 * the method name and a proxy of the target. Other getters cast getArNodeImpl() to
 * ArMethodInvocationImpl and read from it on each call. Nodes returned are proxies built by
 * ArProxyUtils, while nodes passed in are unwrapped before they reach the impl.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.util.StringCanonifier;

import java.util.List;

public class ArMethodInvocationProxy extends ArInvocationProxy implements ArMethodInvocation {

    private static final long serialVersionUID = 9010725801457939547L;


    /**
     * Bit set of the FLAG_ values, fixed at construction: a constructor call with named parameters
     * stores 1 | 2 = 3, and a plain call with none stores 0.
     */
    private final byte flags;
    private static final int FLAG_IS_CONSTRUCTOR_INVOCATION = 1;
    private static final int FLAG_HAS_NAMED_PARAMETERS = 2;

    /**
     * These two are copies held on the proxy side, and setTargetAndMethodNameOrNull must keep them
     * equal to what the impl holds.
     */
    private String methodNameOrNull;
    private ArNodeProxy targetProxy;

    public ArMethodInvocationProxy(ArMethodInvocationImpl impl) {
        super(impl);

        // Named parameters are recorded only as empty or not, and only at construction, so a later
        // change to the impl's list does not alter this bit.
        this.flags = (byte) (
            (impl.isConstructorInvocation() ? FLAG_IS_CONSTRUCTOR_INVOCATION : 0) |
            (impl.getNamedParameters().isEmpty() ? 0 : FLAG_HAS_NAMED_PARAMETERS)
        );

        this.methodNameOrNull = StringCanonifier.get(impl.getMethodNameOrNull());
        this.targetProxy = (ArNodeProxy) ArProxyUtils.implToProxy(impl.getTarget());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<String> getNamedParameters() {
        // With the bit clear, the impl is never consulted and an immutable empty list is returned;
        // otherwise List.copyOf returns an unmodifiable snapshot of the impl's list.
        if (0 == (this.flags & FLAG_HAS_NAMED_PARAMETERS)) {
            return List.of();
        }

        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return List.copyOf(node.getNamedParameters());
    }

    @Override
    public ArNode getTarget() {
        return targetProxy;
    }

    @Override
    public String getMethodNameOrNull() {
        return methodNameOrNull;
    }

    @Override
    public String getExtendedMethodNameOrMethodNameOrNull() {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.getExtendedMethodNameOrMethodNameOrNull();
    }

    @Override
    public List<ArNode> getArguments() {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArNodes(node.getArguments());
    }

    @Override
    public boolean isConstructorInvocation() {
        return 0 != (this.flags & FLAG_IS_CONSTRUCTOR_INVOCATION);
    }

    @Override
    public void setTargetAndMethodNameOrNull(ArIdentifier target, String methodNameOrNull) {
        assert (target instanceof ArNodeProxy);

        // The proxy keeps the proxy target and the canonified name, whereas the impl below
        // receives the unwrapped target and the name exactly as passed in.
        this.targetProxy = (ArNodeProxy) target;
        this.methodNameOrNull = StringCanonifier.get(methodNameOrNull);

        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        // Reassigning target to its impl means both the impl call and the cache call get the impl
        // node, not the proxy; a null target stays null.
        target = target != null ? ((ArIdentifier) target.getArNodeImpl()) : null;
        node.setTargetAndMethodNameOrNull(target, methodNameOrNull);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), target);
    }

    @Override
    public Integer getIndexOfArg(String variableName) {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.getIndexOfArg(variableName);
    }

    @Override
    public List<Integer> getAllIndicesOfArg(String variableName) {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.getAllIndicesOfArg(variableName);
    }

    @Override
    public List<String> getTypeArgumentsOrNull() {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.getTypeArgumentsOrNull();
    }

    @Override
    public boolean isMethodNameInternal() {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.isMethodNameInternal();
    }

    @Override
    public boolean getNormalizeLiteralArguments() {
        ArMethodInvocationImpl node = (ArMethodInvocationImpl) getArNodeImpl();
        return node.getNormalizeLiteralArguments();
    }
}
