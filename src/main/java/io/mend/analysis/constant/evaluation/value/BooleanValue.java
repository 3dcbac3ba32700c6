/*
 * Represents a known boolean value as one of two shared instances. It computes results for
 * "infix:eq" and "prefix:not", turns a nullable Boolean into a value where null means top, and
 * joins equal booleans to themselves and anything else to top.
 */
package io.mend.analysis.constant.evaluation.value;

import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class BooleanValue extends Value {
    public static final Value trueValue = new BooleanValue(true);
    public static final Value falseValue = new BooleanValue(false);
    private final boolean bool;

    public boolean getBool() {
        return bool;
    }

    /**
     * Only "infix:eq" is handled and any other name yields null; the size check is an assert, so
     * it runs only when assertions are enabled.
     */
    public static Value getFromInfixOrNull(List<BooleanValue> booleanValues, String infixName) {
        switch (infixName) {
            case "infix:eq": {
                assert booleanValues.size() == 2;
                return BooleanValue.of(booleanValues.get(0).getBool() == booleanValues.get(1).getBool());
            }
            default:
                return null;
        }
    }

    private BooleanValue(boolean bool) {
        super(String.valueOf(bool));
        this.bool = bool;
    }

    /**
     * An undecided comparison result (null) becomes top, while known results return the two shared
     * instances rather than new objects.
     */
    public static Value of(Boolean value) {
        if (value == null) {
            return Value.top;
        } else if (value) {
            return trueValue;
        } else {
            return falseValue;
        }
    }

    public static Value getFromUnaryOpOrNull(BooleanValue booleanArgumentValue, String unaryName) {
        if (unaryName.equals("prefix:not")) {
            return BooleanValue.of(!booleanArgumentValue.getBool());
        }

        return null;
    }

    /**
     * The same boolean keeps this instance; the opposite boolean or a value of another kind joins
     * to top.
     */
    @Override
    public Value join(Value other) {
        if (other instanceof BooleanValue otherBoolean && otherBoolean.getBool() == getBool()) {
            return this;
        }

        return Value.top;
    }
}
