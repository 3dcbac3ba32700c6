/*
 * Pairs the graph that evaluates an expression with the node holding its value, which may be null.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArNode;

public record Expr(Cfg cfg, ArNode arOrNull) {
    public static Expr mk(ArNode arOrNull) {
        return new Expr(Cfg.mk(), arOrNull);
    }

    public Cfg mkCompleteCfg() {
        Cfg result = Cfg.mk();
        result.add(this);
        return result;
    }
}
