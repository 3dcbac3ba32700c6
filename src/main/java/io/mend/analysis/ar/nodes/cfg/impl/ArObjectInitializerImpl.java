/*
 * Builds an object-initializer node that collects keyed properties, dynamic properties,
 * copy-properties targets and type declarations in sorted collections. Entries are added one at a
 * time through the add methods, or copied in bulk from another initializer by the copy
 * constructor. Only the keyed properties, values and keys, are reported as children.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.collect.Lists;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.proxy.ArObjectInitializerProxy;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArRange;

import java.io.Serial;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.Getter;

public class ArObjectInitializerImpl extends ArCfgNodeImpl implements ArObjectInitializer {

    @Serial
    private static final long serialVersionUID = 3963151031710851208L;

    /**
     * Keys are kept in the TreeMap's sort order, so a second addProperty with an identifier that
     * compares equal replaces the earlier value.
     */
    @Getter
    private final TreeMap<ArIdentifier, ArNode> properties = new TreeMap<>();
    /**
     * A TreeSet drops any entry that compares equal to one already present, so adding an equal
     * node twice keeps a single entry; the same holds for the two sets below.
     */
    @Getter
    private final Set<ArNode> dynamicProperties = new TreeSet<>();
    @Getter
    private final Set<ArNode> copyPropertiesTargets = new TreeSet<>();
    @Getter
    private final Set<ArType> declarations = new TreeSet<>();

    public ArObjectInitializerImpl(ArRange arRange) {
        this.setArRange(arRange);
    }

    /**
     * Copies the other initializer's range and the contents of all four collections into this
     * node's own collections; the entry nodes themselves are shared, not duplicated.
     */
    public ArObjectInitializerImpl(ArObjectInitializer initializer) {
        this(initializer.getArRange());
        this.properties.putAll(initializer.getProperties());
        this.dynamicProperties.addAll(initializer.getDynamicProperties());
        this.copyPropertiesTargets.addAll(initializer.getCopyPropertiesTargets());
        this.declarations.addAll(initializer.getDeclarations());
    }

    @Override
    public void addProperty(ArIdentifier id, ArNode value) {
        assert id == null || id instanceof ArIdentifierImpl;
        assert value == null || value instanceof ArNodeImpl;
        this.properties.put(id, value);
    }

    @Override
    public void addDynamicProperty(ArNode value) {
        this.dynamicProperties.add(value);
    }

    @Override
    public void addCopyPropertiesTarget(ArNode value) {
        copyPropertiesTargets.add(value);
    }

    @Override
    public void addDeclaration(ArType declaration) {
        this.declarations.add(declaration);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren() {
        // Values are listed before keys, and dynamic properties, copy targets and declarations are
        // left out; for properties k1: v1 and k2: v2 the result is v1, v2, k1, k2.
        List<ArNode> keysAndValues = Lists.newArrayList(this.properties.values());
        keysAndValues.addAll(this.properties.keySet());
        return keysAndValues;
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArObjectInitializerProxy(this);
    }
}
