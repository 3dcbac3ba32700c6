/*
 * String literal proxy that, beyond the inherited value lookup, reports whether the literal is a
 * regex by asking its impl.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgStringLiteralImpl;

public class ArCfgStringLiteralProxy extends ArCfgLiteralProxy<String> implements ArStringLiteral {

    private static final long serialVersionUID = 4801542751519281564L;

    public ArCfgStringLiteralProxy(ArCfgStringLiteralImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public boolean isRegex() {
        // Casts to the string impl given to the constructor, since the regex flag lives there and
        // the base proxy exposes only the value.
        ArCfgStringLiteralImpl impl = (ArCfgStringLiteralImpl) getArNodeImpl();
        return impl.isRegex();
    }
}
