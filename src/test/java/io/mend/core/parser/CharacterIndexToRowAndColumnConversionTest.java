/*
 * Checks conversion between character indices and 1-based rows and columns in both directions, and
 * whether a surrogate pair counts as one character.
 */
package io.mend.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CharacterIndexToRowAndColumnConversionTest {

    @Test
    void convertsIndicesAndRowsBothWays() {
        // newlines at 4 and 9
        var conversion = new CharacterIndexToRowAndColumnConversion("t", "abcd\nefgh\nij");
        assertEquals(1, conversion.getRow(0));
        assertEquals(1, conversion.getColumn(0));
        assertEquals(1, conversion.getRow(4));
        // The newline at index 4 still belongs to row 1, as its fifth column.
        assertEquals(5, conversion.getColumn(4));
        assertEquals(2, conversion.getRow(6));
        assertEquals(2, conversion.getColumn(6));
        assertEquals(3, conversion.getRow(11));
        assertEquals(2, conversion.getColumn(11));

        // Row 2 starts at index 5, so its column 2 is index 6. Row 3 starts at index 10, so its
        // column 2 is index 11.
        assertEquals(6, conversion.mkCharacterIndexOrMinus1(2, 2));
        assertEquals(11, conversion.mkCharacterIndexOrMinus1(3, 2));
        // A row past the last one gives -1.
        assertEquals(-1, conversion.mkCharacterIndexOrMinus1(4, 1));
    }

    @Test
    void codePointModeCountsSurrogatePairsAsOne() {
        String txt = "\uD83D\uDE00\nx";
        // When code points are counted, the emoji is one character, the newline is index 1 and
        // index 2 lies on row 2. When UTF-16 units are counted, index 2 is the newline itself,
        // still on row 1.
        assertEquals(2, new CharacterIndexToRowAndColumnConversion("t", txt, true).getRow(2));
        assertEquals(1, new CharacterIndexToRowAndColumnConversion("t", txt, false).getRow(2));
    }
}
