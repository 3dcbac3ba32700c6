package io.mend.core;

import java.io.Serializable;
import java.util.function.Consumer;

/** requires key to be >= 0
 *
 */
public interface ISparseIntSet extends Iterable<Integer>, Serializable {
    default boolean isEmpty() {
        return 0 == size();
    }

    /**
     * Iterates by position through get(i), so the order follows get and consumers receive boxed
     * values.
     */
    @Override
    default void forEach(Consumer<? super Integer> consumer) {
        for (int i = 0, sz = size(); i < sz; i++) consumer.accept(get(i));
    }

    int size();

    /**
     * Argument is a position from 0 to size() - 1, not a member value.
     */
    int get(int i);

    boolean contains(int i);

    boolean add(int i);

    boolean remove(int i);

    boolean addAll(ISparseIntSet c);

    boolean containsAll(ISparseIntSet c);

    boolean intersects(ISparseIntSet c);

    ISparseIntSet intersection(ISparseIntSet c);

    /**
     * Returns a number >= N that is still contained in the set, returning N as is, if possible. Useful for finding out whether a
     * set contains a bit within a certain (N ... N+x) range that is greater than an allowed-to-change element.
     * */
    int mkContainedSameOrLarger(int N);
}
