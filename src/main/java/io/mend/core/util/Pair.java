package io.mend.core.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable pair of two values, either of which may be null. Equal when both parts are equal, so
 * it can serve as a map key.
 */
public final class Pair<A, B> implements Serializable {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The pattern match ignores type arguments, so pairs with equal parts are equal whatever
        // their declared types.
        return o instanceof Pair<?, ?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Objects.hash accepts null parts, so pairs holding null work as
        // keys.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
