package com.lorlerix.jsdk.api.model.API2.request.common;

/**
 * One search filter of an API 2.0 request: the operator and the value it compares with.
 */
public class OperatorValuePair {
    /**
     * Immutable: operator and value are fixed at construction, and the value is always carried as
     * text.
     */
    private final Api2BaseRequest.Operator operator;
    private final String value;

    public OperatorValuePair(Api2BaseRequest.Operator operator, String value) {
        this.operator = operator;
        this.value = value;
    }

    public Api2BaseRequest.Operator getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }
}
