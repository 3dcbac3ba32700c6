/*
 * Maps source nodes of any type T to the Expr built for them, handing out an Expr with an empty
 * Cfg and an ArNoneLiteralImpl for nodes not yet registered. Registering an Expr that carries an
 * AR node also passes that node and its source node to the position setter.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.impl.ArNoneLiteralImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class XprRegistry<T> {

    private final Map<T, Expr> data = new HashMap<>();

    /**
     * Receives the AR node and the source node it came from on each register call whose Expr has a
     * non-null AR node.
     */
    private final BiConsumer<ArNode, T> positionSetter;

    public XprRegistry(final BiConsumer<ArNode, T> positionSetter) {
        this.positionSetter = positionSetter;
    }

    /**
     * A null key gets a fresh placeholder that is not stored, so each null lookup returns a new
     * instance. An unseen non-null key stores its placeholder, so later lookups and a later
     * register see and replace that same entry.
     */
    public Expr get(final T astNodeOrNull) {
        if (null == astNodeOrNull) {
            return new Expr(Cfg.mk(), new ArNoneLiteralImpl());
        }
        return data
                .computeIfAbsent(astNodeOrNull,
                        (x) -> new Expr(
                                Cfg.mk(), new ArNoneLiteralImpl()
                        ));
    }

    /**
     * Expressions are added in list order; any that are null or not yet registered contribute a
     * placeholder Expr via get, which also records it for non-null ones.
     */
    public Cfg getCfgFromExpressionSequence(final List<? extends T> expressions) {
        if (expressions.isEmpty()) {
            return Cfg.mk();
        }
        final var result = Cfg.mk();
        for (final var expression : expressions) {
            final var cur = get(expression);
            result.add(cur);
        }
        return result;
    }

    /**
     * The Expr gets a null AR node, so the position setter is not called for it.
     */
    public Expr register(final T node, final Cfg cfg) {
        return register(node, new Expr(cfg, null));
    }

    /**
     * Returns the Expr previously mapped to the node, or null, as HashMap.put does, not the one
     * just registered.
     */
    public Expr register(final T node, final Expr xpr) {
        final ArNode arOrNull = xpr.arOrNull();
        if (null != arOrNull) {
            positionSetter.accept(arOrNull, node);
        }
        return data.put(node, xpr);
    }

    public void remove(final T node) {
        data.remove(node);
    }

    /**
     * If src has no entry, tgt is mapped to null, and a later get(tgt) then stores a fresh
     * placeholder, because computeIfAbsent treats a null value as absent.
     */
    public void copySemantics(final T src, final T tgt) {
        data.put(tgt, data.get(src));
    }
}
