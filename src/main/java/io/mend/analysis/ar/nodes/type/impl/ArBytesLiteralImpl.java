/*
 * Literal node whose bytes value is held as a String; it can be built with a source range, is
 * dispatched to visitors by its own type and is wrapped in its own proxy class.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArBytesLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArBytesLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

@SuppressWarnings("unused")
public class ArBytesLiteralImpl extends ArLiteralImpl<String> implements ArBytesLiteral {

    private static final long serialVersionUID = 3452824310383408574L;

    public ArBytesLiteralImpl(String value) {
        super(value);
    }

    public ArBytesLiteralImpl(String value, ArRange arRange) {
    	// The range is set only after the one-argument constructor has stored the value.
    	this(value);
    	setArRange(arRange);
    }

	@Override
	public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
		return visitor.visit(this, data);
	}

	@Override
	public ArNodeProxy createProxy() {
		return new ArBytesLiteralProxy(this);
	}
}
