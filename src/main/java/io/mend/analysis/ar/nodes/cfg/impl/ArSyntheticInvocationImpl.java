/*
 * An invocation node whose target is a type rather than an expression node. It can also carry a
 * container type and an instance variable name, and it takes the container's source range when a
 * container is given. Its children are the target and, when set, the inherited result identifier.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.proxy.ArSyntheticInvocationProxy;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serial;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

public class ArSyntheticInvocationImpl extends ArInvocationImpl implements ArSyntheticInvocation {

    @Serial
    private static final long serialVersionUID = 3730094538005214037L;

    @Getter
    private final ArType target;

    @Getter
    private final ArType containerObjectOrNull;

    @Getter
    private final String instanceVarNameOrNull;

    public ArSyntheticInvocationImpl(ArType target, ArType containerObjectOrNull, String instanceVarNameOrNull) {
        // The target is mandatory and a null throws NullPointerException; the other two values may
        // be null.
        this.target = Objects.requireNonNull(target);
        this.containerObjectOrNull = containerObjectOrNull;
        this.instanceVarNameOrNull = instanceVarNameOrNull;

        // Without a container, the range stays unset.
        if (containerObjectOrNull != null) {
            this.setArRange(containerObjectOrNull.getArRange());
        }
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        // The container type is not reported as a child; the result is an unmodifiable list of the
        // target, followed by the result identifier when it is set.
        return null != this.identifierForResultOrNull ?
                List.of(target, this.identifierForResultOrNull) :
                List.of(target);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArSyntheticInvocationProxy(this);
    }
}
