/*
 * Abstract proxy for wrapper type nodes that takes an ArTypeWrapperImpl, inherits all forwarding
 * and cache reporting from ArTypeProxy, and overrides accept so visitors dispatch on the wrapper
 * type.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArTypeWrapper;
import io.mend.analysis.ar.nodes.type.impl.ArTypeWrapperImpl;

public abstract class ArTypeWrapperProxy
    extends ArTypeProxy
    implements ArTypeWrapper {

    private static final long serialVersionUID = 4577848820739047460L;

    public ArTypeWrapperProxy(final ArTypeWrapperImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

}
