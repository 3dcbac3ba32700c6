/*
 * Long literal proxy; the base getValue reads the value out of the long impl supplied here.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLongLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgLongLiteralImpl;

public class ArCfgLongLiteralProxy extends ArCfgLiteralProxy<Long> implements ArLongLiteral {

    private static final long serialVersionUID = -7402609634396737857L;

    public ArCfgLongLiteralProxy(ArCfgLongLiteralImpl impl) {
        super(impl);
    }

    /**
     * Passing this as the long-typed proxy lets overload resolution pick the long-specific visit.
     */
    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
