/*
 * Identifies a method as a call target, ordered and printed by the method's id. It carries data
 * used when analysis enters the method: an optional this node from the callback expression, an
 * entry-state processor, and a parameter-to-callback index map that is set after construction. The
 * public constructors fill absent parts with a no-op processor or a null node and delegate to the
 * private constructor, which rejects a null method or processor.
 */
package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArMethod;

import java.util.Map;
import java.util.Objects;

/**
 * A method call target, compared by the id of its method.
 */
public final class MethodCallTargetIsolatingParametersFromArguments implements ICallTarget {

    /**
     * @see #getArType()
     */
    private final ArMethod arMethod;

    /**
     * the this node of the callback expression the method originated from, or null.
     */
    private final ArNode thisNodeOfCallbackExpressionOrNull;

    /**
     * Processes the analysis state upon entry into the method.
     */
    private final transient IEntryStateProcessor entryStateProcessor;

    /** parameter index to callback index mapping */
    private Map<Integer, Integer> paramIndexToCallbackIndex;

    //------------------------------------------------------------------------------------------------------------------
    // API
    //------------------------------------------------------------------------------------------------------------------

    public MethodCallTargetIsolatingParametersFromArguments(ArMethod arMethod) {
        // The no-op processor lets callers use getEntryStateProcessor without a null check.
        this(arMethod, (x, y, z) -> {
            // nop
        }, null);
    }

    public MethodCallTargetIsolatingParametersFromArguments(ArMethod arMethod, ArNode thisNodeOfCallbackExpressionOrNull) {
        this(arMethod, (x, y, z) -> {
            // nop
        }, thisNodeOfCallbackExpressionOrNull);
    }

    public MethodCallTargetIsolatingParametersFromArguments(ArMethod arMethod, IEntryStateProcessor entryStateProcessor) {
        this(arMethod, entryStateProcessor, null);
    }

    private MethodCallTargetIsolatingParametersFromArguments(ArMethod arMethod, IEntryStateProcessor entryStateProcessor, ArNode thisNodeOfCallbackExpressionOrNull) {
        this.arMethod = Objects.requireNonNull(arMethod);
        this.thisNodeOfCallbackExpressionOrNull = thisNodeOfCallbackExpressionOrNull;
        // The field is transient, so Java deserialization leaves it null even though construction
        // requires it.
        this.entryStateProcessor = Objects.requireNonNull(entryStateProcessor);
    }

    public ArNode getThisNodeOfCallbackExpressionOrNull() {
        return thisNodeOfCallbackExpressionOrNull;
    }

    /**
     * Stores the given map itself, and the field remains null until this is called.
     */
    public void setParamIndexToCallbackIndex(Map<Integer, Integer> paramIndexToCallbackIndex) {
        this.paramIndexToCallbackIndex = paramIndexToCallbackIndex;
    }

    public Map<Integer, Integer> getParamIndexToCallbackIndex() {
        return paramIndexToCallbackIndex;
    }

    @Override
    public ArMethod getArType() {
        return arMethod;
    }

    @Override
    public int compareToForSameClass(ICallTarget other) {
        // Orders by the difference of method ids, e.g. ids 5 and 9 give -4; the cast relies on
        // compareTo having matched the classes first.
        return arMethod.getId() - ((MethodCallTargetIsolatingParametersFromArguments) other).arMethod.getId();
    }

    @Override
    public String toString() {
        return String.format("{MethodCallTarget-id=%d,fqn=%s,line=%d}", arMethod.getId(), arMethod.getFullyQualifiedName(), ArUtils.mkStartLineNoOrMinus1(arMethod));
    }

    public IEntryStateProcessor getEntryStateProcessor() {
        return entryStateProcessor;
    }
}
