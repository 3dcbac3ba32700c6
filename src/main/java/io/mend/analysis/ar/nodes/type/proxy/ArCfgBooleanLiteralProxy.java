/*
 * Boolean literal proxy: the inherited getValue reads the value from the boolean impl passed in
 * here, and accept hands visitors this boolean-typed node rather than the base literal type.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArBooleanLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgBooleanLiteralImpl;

public class ArCfgBooleanLiteralProxy extends ArCfgLiteralProxy<Boolean> implements ArBooleanLiteral {

    private static final long serialVersionUID = 5696963516744119182L;

    public ArCfgBooleanLiteralProxy(ArCfgBooleanLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
