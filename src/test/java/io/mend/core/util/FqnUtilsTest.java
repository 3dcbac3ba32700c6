/*
 * Checks helpers for qualified names in two forms: slash-prefixed components such as /n: and /t:,
 * and dotted names with type arguments in angle brackets. In the cases shown, slashes, dots and
 * commas inside angle brackets do not split a name.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class FqnUtilsTest {

    @Test
    void slashesInsideTypeArgumentsDoNotSplitComponents() {
        String fqn = "/n:System/t:List</n:System/t:Int32>/m:Add";
        assertEquals(List.of("/n:System", "/t:List</n:System/t:Int32>", "/m:Add"), FqnUtils.splitIntoPrefixedComponents(fqn));
        assertEquals("/n:System/t:List</n:System/t:Int32>", FqnUtils.cutOffLastComponent(fqn));
        // The prefix is taken from the last component outside the brackets, so the result is /t:
        // and not the inner /n: or /t:.
        assertEquals("/t:", FqnUtils.mkPfixOfLastComponentOrNull("/n:System/t:List</n:System/t:Int32>"));
        // The dotted form drops the prefixes and, in this variant, the type arguments.
        assertEquals("System.List.Add", FqnUtils.normalizeToProtocolFqn(fqn));
        assertEquals("System.List<System.Int32>.Add", FqnUtils.normalizeToProtocolFqnKeepingPointyBrackets(fqn));
        // A name without slash prefixes comes back unchanged.
        assertEquals("kept.as.is", FqnUtils.normalizeToProtocolFqn("kept.as.is"));
    }

    @Test
    void typeArgumentsAreFoundAtTheirOwnLevel() {
        assertEquals("a.B.F", FqnUtils.removeTypeArgumentsFromFqn("a.B<c.D<e>>.F"));
        assertEquals(List.of("K", "List<V>"), FqnUtils.extractTypeArgumentsFromFqnOrNull("Map<K,List<V>>"));
        // Arguments are only read from a trailing bracket, so a name that continues with .Entry
        // after the brackets gives null.
        assertNull(FqnUtils.extractTypeArgumentsFromFqnOrNull("Map<K,V>.Entry"));
        assertEquals("a", FqnUtils.cutOffLastDotOrNull("a.B<c.D>"));
        // The comma inside A<B,C> is skipped; only the comma at bracket depth 0 splits.
        assertEquals(List.of("A<B,C>", "D"), FqnUtils.splitAtLevel0Dots("A<B,C>,D"));
        // Each dot-separated part gets the prefix.
        assertEquals("/n:a/n:b", FqnUtils.annotateEachDotSeparatedComponentOrNull("a.b", "/n:"));
    }
}
