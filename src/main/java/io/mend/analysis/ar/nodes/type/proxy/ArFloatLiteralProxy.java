package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFloatLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArFloatLiteralImpl;

/**
 * Represents an {@link ArFloatLiteral} acting as a proxy between
 * {@link io.mend.analysis.ar.nodes.ArNodeProxy} and {@link ArFloatLiteralImpl}.
 */
public class ArFloatLiteralProxy extends ArLiteralProxy<Float> implements ArFloatLiteral {

    /**
     * Fixed so serialized proxies stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -3167517117113451763L;

    public ArFloatLiteralProxy(ArFloatLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Dispatches to the float-literal overload of the visitor with this proxy.
        return visitor.visit(this, data);
    }
}
