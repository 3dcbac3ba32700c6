package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArBooleanLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArBooleanLiteralImpl;

/**
 * Represents an {@link ArBooleanLiteral} acting as a proxy between
 * {@link io.mend.analysis.ar.nodes.ArNodeProxy} and {@link ArBooleanLiteralImpl}.
 */
public class ArBooleanLiteralProxy extends ArLiteralProxy<Boolean> implements ArBooleanLiteral {
    /**
     * Fixed so serialized proxies stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 5696963516744119182L;

    public ArBooleanLiteralProxy(ArBooleanLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Dispatches to the boolean-literal overload of the visitor, passing this proxy and not
        // the impl.
        return visitor.visit(this, data);
    }
}
