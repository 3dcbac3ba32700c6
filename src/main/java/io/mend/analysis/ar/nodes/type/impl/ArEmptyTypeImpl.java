/*
 * Represents an empty type node: every instance is named __wsEmptyType and renders as {}. The
 * range constructor chains to the no-argument one so the fixed name is set before the range.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.proxy.ArEmptyTypeProxy;
import io.mend.core.parser.mapping.ArRange;

public class ArEmptyTypeImpl extends ArTypeImpl implements ArEmptyType {

    private static final long serialVersionUID = 8892332995531249795L;

    public ArEmptyTypeImpl() {
        this.setName("__wsEmptyType");
    }

    public ArEmptyTypeImpl(ArRange arRange) {
        // Chaining first keeps the fixed name on every instance, whichever constructor is used.
        this();
        this.setArRange(arRange);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String toCode() {
        // Fixed output that ignores name and range, so all empty types print the same.
        return "{}";
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArEmptyTypeProxy(this);
    }
}
