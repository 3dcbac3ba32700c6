/*
 * Proxy for a none literal whose value type is the project's own Void class from the impl package,
 * not java.lang.Void; accept routes visitors through this none-typed node.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgNoneLiteralImpl;

public class ArCfgNoneLiteralProxy extends ArCfgLiteralProxy<io.mend.analysis.ar.nodes.type.impl.Void>
        implements ArNoneLiteral {

    private static final long serialVersionUID = -3933525467307881895L;

    public ArCfgNoneLiteralProxy(ArCfgNoneLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
