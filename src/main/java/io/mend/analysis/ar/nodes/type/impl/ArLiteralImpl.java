/*
 * Abstract base for literal nodes holding one serializable value. It supplies the name, the leaf
 * status, value-based equality and a matching hash on top of the parent type's own equality and
 * hash.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

public abstract class ArLiteralImpl<T extends Serializable> extends ArTypeImpl implements ArLiteral<T> {

	private static final long serialVersionUID = 5539634050919548734L;

	@Getter
	private T value;

	public ArLiteralImpl(final T value) {
		this.value = value;
	}

	public ArLiteralImpl(final T value, final ArRange arRange) {
		this(value);
		this.setArRange(arRange);
	}

	@Override
	public <T1, R> T1 accept(ArVisitor<T1, R> visitor, R data) {
		return visitor.visit(this, data);
	}

	@Override
	public String getName() {
		// Uses Objects.toString, so a null value gives the name "null" instead of throwing.
		return Objects.toString(this.value);
	}

	@Override
	public List<ArNode> getChildren() {
		// Literals are leaves, so traversals stop here.
		return Collections.emptyList();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof, so literals of different subclasses reach the value check, where, for
		// example, a Float and a Long value do not compare equal.
		if (!(o instanceof ArLiteralImpl)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
        final var literal = (ArLiteralImpl<?>) o;
        return Objects.equals(value, literal.value);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// e.g. a parent hash of 0 and a value hash of 5 give (31 + 0) * 31 + 5 = 966; with a null
		// value the result is 31 + parent hash.
		var result = prime + super.hashCode();
		if (value != null) {
			result = prime * result + value.hashCode();
		}
		return result;
	}

}
