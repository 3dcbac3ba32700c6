/*
 * Exposes a JGraphT random walk as a plain Iterator, passing each call straight to the wrapped
 * walk.
 */
package io.mend.core.graph;

import java.util.Iterator;
import java.util.function.Consumer;

import org.jgrapht.traverse.RandomWalkVertexIterator;

public class RandomWalkIterator<V, E> implements Iterator<V> {

    /**
     * Typed as a plain Iterator, so only Iterator methods of the walk are reachable.
     */
    Iterator<V> rw;

    public RandomWalkIterator(RandomWalkVertexIterator<V, E> rw) {
        this.rw = rw;
    }

    @Override
    public boolean hasNext() {
        return rw.hasNext();
    }

    @Override
    public V next() {
        return rw.next();
    }

    @Override
    public void remove() {
        rw.remove();
    }

    @Override
    public void forEachRemaining(Consumer<? super V> action) {
        rw.forEachRemaining(action);
    }

}
