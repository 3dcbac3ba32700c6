package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArBytesLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArBytesLiteralImpl;

/**
 * Represents an {@link ArBytesLiteral} node class acting
 * as a proxy between {@link io.mend.analysis.ar.nodes.ArNodeProxy} and {@link ArBytesLiteralImpl}.
 */
public class ArBytesLiteralProxy extends ArLiteralProxy<String> implements ArBytesLiteral {
    /**
     * Fixed so serialized proxies stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 4976150909900875249L;

    public ArBytesLiteralProxy(ArBytesLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Dispatches to the bytes-literal overload of the visitor with this proxy.
        return visitor.visit(this, data);
    }
}
