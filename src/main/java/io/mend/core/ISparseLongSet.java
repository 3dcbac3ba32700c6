/*
 * Set of long values with membership, add, remove, bulk add, iteration and access by index.
 */
package io.mend.core;

import java.util.function.Consumer;

public interface ISparseLongSet {
    int size();

    boolean contains(long l);

    boolean add(long l);

    boolean remove(long l);

    void forEach(Consumer<Long> c);

    void addAll(ISparseLongSet llwl);

    long get(int i);
}
