/*
 * Float literal proxy whose value is read by the shared base from the float impl it is built with.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFloatLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgFloatLiteralImpl;

public class ArCfgFloatLiteralProxy extends ArCfgLiteralProxy<Float> implements ArFloatLiteral {

    private static final long serialVersionUID = -3167517117113451763L;

    public ArCfgFloatLiteralProxy(ArCfgFloatLiteralImpl impl) {
        super(impl);
    }

    /**
     * Overridden so the visit call resolves against this float type, not the base literal type.
     */
    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
