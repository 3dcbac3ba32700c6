/*
 * Adapts a JGraphT BreadthFirstIterator to a plain Iterator by forwarding every call, and
 * additionally exposes each vertex's BFS depth and parent.
 */
package io.mend.core.graph;

import java.util.Iterator;
import java.util.function.Consumer;

import org.jgrapht.traverse.BreadthFirstIterator;

public class BFSIterator<V,E> implements Iterator<V> {
    BreadthFirstIterator<V,E> bfsIterator;

    public BFSIterator(BreadthFirstIterator<V,E> iterator) {
        bfsIterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return bfsIterator.hasNext();
    }

    @Override
    public V next() {
        return bfsIterator.next();
    }

    @Override
    public void remove() {
        bfsIterator.remove();
    }

    @Override
    public void forEachRemaining(Consumer<? super V> action) {
        bfsIterator.forEachRemaining(action);
    }

    /**
     * Depth and parent come from the wrapped iterator's traversal data, so they describe vertices
     * it has already reached.
     */
    public int getDepth(V v) {
        return bfsIterator.getDepth(v);
    }

    public V getParent(V v) {
        return bfsIterator.getParent(v);
    }

}
