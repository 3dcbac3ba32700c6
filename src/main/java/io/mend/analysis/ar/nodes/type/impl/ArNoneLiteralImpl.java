/*
 * Represents a none literal as a literal whose value type is Void. It takes an optional source
 * range and has its own visitor dispatch and proxy.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArNoneLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

public class ArNoneLiteralImpl extends ArLiteralImpl<Void> implements ArNoneLiteral {

    private static final long serialVersionUID = -7136439316965198484L;

    public ArNoneLiteralImpl() {
        // Void has no instances, so null is the only value this literal can ever carry.
        super(null);
    }

    public ArNoneLiteralImpl(ArRange arRange) {
        this();
        this.setArRange(arRange);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArNoneLiteralProxy(this);
    }
}
