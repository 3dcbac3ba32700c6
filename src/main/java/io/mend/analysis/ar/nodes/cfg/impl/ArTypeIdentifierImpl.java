/*
 * A leaf control-flow node that refers to a type by a name string and a path string. It has no
 * children, and only the three-argument constructor sets its source range.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArTypeIdentifier;
import io.mend.analysis.ar.nodes.cfg.proxy.ArTypeIdentifierProxy;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serial;
import java.util.List;

import lombok.Getter;

public class ArTypeIdentifierImpl extends ArCfgNodeImpl implements ArTypeIdentifier {

    @Serial
    private static final long serialVersionUID = 1630519257338268938L;
    @Getter
    private final String name;

    @Getter
    private final String path;

    /**
     * Stores name and path as given, with no null check, and leaves the source range unset.
     */
    public ArTypeIdentifierImpl(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public ArTypeIdentifierImpl(String name, String path, ArRange arRange) {
        this(name, path);
        this.setArRange(arRange);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        return List.of();
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArTypeIdentifierProxy(this);
    }
}
