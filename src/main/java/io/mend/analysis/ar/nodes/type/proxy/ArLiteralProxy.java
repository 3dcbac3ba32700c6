/*
 * Base proxy for literal nodes with a value type T. It reads the value from the ArLiteralImpl it
 * wraps, reports no closure variables, and sends visitors to the visit overload for literal
 * proxies.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArLiteralImpl;

import java.io.Serializable;
import java.util.List;

public abstract class ArLiteralProxy<T extends Serializable> extends ArTypeProxy implements ArLiteral<T> {

    private static final long serialVersionUID = 6688465387213545385L;

    public ArLiteralProxy(final ArLiteralImpl<?> impl) {
        super(impl);
    }

    @Override
    public List<DataInstance> getClosureVariables() {
        // Always returns an empty list without consulting the impl.
        return List.of();
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue() {
        // The unchecked cast depends on the impl's value type matching this proxy's T.
        ArLiteralImpl<T> node = (ArLiteralImpl<T>) getArNodeImpl();
        return node.getValue();
    }
}
