/*
 * Checks a mapper that translates positions in a derived text back to the original. A range
 * mapping pairs two ranges of the same shape. A collapsed mapping sends every position in a range
 * to one position. Positions outside every mapping give null. The last test covers the range
 * type's unify, contains and validity checks.
 */
package io.mend.core.parser.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RangeMapperTest {

    @Test
    void mapsPositionsBackToOriginal() throws RangeMapper.RangeMapperException {
        RangeMapper mapper = new RangeMapper();
        // A range reads as start row, start column, end row, end column. Both ranges span two row
        // steps and end at column 8, so their shapes agree.
        mapper.addRangeMapping(ArRange.of(3, 10, 5, 8), ArRange.of(7, 2, 9, 8));
        mapper.addRangeMapping(ArRange.of(10, 1, 10, 6), ArRange.of(1, 5, 1, 10));
        mapper.addCollapsedMapping(ArRange.of(20, 1, 22, 1), ArPosition.of(2, 2));

        // On the first row the column shifts by the difference between the starts: 14 is 4 past
        // 10, and 4 past 2 is 6. The row moves from 3 to 7.
        assertEquals(ArPosition.of(7, 6), mapper.convertPosition(ArPosition.of(3, 14)));
        // On a later row only the row shifts, from 4 to 8, and column 5 stays.
        assertEquals(ArPosition.of(8, 5), mapper.convertPosition(ArPosition.of(4, 5)));
        // Column 4 is 3 past column 1, so the result is column 5 plus 3, which is 8, on row 1.
        assertEquals(ArPosition.of(1, 8), mapper.convertPosition(ArPosition.of(10, 4)));
        // Every position inside the collapsed range, even a column past the end of the line, maps
        // to the single target 2,2.
        assertEquals(ArPosition.of(2, 2), mapper.convertPosition(ArPosition.of(21, 40)));
        // Row 11 lies in no mapping.
        assertNull(mapper.convertPosition(ArPosition.of(11, 1)));
    }

    @Test
    void rejectsMappingsOfDifferentShape() throws RangeMapper.RangeMapperException {
        RangeMapper mapper = new RangeMapper();
        assertThrows(RangeMapper.RangeMapperException.class,
                () -> mapper.addRangeMapping(ArRange.of(1, 1, 1, 5), ArRange.of(1, 1, 1, 6)));
        assertThrows(RangeMapper.RangeMapperException.class,
                () -> mapper.addRangeMapping(ArRange.of(1, 1, 2, 5), ArRange.of(4, 1, 5, 6)));
        assertThrows(RangeMapper.RangeMapperException.class,
                () -> mapper.addRangeMapping(ArRange.of(2, 1, 1, 1), ArRange.of(2, 1, 1, 1)));
    }

    @Test
    void rangesUnifyAndContain() {
        ArRange range = ArRange.of(2, 5, 3, 1);
        // Unify takes the earlier start and the later end.
        assertEquals(ArRange.of(1, 9, 3, 1), range.unify(ArRange.of(1, 9, 2, 2)));
        // A range with a null end leaves the other range as it was.
        assertEquals(range, range.unify(ArRange.of(ArPosition.of(1, 1), null)));
        assertTrue(range.contains(ArRange.of(2, 5, 2, 9)));
        // This range starts at 2,4, one column before the outer range's start, so it is not
        // contained.
        assertFalse(range.contains(ArRange.of(2, 4, 2, 9)));
        assertTrue(ArRange.head().isValid());
        assertFalse(ArRange.of(3, 1, 2, 1).isValid());
    }
}
