/*
 * A string literal node that holds its text, an optional source range and a flag marking whether
 * the literal is a regular expression. Callers choose the constructor by how much they know, and
 * each overload chains to the shorter one.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArStringLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

import lombok.Getter;

@Getter
public class ArStringLiteralImpl extends ArLiteralImpl<String> implements ArStringLiteral {

    private static final long serialVersionUID = -681483225857067903L;

    /**
     * False unless the three-argument constructor sets it. There is no setter, so it is fixed
     * after construction. Lombok exposes it through isRegex().
     */
    private boolean isRegex = false;

    public ArStringLiteralImpl(String value) {
        super(value);
    }

    public ArStringLiteralImpl(String value, ArRange arRange) {
        this(value);
        this.setArRange(arRange);
    }

    public ArStringLiteralImpl(String value, ArRange arRange, boolean isRegex) {
        this(value, arRange);
        this.isRegex = isRegex;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArStringLiteralProxy(this);
    }
}
