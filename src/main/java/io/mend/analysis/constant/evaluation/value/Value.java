package io.mend.analysis.constant.evaluation.value;

import lombok.EqualsAndHashCode;

/**
 * An abstract value of the constant evaluation lattice. Subclasses hold known constants; top stands
 * for an unknown value and absorbs every value it is joined with.
 */
@EqualsAndHashCode
public abstract class Value {
    /**
     * Top absorbs everything: joining it with any value gives top again.
     */
    public static final Value top = new Value("top") {
        @Override
        public Value join(Value other) {
            return this;
        }
    };

    /**
     * Used by equals, hashCode and toString.
     */
    private final String label;

    protected Value(String label) {
        this.label = label;
    }

    /**
     * The least value that covers both this value and the other one.
     */
    public abstract Value join(Value other);

    @Override
    public String toString() {
        return label;
    }
}
