/*
 * Exposes an empty-type node through a proxy whose only behaviour is to dispatch visitors to the
 * matching visit overload.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.impl.ArEmptyTypeImpl;

/**
 * The proxy of {@link ArEmptyType}.
 */
public class ArEmptyTypeProxy extends ArTypeProxy implements ArEmptyType {

    private static final long serialVersionUID = -1268886104254105016L;

    public ArEmptyTypeProxy(ArEmptyTypeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
