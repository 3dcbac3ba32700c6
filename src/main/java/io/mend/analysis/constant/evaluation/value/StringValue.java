/*
 * Represents a known string in the constant evaluation lattice, folds string infix operators over
 * known operands, and joins two strings.
 */
package io.mend.analysis.constant.evaluation.value;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A known string constant.
 */
@EqualsAndHashCode(callSuper = true)
public class StringValue extends Value {
    private final String value;

    /**
     * The string also serves as the value's label, so toString returns the string itself.
     */
    private StringValue(String value) {
        super(value);
        this.value = value;
    }

    public static StringValue of(String value) {
        return new StringValue(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Concatenation and (in)equality; other operators are not defined on strings and give null.
     */
    public static Value getFromInfixOrNull(List<StringValue> stringValues, String infixName) {
        switch (infixName) {
            case "infix:plus": {
                // Concatenates any number of operands in list order, e.g. "ab" and "c" give "abc".
                StringBuilder concatenation = new StringBuilder();
                stringValues.forEach(stringValue -> concatenation.append(stringValue.getValue()));
                return StringValue.of(concatenation.toString());
            }
            case "infix:eq": {
                // Comparison needs exactly two operands; the assert checks this only when
                // assertions are enabled.
                assert stringValues.size() == 2;
                // Compares string contents with equals, not references.
                return BooleanValue.of(stringValues.get(0).getValue().equals(stringValues.get(1).getValue()));
            }
            case "infix:noteq": {
                assert stringValues.size() == 2;
                return BooleanValue.of(!stringValues.get(0).getValue().equals(stringValues.get(1).getValue()));
            }
            default:
                return null;
        }
    }

    @Override
    public Value join(Value other) {
        // Joining two strings gives top unless both hold the same value.
        if (other instanceof StringValue otherString && otherString.getValue().equals(getValue())) {
            return this;
        }
        return Value.top;
    }
}
