/*
 * A control-flow node wrapping a single expression used as an unpacked argument. The expression
 * starts unset and is assigned through setExpression, and it is the node's only possible child.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.gson.annotations.SerializedName;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.cfg.proxy.ArUnpackArgumentProxy;

import java.io.Serial;
import java.util.List;

import lombok.Getter;

public class ArUnpackArgumentImpl extends ArCfgNodeImpl implements ArUnpackArgument {

    @Serial
    private static final long serialVersionUID = -4564903682143187128L;

    /**
     * Gson serializes this field under the short key exp. With no constructor to set it, it stays
     * null until setExpression is called.
     */
    @SerializedName("exp")
    @Getter
    private ArNode expression;

    @Override
    public void setExpression(ArNode expression) {
        // The type check runs only when Java assertions are enabled, and null is accepted.
        assert expression == null || expression instanceof ArNodeImpl;
        this.expression = expression;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        // List.of throws on null, so an empty list is returned while the expression is unset or
        // was set to null.
        return (expression == null) ? List.of() : List.of(expression);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArUnpackArgumentProxy(this);
    }
}
