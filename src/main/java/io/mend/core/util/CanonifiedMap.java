package io.mend.core.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable copy of a map whose hash code is computed once and cached.
 *
 * Two objects of this type relative to the same non-null canonifier are equal
 * only if they are the same object. Otherwise equality is that of maps.
 */
public class CanonifiedMap<K, V> extends AbstractMap<K, V> implements Serializable, ICanonified {

	private final Map<K, V> inner;

	private final int hashCode;

	private final int size;

	/**
	 * Not serialized, hence null after deserialization.
	 */
	private final transient ICanonifier canonifierOrNull;

	/**
	 *
	 * @param canonifier is the canonifier relative to which the map is created.
	 * @return a canonified map for the given parameters
	 * @throws NullPointerException if <code>input</code> or <code>canonifier</code> are null.
	 */
	public static <K, V> CanonifiedMap<K, V> mk(Map<K, V> input, ICanonifier canonifier) {
		Objects.requireNonNull(input);
		Objects.requireNonNull(canonifier);
		// Returns the input itself, uncopied, when it is already canonified relative to this very
		// canonifier.
		if (input instanceof CanonifiedMap<K, V> canonifiedInput && canonifiedInput.canonifierOrNull == canonifier) {
			return canonifiedInput;
		}
		return new CanonifiedMap<K, V>(input, canonifier);
	}

	private CanonifiedMap(Map<K, V> input, ICanonifier canonifier) {
		// Map.copyOf rejects null keys and values with NullPointerException, and later changes to
		// input do not show here.
		this.inner = Map.copyOf(input);
		// The hash is cached, which is valid because the copy is immutable.
		this.hashCode = inner.hashCode();
		this.size = inner.size();
		canonifierOrNull = canonifier;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public V get(Object key) {
		return inner.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return inner.containsKey(key);
	}

	@Override
	public ICanonifier getCanonifierOrNull() {
		return this.canonifierOrNull;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return inner.entrySet();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Objects of this type relative to the same non-null canonifier are equal
	 * only if they are identical. Otherwise this compares entries like a map.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof CanonifiedMap<?, ?> canonifiedMap) {
			// With a shared canonifier, equal contents are expected to be one instance, so
			// distinct instances count as unequal. After deserialization the canonifier is null,
			// and content comparison applies.
			if (null != canonifierOrNull && canonifiedMap.canonifierOrNull == canonifierOrNull) {
				// If the objects are relative to the same canonifier, the equality can only be given by
				// "instance equality"
				return false;
			}
		}
		if (other instanceof Map<?, ?> otherMap) {
			int thisSize = inner.size();
			int otherSize = otherMap.size();
			if (thisSize != otherSize) {
				return false;
			}
			try {
				for (Map.Entry<K, V> e : entrySet()) {
					K key = e.getKey();
					V valueFromSmaller = e.getValue();
					Object valueFromLarger = otherMap.get(key);
					if (valueFromSmaller == null) {
						// A null value counts only if the other map holds the key with null.
						// Because the copy holds no nulls, this branch never passes.
						if (valueFromLarger == null && otherMap.containsKey(key)) {
							continue;
						} else {
							return false;
						}
					}
					if (valueFromSmaller.equals(valueFromLarger)) {
						continue;
					}
					return false;
				}
				return true;
			} catch (Exception ignore) {
				return false;
			}
		} else {
			return false;
		}
	}

}
