/*
 * Models an integer as a closed interval of longs, where a single number has equal bounds.
 * getFromInfixOrNull dispatches an operator name to helpers: arithmetic folds left over two or
 * more operands, each step combining interval bounds, while comparisons need exactly two operands
 * and give a Boolean that is null when the intervals overlap too much to decide. That null then
 * becomes top through BooleanValue.of. join widens to the smallest interval covering both
 * operands, and unary increment and decrement shift both bounds.
 */
package io.mend.analysis.constant.evaluation.value;

import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class IntegerValue extends Value {
    /**
     * Inclusive bounds; of(low, high) stores them as given without reordering.
     */
    private final long low;
    private final long high;

    public long getLow() {
        return low;
    }

    public long getHigh() {
        return high;
    }

    public boolean isSingleValue() {
        return low == high;
    }

    /**
     * Unknown operator names give null, and arithmetic helpers also give null for fewer than two
     * operands; an undecided comparison becomes top rather than null.
     */
    public static Value getFromInfixOrNull(List<IntegerValue> integerValues, String infixName) {
        switch (infixName) {
            case "infix:plus":
                return getFromInfixPlus(integerValues);
            case "infix:minus":
                return getFromInfixMinus(integerValues);
            case "infix:times":
                return getFromInfixMultiple(integerValues);
            case "infix:div":
                return getFromInfixDivOrNull(integerValues);
            case "infix:lt":
                return BooleanValue.of(isLessThan(integerValues));
            case "infix:lte":
                return BooleanValue.of(isLessThanOrEqual(integerValues));
            case "infix:gt":
                return BooleanValue.of(isGreater(integerValues));
            case "infix:gte":
                return BooleanValue.of(isGreaterOrEqual(integerValues));
            case "infix:eq":
                return BooleanValue.of(isEqual(integerValues));
            case "infix:noteq":
                return BooleanValue.of(isNotEqual(integerValues));
            default:
                return null;
        }
    }

    /**
     * Computed as the negation of isGreater, so an undecided greater-than stays undecided.
     */
    private static Boolean isLessThanOrEqual(List<IntegerValue> integerValues) {
        Boolean result = null;

        var greater = isGreater(integerValues);
        if (greater != null) {
            result = !greater;
        }

        return result;
    }

    /**
     * Negates isGreaterOrEqual. Example: [1,2] vs [5,6]: isGreater is false (2 <= 5), isEqual is
     * false (no overlap), so greater-or-equal is false and less-than is true.
     */
    private static Boolean isLessThan(List<IntegerValue> integerValues) {
        Boolean result = null;

        var isGreaterEqual = isGreaterOrEqual(integerValues);
        if (isGreaterEqual != null) {
            result = !isGreaterEqual;
        }

        return result;
    }

    private static Boolean isGreaterOrEqual(List<IntegerValue> integerValues) {
        var isGreater = isGreater(integerValues);
        var isEqual = isEqual(integerValues);

        // If either part is known true, the result is true; combining an unknown with false stays
        // unknown.
        if (isGreater != null && isEqual != null) {
            return isGreater || isEqual;
        } else if (isGreater == null) {
            return isEqual;
        } else {
            return isGreater ? Boolean.TRUE : null;
        }
    }

    /**
     * True only when the first interval's lowest value exceeds the second's highest; false when
     * the first's highest is at most the second's lowest. Example: [5,9] vs [1,4] gives true,
     * [1,3] vs [3,8] gives false, and [2,6] vs [4,5] gives null.
     */
    private static Boolean isGreater(List<IntegerValue> integerValues) {
        if (integerValues.size() != 2) {
            return null;
        }

        var first = integerValues.get(0);
        var second = integerValues.get(1);

        if (first.getLow() > second.getHigh()) {
            return true;
        } else if (first.getHigh() <= second.getLow()) {
            return false;
        }

        return null;
    }

    private static Boolean isNotEqual(List<IntegerValue> integerValues) {
        Boolean result = null;

        var isEqual = isEqual(integerValues);

        if (isEqual != null) {
            result = !isEqual;
        }

        return result;
    }

    /**
     * True only when both intervals are the same single number; any overlap otherwise gives null
     * and disjoint intervals give false. Example: [1,2] vs [2,5] gives null, [1,2] vs [4,5] gives
     * false.
     */
    private static Boolean isEqual(List<IntegerValue> integerValues) {
        if (integerValues.size() != 2) {
            return null;
        }

        var first = integerValues.get(0);
        var second = integerValues.get(1);

        if (first.getLow() == first.getHigh() && second.getLow() == second.getHigh() && first.getLow() == second.getLow()) {
            return true;
        } else if (first.getHigh() >= second.getLow() && first.getLow() <= second.getHigh()) {
            return null;
        }

        return false;
    }

    /**
     * Unlike the other arithmetic helpers, this can return top: a divisor interval that includes
     * zero makes both bound helpers return null. Example: [10,20] / [2,5] has corner quotients 5,
     * 2, 10 and 4, giving [2,10].
     */
    private static Value getFromInfixDivOrNull(List<IntegerValue> integerValues) {
        if (integerValues.size() < 2) {
            return null;
        }

        var result = Value.top;

        var first = integerValues.get(0);
        var second = integerValues.get(1);
        var low = getMinDividendOrNull(first.getLow(), first.getHigh(), second.getLow(), second.getHigh());
        var high = getMaxDividendOrNull(first.getLow(), first.getHigh(), second.getLow(), second.getHigh());

        // The loop stops as soon as a bound becomes null, and the result then stays top.
        for (int i = 2; i < integerValues.size() && low != null && high != null; ++i) {
            var current = integerValues.get(i);
            // The old low is saved because low is reassigned before high is computed, and high
            // must still use the running interval's original low.
            var previousLow = low;

            low = getMinDividendOrNull(previousLow, high, current.getLow(), current.getHigh());
            high = getMaxDividendOrNull(previousLow, high, current.getLow(), current.getHigh());
        }

        if (low != null && high != null) {
            result = IntegerValue.of(low, high);
        }

        return result;
    }

    /**
     * The product interval is the min and max of the four corner products. Example: [-2,3] * [4,5]
     * has corners -8, -10, 12 and 15, giving [-10,15].
     */
    private static Value getFromInfixMultiple(List<IntegerValue> integerValues) {
        if (integerValues.size() < 2) {
            return null;
        }

        var first = integerValues.get(0);
        var second = integerValues.get(1);
        var low = getMinProduct(first.getLow(), first.getHigh(), second.getLow(), second.getHigh());
        var high = getMaxProduct(first.getLow(), first.getHigh(), second.getLow(), second.getHigh());

        for (int i = 2; i < integerValues.size(); ++i) {
            var current = integerValues.get(i);
            // Saved for the same reason as in division: high must be computed from the interval
            // before low was replaced.
            var previousLow = low;

            low = getMinProduct(previousLow, high, current.getLow(), current.getHigh());
            high = getMaxProduct(previousLow, high, current.getLow(), current.getHigh());
        }

        return IntegerValue.of(low, high);
    }

    /**
     * The lowest difference subtracts the other operand's high and the highest subtracts its low.
     * Example: [10,12] - [1,3] gives [7,11].
     */
    private static Value getFromInfixMinus(List<IntegerValue> integerValues) {
        if (integerValues.size() < 2) {
            return null;
        }

        var low = integerValues.get(0).getLow();
        var high = integerValues.get(0).getHigh();

        for (int i = 1; i < integerValues.size(); ++i) {
            low -= integerValues.get(i).getHigh();
            high -= integerValues.get(i).getLow();
        }

        return IntegerValue.of(low, high);
    }

    /**
     * Lows and highs are summed separately from zero over every operand. Example: [1,2] + [3,5]
     * gives [4,7].
     */
    private static Value getFromInfixPlus(List<IntegerValue> integerValues) {
        if (integerValues.size() < 2) {
            return null;
        }

        long low = 0L;
        long high = 0L;

        for (var value : integerValues) {
            low += value.getLow();
            high += value.getHigh();
        }

        return IntegerValue.of(low, high);
    }

    /**
     * Takes the largest of the four corner quotients using Java's long division, which truncates
     * toward zero.
     */
    private static Long getMaxDividendOrNull(long minA, long maxA, long minB, long maxB) {
        // divisor range contains zero
        if (minB <= 0 && maxB >= 0) {
            return null;
        }

        return Math.max(Math.max(minA / minB, minA / maxB), Math.max(maxA / minB, maxA / maxB));
    }

    private static Long getMinDividendOrNull(long minA, long maxA, long minB, long maxB) {
        // divisor range contains zero
        if (minB <= 0 && maxB >= 0) {
            return null;
        }

        return Math.min(Math.min(minA / minB, minA / maxB), Math.min(maxA / minB, maxA / maxB));
    }

    /**
     * The smallest product of two intervals lies at one of their corners, so only those four
     * products are compared.
     */
    private static long getMinProduct(long minA, long maxA, long minB, long maxB) {
        return Math.min(Math.min(minA * minB, minA * maxB), Math.min(maxA * minB, maxA * maxB));
    }

    private static long getMaxProduct(long a1, long a2, long b1, long b2) {
        return Math.max(Math.max(a1 * b1, a1 * b2), Math.max(a2 * b1, a2 * b2));
    }

    private IntegerValue(long value) {
        super(String.valueOf(value));
        this.low = value;
        this.high = value;
    }

    public static IntegerValue of(long number) {
        return new IntegerValue(number, number);
    }

    public static IntegerValue of(long low, long high) {
        return new IntegerValue(low, high);
    }

    private IntegerValue(long low, long high) {
        // The label joins the bounds with a dash, so [3,7] is labelled "3-7" and of(5) is labelled
        // "5-5".
        super(low + "-" + high);
        this.low = low;
        this.high = high;
    }

    /**
     * Prefix and postfix forms shift both bounds by one in the same way, since only the resulting
     * value is produced; other names give null.
     */
    public static Value getFromUnaryOpOrNull(IntegerValue integerArgumentValue, String unaryName) {
        if (unaryName.equals("postfix:plusplus") || unaryName.equals("prefix:plusplus")) {
            return new IntegerValue(integerArgumentValue.getLow() + 1, integerArgumentValue.getHigh() + 1);
        } else if (unaryName.equals("postfix:minusminus") || unaryName.equals("prefix:minusminus")) {
            return new IntegerValue(integerArgumentValue.getLow() - 1, integerArgumentValue.getHigh() - 1);
        }

        return null;
    }

    @Override
    public Value join(Value other) {
        long low = this.getLow();
        long high = this.getHigh();

        if (other instanceof IntegerValue otherIntegerValue) {
            if (otherIntegerValue.getLow() < low) {
                low = otherIntegerValue.getLow();
            }
            if (high < otherIntegerValue.getHigh()) {
                high = otherIntegerValue.getHigh();
            }
        } else {
            return Value.top;
        }

        return IntegerValue.of(low, high);
    }
}
