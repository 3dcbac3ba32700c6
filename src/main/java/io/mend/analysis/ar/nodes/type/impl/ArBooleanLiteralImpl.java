/*
 * Boolean literal node in the AR tree; it keeps its Boolean value through ArLiteralImpl, can carry
 * a source range, and plugs into visitor dispatch and proxy creation.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArBooleanLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArBooleanLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

@SuppressWarnings("unused")
public class ArBooleanLiteralImpl extends ArLiteralImpl<Boolean> implements ArBooleanLiteral {

    private static final long serialVersionUID = 1818475278501374595L;

    public ArBooleanLiteralImpl(Boolean value) {
        super(value);
    }
    
    public ArBooleanLiteralImpl(Boolean value, ArRange arRange) {
    	this(value);
    	setArRange(arRange);
    }
    
	@Override
	public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
		// Passing this with its static type picks the visitor overload for boolean literals, so a
		// visitor sees this node as its own kind, not as a generic node.
		return visitor.visit(this, data);
	}

	@Override
	public ArNodeProxy createProxy() {
		return new ArBooleanLiteralProxy(this);
	}
}
