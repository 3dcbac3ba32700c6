package io.mend.core.parser.mapping;

import lombok.Data;

//----------------------------------------------------------------------------------------------------------------------
@Data
public class ArRange {

    private final ArPosition start;
    private final ArPosition end;

    /** private constructor, ranges are created through the of(...) functions */
    private ArRange(final ArPosition start, final ArPosition end) {
        // Either end may be null, and nothing orders them here; validity is checked on demand by
        // isValid.
        this.start = start;
        this.end = end;
    }

    /** function return true if the range is valid */
    public boolean isValid() {
        // An empty range with start equal to end, such as head(), is valid.
        return null != start && start.isValid() && null != end && end.isValid() && end.isAfterOrEqual(start);
    }

    /**
     * function returning true, if the given ArRange is non-null and its elements are non-null and valid
     * @param arRange - range to be tested
     * @return true if not null and valid
     */
    public static boolean isValid(final ArRange arRange) {
        return null != arRange && arRange.isValid();
    }

    /** function returning the ArRange representing the head of a file (1,1) - (1,1) */
    public static ArRange head() {
        return of(ArPosition.head(), ArPosition.head());
    }

    /**
     * function creating a range from a given location
     */
    public static ArRange of(final ArRange location) {
        // Copies the two endpoints by reference into a new range; a null location throws.
        return of(location.getStart(), location.getEnd());
    }

    /**
     * function creating a range
     */
    public static ArRange of(final ArPosition start, final ArPosition end) {
        return new ArRange(start, end);
    }

    /**
     * function to directly create a range; a non-positive parameter causes an IllegalArgumentException
     */
    public static ArRange of(final int startLine, final int startColumn, final int endLine, final int endColumn) {
        return of(ArPosition.of(startLine, startColumn), ArPosition.of(endLine, endColumn));
    }

    /** function returning the smallest range covering this and the other range; an invalid other range is ignored */
    public ArRange unify(final ArRange other) {
        if (isValid(other)) {
            // When both starts are equal, the other's start is taken. For example, (2,5)-(3,1)
            // unified with (1,9)-(2,2) gives (1,9)-(3,1).
            ArPosition newStart = other.getStart().isAfter(start) ? start : other.getStart();
            ArPosition newEnd = other.getEnd().isAfter(end) ? other.getEnd() : end;
            return of(newStart, newEnd);
        }
        // This range is returned as it is, even when this range itself is invalid.
        return this;
    }

    /** function telling if the current ArRange contains the other one fully, borders inclusive */
    public boolean contains(final ArRange other) {
        // Both ranges must have non-null positions; otherwise this throws.
        return start.isBeforeOrEqual(other.start) && end.isAfterOrEqual(other.end);
    }

    @Override
    public String toString() {
        // An invalid range prints as an empty string rather than throwing.
        String result = "";
        if (isValid()) {
            if (getStart().equals(getEnd())) {
                result = String.format("(%d,%d)", getStart().getLine(), getStart().getColumn());
            } else {
                result = String.format("(%d,%d) - (%d,%d)", getStart().getLine(), getStart().getColumn(),
                        getEnd().getLine(), getEnd().getColumn());

            }
        }

        return result;
    }
    //-----------------------------------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
