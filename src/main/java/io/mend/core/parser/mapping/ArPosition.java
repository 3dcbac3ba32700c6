package io.mend.core.parser.mapping;

import java.io.Serializable;

import lombok.Data;

@Data
public class ArPosition implements Serializable {

    private static final long serialVersionUID = -3988880551085320901L;

    private final int line;
    private final int column;
    private String fileNameOrDescriptionForLogInPointyBracketsOrNull;

    /**
     * function creating a position from the line and column number; if any one is negative or 0, it returns null
     */
    public static ArPosition ofOrNull(final int line, final int column) {
        // Returns null instead of throwing, for parsers that report missing positions as 0 or -1.
        return line > 0 && column > 0 ? of(line, column) : null;
    }

    public static ArPosition of(final int line, final int column) {
        return new ArPosition(line, column);
    }

    /**
     * function returning the position (1,1)
     */
    public static ArPosition head() {
        return of(1, 1);
    }

    /**
     * function returning the minimal value of the ArPosition space
     */
    public static ArPosition min() {
        return head();
    }

    /**
     * function returning the maximal value of the ArPosition space
     */
    public static ArPosition max() {
        // The upper bound for comparisons; an ordinary position is never after it.
        return of(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * constructor
     *
     * @param line line number
     * @param column column number
     */
    private ArPosition(final int line, final int column) {
        // Positions are 1-based; non-positive values are rejected here, so every instance
        // satisfies isValid.
        if (line <= 0)
            throw new IllegalArgumentException("line must be greater than 0");
        if (column <= 0)
            throw new IllegalArgumentException("column must be greater than 0");

        this.line = line;
        this.column = column;
    }

    /**
     * function returning the string describing new ArPosition
     */
    @Override
    public String toString() {
        return "Position{" +
                "line=" + line +
                ", column=" + column +
                '}';
    }

    /**
     * function telling if the current position is after not equal to a given other one; passing null returns true
     *
     * @param other other position
     */
    public boolean isAfter(final ArPosition other) {
        // A null position counts as lying before everything, which makes null act as an open lower
        // bound.
        if (null == other) return true;
        if (other.line < line) return true;
        if (other.line > line) return false;
        return other.column < column;
    }

    /**
     * function telling if the current position is after or equal to a given other one; passing null returns true
     *
     * @param other other position
     */
    public boolean isAfterOrEqual(final ArPosition other) {
        // Only line and column are compared, so two positions at the same spot count as equal
        // whatever their descriptions.
        return isAfter(other) || (line == other.line && column == other.column);
    }

    /**
     * function telling if the current position is before not equal to a given other one; passing null returns false
     *
     * @param other other position
     */
    public boolean isBefore(final ArPosition other) {
        // Because isAfterOrEqual of null is true, isBefore of null is false.
        return !isAfterOrEqual(other);
    }

    /**
     * function telling if the current position is before or equal to a given other one; passing null returns false
     *
     * @param other other position
     */
    public boolean isBeforeOrEqual(final ArPosition other) {
        // Equal coordinates count as before-or-equal regardless of the description, since only
        // isAfter is consulted.
        return !isAfter(other);
    }

    /**
     * function returning if the ArPosition is valid, which currently consists of: both coordinates are positive
     */
    public boolean isValid() {
        return line > 0 && column > 0;
    }

    /**
     * function returning true, if the given position is not null and is valid
     * @param arPosition - position to be tested
     * @return true if not null and valid
     */
    public static boolean isValid(final ArPosition arPosition) {
        return null != arPosition && arPosition.isValid();
    }

}
