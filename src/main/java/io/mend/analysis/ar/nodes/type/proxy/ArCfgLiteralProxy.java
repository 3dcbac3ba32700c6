/*
 * Shared base for literal proxies: each subclass passes its typed impl up to the node proxy, and
 * getValue reads the literal value back from that held impl.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArCfgLiteralImpl;

import java.io.Serializable;

public abstract class ArCfgLiteralProxy<T extends Serializable> extends ArNodeProxy implements ArLiteral<T> {

    private static final long serialVersionUID = 6688465387213545385L;

    public ArCfgLiteralProxy(ArCfgLiteralImpl<?> impl) {
        super(impl);

    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public T getValue() {
        // Unchecked cast: the constructor accepts any literal impl, so the returned type T rests
        // on the impl each subclass supplies.
        @SuppressWarnings("unchecked") ArCfgLiteralImpl<T> node = (ArCfgLiteralImpl<T>) getArNodeImpl();
        return node.getValue();
    }

}
