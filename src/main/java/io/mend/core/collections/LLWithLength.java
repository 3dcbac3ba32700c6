/*
 * Immutable singly linked list in which each node stores its element, the node count from itself
 * to the tail, and the next node; null stands for the empty list. mk prepends in constant time by
 * deriving len from the tail, so for nodes built with mk, len equals the real count. This lets
 * size, equals and isPrefixOf reject on length before walking. Lists built on a common tail share
 * those nodes. The static helpers accept null lists, while instance methods walk from the receiver
 * node to the tail.
 */
package io.mend.core.collections;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Immutable linked list that keeps track of its length.
 *
 */
public record LLWithLength<T>(T elem, int len, LLWithLength<T> nxtOrNull) implements Serializable {
    public static <T> LLWithLength<T> mk(T elem, LLWithLength<T> nxtOrNull) {
        // Example: mk("a", null) has len 1; mk("b", that) has len 2 and keeps the first node as
        // its tail.
        return new LLWithLength<T>(elem, null == nxtOrNull ? 1 : 1 + nxtOrNull.len, nxtOrNull);
    }

    public static int size(LLWithLength<?> llOrNull) {
        return null == llOrNull ? 0 : llOrNull.len;
    }

    /** element-wise comparison of two lists, each of which may be null. */
    public static <T> boolean equals(LLWithLength<T> l1, LLWithLength<T> l2) {
        // Equal sizes let the loop advance both lists in step without a null check on l2. Elements
        // of l1 must be non-null, since equals is called on them.
        if (size(l1) != size(l2)) return false;
        while (null != l1) {
            if (!l1.elem.equals(l2.elem)) return false;
            l1 = l1.nxtOrNull;
            l2 = l2.nxtOrNull;
        }
        return true;
    }

    /** true iff l2 fully starts with l1. returns true for equal lists. */
    public static <T> boolean isPrefixOf(LLWithLength<T> ll1OrNull, LLWithLength<T> ll2OrNull) {
        if (size(ll1OrNull) > size(ll2OrNull)) return false;
        // Covers identical lists and two null lists, which Objects.equals treats as equal.
        if (Objects.equals(ll1OrNull, ll2OrNull)) return true;
        while (null != ll1OrNull) {
            if (null == ll2OrNull || !Objects.equals(ll1OrNull.elem(), ll2OrNull.elem)) return false;
            ll1OrNull = ll1OrNull.nxtOrNull;
            ll2OrNull = ll2OrNull.nxtOrNull;
        }
        return true;
    }

    /** Checks only the first elementsToCheck elements for a prefix match. */
    public static <T> boolean isLimitedPrefixOf(int elementsToCheck, LLWithLength<T> ll1OrNull, LLWithLength<T> ll2OrNull) {
        // Example: with elementsToCheck 2, [a,b,x] against [a,b,y] returns true because only a and
        // b are compared. Unlike isPrefixOf there is no length check, and an ll1 that runs out
        // within the limit also returns true.
        while (elementsToCheck-- > 0) {
            if (null == ll1OrNull) return true;
            if (null == ll2OrNull || !Objects.equals(ll1OrNull.elem, ll2OrNull.elem)) return false;
            ll1OrNull = ll1OrNull.nxtOrNull;
            ll2OrNull = ll2OrNull.nxtOrNull;
        }
        return true;
    }

    public boolean contains(T needle) {
        // Calls equals on each stored element, so elements must be non-null for this search.
        for (LLWithLength<T> cur = this; null != cur; cur = cur.nxtOrNull) if (cur.elem.equals(needle)) return true;
        return false;
    }

    public Stream<T> stream() {
        // Builds a sequential stream of unknown size that yields this node's element first, then
        // each following element.
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(new Iterator<T>() {
                    // Starts at this node, so the stream includes this node's own element.
                    private LLWithLength<T> cur = LLWithLength.this;
                    @Override
                    public boolean hasNext() {
                        return null != cur;
                    }

                    @Override
                    public T next() {
                        var result = cur.elem;
                        cur = cur.nxtOrNull;
                        return result;
                    }
                }, Spliterator.IMMUTABLE)
                , false);
    }

    @Override
    public int hashCode() {
        // Seeding with len and folding each element in with factor 47 makes both order and length
        // affect the hash. Objects.hashCode counts a null element as 0.
        int val = len;
        for (LLWithLength<T> cur = this; null != cur; cur = cur.nxtOrNull) val = val * 47 + Objects.hashCode(cur.elem);
        return val;
    }

    @Override
    public boolean equals(Object o_) {
        if (this == o_) return true;
        if (o_ instanceof LLWithLength<?> o) {
            LLWithLength<T> cur = this;
            // Lengths are checked first, so the lockstep walk can stop when cur runs out.
            if (cur.len != o.len) return false;
            do {
                if (!Objects.equals(cur.elem, o.elem)) return false;
                cur = cur.nxtOrNull;
                o = o.nxtOrNull;
            } while (cur != null);
            return o == null;
        }
        return false;
    }

    @Override
    public String toString() {
        // Example: a list holding 1 then 2 prints as #2[1,2].
        var sb = new StringBuilder("#").append(len()).append("[").append(elem);
        for (LLWithLength<T> cur = nxtOrNull; null != cur; cur = cur.nxtOrNull) sb.append(",").append(cur.elem);
        return sb.append("]").toString();
    }
}
