/*
 * Checks a singly linked list built by mk(head, tail), where null stands for the empty list. The
 * tests cover its length, text form, element-wise equality and hashing, and prefix tests that
 * compare from the head.
 */
package io.mend.core.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LLWithLengthTest {

    @Test
    void keepsLengthAndComparesElementWise() {
        LLWithLength<String> ab = LLWithLength.mk("a", LLWithLength.mk("b", null));
        LLWithLength<String> xab = LLWithLength.mk("x", ab);
        assertEquals(3, LLWithLength.size(xab));
        // null is the empty list and has size 0.
        assertEquals(0, LLWithLength.size(null));
        // The text form is # followed by the length, then the elements in brackets from head to
        // tail.
        assertEquals("#3[x,a,b]", xab.toString());

        LLWithLength<String> otherAb = LLWithLength.mk("a", LLWithLength.mk("b", null));
        assertEquals(ab, otherAb);
        assertEquals(ab.hashCode(), otherAb.hashCode());
        assertTrue(LLWithLength.equals(ab, otherAb));
        // Lists of different length are unequal even when one starts like the other.
        assertNotEquals(ab, LLWithLength.mk("a", null));
        assertFalse(LLWithLength.equals(ab, LLWithLength.mk("a", LLWithLength.mk("c", null))));
    }

    @Test
    void prefixesAreCheckedFromTheHead() {
        LLWithLength<String> a = LLWithLength.mk("a", null);
        LLWithLength<String> ab = LLWithLength.mk("a", LLWithLength.mk("b", null));
        LLWithLength<String> ac = LLWithLength.mk("a", LLWithLength.mk("c", null));
        assertTrue(LLWithLength.isPrefixOf(a, ab));
        // The empty list counts as a prefix of any list.
        assertTrue(LLWithLength.isPrefixOf(null, ab));
        assertFalse(LLWithLength.isPrefixOf(ab, a));
        assertFalse(LLWithLength.isPrefixOf(ab, ac));
        // With a limit of 1 only the first elements are compared, so ab and ac agree. With a limit
        // of 2 the second elements, b and c, differ.
        assertTrue(LLWithLength.isLimitedPrefixOf(1, ab, ac));
        assertFalse(LLWithLength.isLimitedPrefixOf(2, ab, ac));
        assertTrue(ab.contains("b"));
        assertFalse(ab.contains("c"));
    }
}
