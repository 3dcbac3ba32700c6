/*
 * Wraps a type as one distinct instance, identified by an integer id and optionally by the
 * invocation that created it. Unlike its parent, accept dispatches to the instance's own visitor
 * overload instead of the wrapped type's. Equality and hashing combine the wrapped type, the
 * invocation and the id, so wrappers of the same type stay apart when any of these differ. A
 * static helper maps a set of types back to the types behind its instances.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.ArTypeInstance;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ArTypeInstanceImpl extends ArTypeWrapperImpl implements ArType, ArTypeInstance {

    private static final long serialVersionUID = 1722219712823285154L;

    /**
     * Holds the same reference the parent constructor receives. The getter generated here shadows
     * the parent's getter for it.
     */
    private final ArType wrapped;
    private ArInvocation invocation;

    private final int id;


    public ArTypeInstanceImpl(ArType type, int id) {
        super(type);
        this.wrapped = type;
        this.id = id;
        this.invocation = null;
        this.setArRange(type.getArRange());
    }

    public ArTypeInstanceImpl(ArType wrapped, ArInvocation invocation) {
        // The id is taken from the invocation, so the invocation must be non-null.
        this(wrapped, invocation.getId());
        this.invocation = invocation;
        this.setArRange(wrapped.getArRange());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    /**
     * Non-instance types are dropped and the rest are mapped to the types they wrap. Example:
     * {instance(C, 1), instance(C, 2), D} gives {C}.
     */
    public static Set<ArType> getInstancesClasses(Set<ArType> types) {
        return types.stream()
                .filter(t -> t instanceof ArTypeInstanceImpl)
                .map(ArTypeInstanceImpl.class::cast)
                .map(ArTypeInstanceImpl::getWrapped)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArTypeInstanceImpl that = (ArTypeInstanceImpl) o;
        // Two instances of the same type with the same id still differ if their invocations
        // differ.
        return id == that.id && Objects.equals(wrapped, that.wrapped) && Objects.equals(invocation, that.invocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wrapped, invocation, id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + wrapped + "," + getObjectDescriptor() + "}";
    }

    /**
     * Prefers the most specific label. With no invocation it shows the own id. With an invocation
     * that has no start position it shows the invocation's id. Otherwise it shows the invocation's
     * start position.
     */
    private String getObjectDescriptor() {
        if (invocation == null) {
            return "id=" + id;
        } else {
            if (invocation.getStartPosition() == null) {
                return "id=" + invocation.getId();
            } else {
                return "Position=" + invocation.getStartPosition().toString();
            }
        }
    }
}
