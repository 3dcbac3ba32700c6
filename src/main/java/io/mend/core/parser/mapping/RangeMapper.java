package io.mend.core.parser.mapping;

import io.mend.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Class used by ASTs to modify the code they work on and generate an AST (and a sub sequent ArCodeModel) representing
 * the modified source code; the use of the RangeMapper will provide a mapping back into the coordinates of the original
 * source code.
 */
public class RangeMapper {


    //-----------------------------------------------------------------------------------------------------------------
    public static class RangeMapperException extends Exception {
        /**
         * A checked exception, so callers must handle rejected mappings when building the mapper.
         */
        public RangeMapperException(String message) {
            super(message);
        }
    };
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    private final List<Pair<ArRange,ArRange>> rangeMappings;
    /**
     * Each entry maps a whole range of the modified code onto one position of the original code;
     * these are consulted only when no range mapping matched.
     */
    private final List<Pair<ArRange,ArPosition>> collapsed;
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor, which creates a new, empty range mapper. Use this constructor if you don't plan to use any
     * predefined range mappings, but rather add the range mappings manually afterwards.
     *
     * @throws RangeMapperException if the list of range mappings is invalid
     */
    public RangeMapper() throws RangeMapperException {
        // A mutable list is required, because addRangeMapping appends to it.
        this(new ArrayList<>());
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor that allows you to pass a prepared list of range mappings to be used by the mapping process. The
     * list is used directly, so further range mappings added later are appended to it.
     *
     * @param rangeMappings the list of range mappings
     *
     * @throws RangeMapperException if the list of range mappings is invalid
     */
    public RangeMapper(List<Pair<ArRange,ArRange>> rangeMappings) throws RangeMapperException {
        // Every entry is checked up front, so a mapper never holds an invalid mapping. A null pair
        // or a null range throws a NullPointerException rather than a RangeMapperException.
        for (Pair<ArRange, ArRange> rangeMapping : rangeMappings) {
            if (!validateRange(rangeMapping.first, rangeMapping.second)) {
                throw new RangeMapperException("Invalid range mapping");
            }
        }

        // The caller's list is kept, not copied, so later additions show up in it and outside
        // changes to it bypass validation.
        this.rangeMappings = rangeMappings;
        this.collapsed = new ArrayList<>();
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    public void addCollapsedMapping(ArRange from, ArPosition to) {
        // Not validated: an invalid or null range here fails later, inside convertPosition.
        collapsed.add(Pair.of(from, to));
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Add a single range mapping to this mapper.
     *
     * @param from - the range from which to map
     * @param to   - the range to which to map
     *
     * @throws RangeMapperException if the requested range mapping is invalid
     */
    public void addRangeMapping(ArRange from, ArRange to) throws RangeMapperException {
        if (!validateRange(from, to)) {
            throw new RangeMapperException("Invalid range mapping");
        }

        // Mappings are tried in insertion order, so with overlapping ranges the earliest added one
        // wins.
        rangeMappings.add(new Pair<>(from, to));
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Convert a position from the coordinates of the modified source code to the coordinates of the original, unmodified
     * source code.
     *
     * @param position the position to be converted
     * @return the converted position, or <code>null</code> if no range mapping matched the position
     * @see #addRangeMapping(ArRange, ArRange)
     */
    public ArPosition convertPosition(ArPosition position) {
        // A null position throws on its first use below.
        for (Pair<ArRange, ArRange> rangeMapping : rangeMappings) {
            ArRange fromRange = rangeMapping.first;

            if (position.isAfterOrEqual(fromRange.getStart()) && position.isBeforeOrEqual(fromRange.getEnd())) {
                ArRange toRange = rangeMapping.second;

                // On the first line of the range only the column shifts. For example, from (3,10)
                // to (7,2): position (3,14) has a shift of 4 and maps to (7,6).
                if (position.getLine() == fromRange.getStart().getLine()) {
                    int shift = position.getColumn() - fromRange.getStart().getColumn();
                    return ArPosition.of(
                        toRange.getStart().getLine(),
                        toRange.getStart().getColumn() + shift
                    );
                }

                // On later lines the column is kept and only the line shifts, which is why
                // validation demands equal end columns for multi-line ranges. For example, from
                // (3,10)-(5,8) to (7,2)-(9,8): position (4,5) maps to (8,5).
                int shift = position.getLine() - fromRange.getStart().getLine();
                return ArPosition.of(
                    toRange.getStart().getLine() + shift,
                    position.getColumn()
                );
            }
        }

        // a collapsed mapping maps every position inside its range onto one single position
        for (Pair<ArRange, ArPosition> collapsedMapping : collapsed) {
            ArRange fromRange = collapsedMapping.first;

            if (position.isAfterOrEqual(fromRange.getStart()) && position.isBeforeOrEqual(fromRange.getEnd())) {
                return collapsedMapping.second;
            }
        }

        // Callers get null for unmapped positions; ArRange.of accepts it but yields an invalid
        // range.
        return null;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    private boolean validateRange(ArRange from, ArRange to) {
        // This also rejects from ranges with start after end, so the containment test in
        // convertPosition is well defined.
        if (!from.isValid() || !to.isValid()) {
            return false;
        }

        // both ranges must consist of the same number of lines
        if (to.getEnd().getLine() - to.getStart().getLine() != from.getEnd().getLine() - from.getStart().getLine()) {
            return false;
        }

        // if the range spans multiple lines, only allow mapping if both end with the exact same column
        if (from.getStart().getLine() != from.getEnd().getLine()) {
            // The start columns may differ, since only the first line is shifted by column.
            return to.getEnd().getColumn() == from.getEnd().getColumn();
        }

        // both ranges are single-line and must span the same number of columns
        int length = from.getEnd().getColumn() - from.getStart().getColumn();

        // For example, from (2,4)-(2,9) and to (5,1)-(5,6) both span 5 columns and are accepted.
        return to.getEnd().getColumn() - to.getStart().getColumn() == length;
    }
    //-----------------------------------------------------------------------------------------------------------------

}
//----------------------------------------------------------------------------------------------------------------------
