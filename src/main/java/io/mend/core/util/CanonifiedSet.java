package io.mend.core.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable copy of a set whose hash code is computed once and cached.
 * 
 * Two objects of this type relative to the same non-null canonifier are equal
 * only if they are the same object. Otherwise equality is that of sets.
 *
 */
public class CanonifiedSet<T> extends AbstractSet<T> implements Serializable, ICanonified {

	private final Set<T> inner;

	private final int hashCode;

	private final int size;
	
	/**
	 * Not serialized, hence null after deserialization.
	 */
	private final transient ICanonifier canonifierOrNull;

	/**
	 * 
	 * @param canonifier is the canonifier relative to which the set is created.
	 * @return a canonified set for the given parameters
	 * @throws NullPointerException if <code>input</code> or <code>canonifier</code> are null.
	 */
	public static <V> CanonifiedSet<V> mk(Set<V> input, ICanonifier canonifier) {
		Objects.requireNonNull(input);
		Objects.requireNonNull(canonifier);
		// An already canonified input with the same canonifier is reused as is.
		if (input instanceof CanonifiedSet<V> canonifiedInput && canonifiedInput.canonifierOrNull == canonifier) {
			return canonifiedInput;
		}
		return new CanonifiedSet<V>(input, canonifier);
	}

	private CanonifiedSet(Set<T> input, ICanonifier canonifier) {
		// Set.copyOf rejects null elements and drops duplicates, so size may be smaller than
		// input.size().
		this.inner = Set.copyOf(input);
		this.hashCode = inner.hashCode();
		this.size = inner.size();
		this.canonifierOrNull = canonifier;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public ICanonifier getCanonifierOrNull() {
		return canonifierOrNull;
	}

	@Override
	public boolean contains(Object elem) {
		return inner.contains(elem);
	}

	@Override
	public Iterator<T> iterator() {
		return inner.iterator();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Objects of this type relative to the same non-null canonifier are equal
	 * only if they are identical. Otherwise this compares elements like a set.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof CanonifiedSet<?> canonifiedSet) {
			// A shared non-null canonifier means identity decides; distinct instances are unequal.
			if (null != canonifierOrNull && canonifiedSet.canonifierOrNull == canonifierOrNull) {
				// If the objects are relative to the same canonifier, the equality can only be given by
				// "instance equality"
				return false;
			}
		}
		if (other instanceof Set<?> otherSet) {
			int thisSize = inner.size();
			int otherSize = otherSet.size();
			if (thisSize != otherSize) {
				return false;
			}
			// The sizes are equal here, so the condition is always false and
			// inner.containsAll(otherSet) decides. Equal sizes make one-way containment
			// sufficient.
			return thisSize < otherSize ? otherSet.containsAll(inner) : inner.containsAll(otherSet);
		} else {
			return false;
		}
	}

}
