/*
 * Checks canonifiers that return one shared instance for all equal values. The first value offered
 * becomes the stored one, and later equal values get that instance back. Sets and maps are stored
 * as copies, so later changes to the input do not reach the shared instance. Canonified sets have
 * their own equality rules.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CanonifierTest {

    @Test
    void equalValuesGiveOneInstance() {
        SynchronizedCanonifier<Pair<String, Integer>> canonifier = new SynchronizedCanonifier<>();
        Pair<String, Integer> first = Pair.of("a", 1);
        assertSame(first, canonifier.get(first));
        // new String makes a distinct but equal key, so the match is by equals, not by identity.
        assertSame(first, canonifier.get(new Pair<>(new String("a"), 1)));
        assertNotSame(first, canonifier.get(Pair.of("a", 2)));

        // The lock object for a string key depends only on its content, so equal strings
        // synchronize on the same object.
        assertSame(FastStringSyncer.getObjectToSynchronizeOn("key"),
                FastStringSyncer.getObjectToSynchronizeOn(new String("key")));
    }

    @Test
    void setsAndMapsAreStoredAsCopies() {
        UnSynchronizedCanonifier<Object> canonifier = new UnSynchronizedCanonifier<>();
        Set<String> input = new HashSet<>(Set.of("x", "y"));
        Set<String> canonical = canonifier.get(input);
        assertInstanceOf(CanonifiedSet.class, canonical);
        // Changing the input after the call leaves the stored set as it was, which shows that a
        // copy was stored.
        input.add("z");
        assertEquals(Set.of("x", "y"), canonical);
        // The input's element order does not matter; set equality decides.
        assertSame(canonical, canonifier.get(new HashSet<>(Set.of("y", "x"))));
        // Offering the canonical set itself gives the same set back.
        assertSame(canonical, canonifier.get(canonical));

        Map<String, Integer> map = new HashMap<>(Map.of("k", 1));
        Map<String, Integer> canonicalMap = canonifier.get(map);
        map.put("k", 2);
        assertEquals(Map.of("k", 1), canonicalMap);
        // An immutable map that equals the stored copy finds the same instance.
        assertSame(canonicalMap, canonifier.get(Map.of("k", 1)));
    }

    @Test
    void canonifiedSetsOfOneCanonifierAreEqualOnlyWhenIdentical() {
        SynchronizedCanonifier<Set<String>> one = new SynchronizedCanonifier<>();
        CanonifiedSet<String> a = CanonifiedSet.mk(Set.of("x"), one);
        CanonifiedSet<String> b = CanonifiedSet.mk(Set.of("x"), one);
        // Two sets built through the same canonifier compare by identity, so separate objects are
        // unequal even with the same elements.
        assertEquals(false, a.equals(b));
        // Against a set from another canonifier, or against a plain set, equality compares
        // elements.
        assertEquals(a, CanonifiedSet.mk(Set.of("x"), new SynchronizedCanonifier<Set<String>>()));
        assertEquals(a, Set.of("x"));
    }
}
