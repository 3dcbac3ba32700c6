/*
 * A control-flow node for a return, or a yield when the yield flag is set, carrying a single
 * expression node that setExpression can replace.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.collect.Lists;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.proxy.ArReturnProxy;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serial;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class ArReturnImpl extends ArCfgNodeImpl implements ArReturn {

    @Serial
    private static final long serialVersionUID = 2454004774493327919L;

    /**
     * May be null, since setExpression accepts null.
     */
    @Getter
    private ArNode expression;

    @Getter
    @Setter
    private boolean yield = false;

    public ArReturnImpl(ArNode expression, ArRange arRange) {
        this.expression = expression;
        this.setArRange(arRange);
    }

    /**
     * Unlike the range-taking constructor, this one leaves the source range unset.
     */
    public ArReturnImpl(ArNode expression, boolean yield) {
        this.expression = expression;
        this.yield = yield;
    }

    @Override
    public void setExpression(ArNode expression) {
        assert expression == null || expression instanceof ArNodeImpl;
        this.expression = expression;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        return Lists.newArrayList(this.expression);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArReturnProxy(this);
    }
}
