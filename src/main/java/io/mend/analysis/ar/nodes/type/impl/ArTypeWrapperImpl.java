/*
 * Abstract base for types that stand in for another ArType. Nearly every query is forwarded to the
 * wrapped type, including name, scope, children, containment, graph edges, id and code printing.
 * Setters for name, start position, locations, scope entries and graph edges also write through to
 * it. Any change made through a wrapper is therefore seen by the wrapped type and by every other
 * wrapper sharing it. Only isCallable, which always answers true, and the constructor's copied
 * range are decided locally. Subclasses that need their own identity or visitor dispatch must
 * override equals, hashCode or accept themselves.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.ArTypeWrapper;
import io.mend.analysis.ar.nodes.type.IArTypeWrapper;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

@Getter
public abstract class ArTypeWrapperImpl extends ArTypeImpl implements ArTypeWrapper, IArTypeWrapper {

    /**
     * Shared, not owned. The wrapper never copies the wrapped type's state.
     */
    private final ArType wrapped;

    public ArTypeWrapperImpl(ArType wrapped) {
        this.wrapped = wrapped;
        // Stores the wrapped type's range on the wrapper too, although getStartPosition below
        // reads from the wrapped type instead.
        this.setArRange(wrapped.getArRange());
    }

    @Override
    public boolean isCallable() {
        // Answers true for every wrapper, whatever the wrapped type reports.
        return true;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        // Visitors see the wrapped type, not the wrapper, unless a subclass overrides this.
        return wrapped.accept(visitor, data);
    }

    @Override
    public List<ArRange> getLocations() {
        return wrapped.getLocations();
    }

    @Override
    public List<ArType> getDeclarations() {
        return wrapped.getDeclarations();
    }

    @Override
    public void addLocation(ArRange location) {
        // Writes through, so the location is recorded on the shared wrapped type.
        wrapped.addLocation(location);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public void setName(String name) {
        // Renaming a wrapper renames the wrapped type for all its holders.
        wrapped.setName(name);
    }

    @Override
    public ArType getAccessibleType(String name) {
        return wrapped.getAccessibleType(name);
    }

    @Override
    public Set<ArType> getAccessibleTypes(String name) {
        return wrapped.getAccessibleTypes(name);
    }

    @Override
    public ArEntryNode getEntryNode() {
        // Returns the wrapped type's entry node, so control-flow edges attached here land on the
        // wrapped graph.
        return wrapped.getEntryNode();
    }

    @Override
    public Map<String, ArVariableDeclaration> getScope() {
        return wrapped.getScope();
    }

    @Override
    public boolean addNameToScope(String name) {
        return wrapped.addNameToScope(name);
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }

    @Override
    public List<ArNode> getChildren() {
        return wrapped.getChildren();
    }

    @Override
    public ArType getContainingType() {
        return wrapped.getContainingType();
    }

    @Override
    public ArPosition getStartPosition() {
        return wrapped.getStartPosition();
    }

    @Override
    public void setStartPosition(ArPosition startPosition) {
        // Moves the wrapped type's start, which every wrapper then reports.
        wrapped.setStartPosition(startPosition);
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes() {
        return wrapped.getDirectlyContainedArTypes();
    }

    @Override
    public ArFile getArFileOrNull() {
        return wrapped.getArFileOrNull();
    }

    @Override
    public List<ArNode> getDescendantsCopy() {
        return wrapped.getDescendantsCopy();
    }

    @Override
    public String toCode(boolean shouldPrintSubtypes) {
        return wrapped.toCode(shouldPrintSubtypes);
    }

    @Override
    public String toCode() {
        return wrapped.toCode();
    }

    @Override
    public Set<ArNode> getPredecessors() {
        return wrapped.getPredecessors();
    }

    @Override
    public void setPredecessors(Collection<ArNode> predecessors) {
        // Checked only when assertions are enabled. Null elements are ignored, and every other
        // element must be an ArNodeImpl.
        assert predecessors == null || predecessors.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeImpl);
        wrapped.setPredecessors(predecessors);
    }

    @Override
    public Set<ArNode> getSuccessors() {
        return wrapped.getSuccessors();
    }

    @Override
    public void setSuccessors(Collection<ArNode> successors) {
        assert successors == null || successors.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeImpl);
        wrapped.setSuccessors(successors);
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return wrapped.getNamesUsedInType();
    }

    @Override
    public int getId() {
        // A wrapper reports the same id as the type it wraps, so this id can't tell the two apart.
        return wrapped.getId();
    }

    @Override
    public String getFullyQualifiedName() {
        return wrapped.getFullyQualifiedName();
    }

    @Override
    public ArClass getArClass() {
        return wrapped.getArClass();
    }

    @Override
    public String toJsonString() {
        return wrapped.toJsonString();
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes(String name) {
        return wrapped.getDirectlyContainedArTypes(name);
    }

    @Override
    public String toCodeContainingType() {
        return wrapped.toCodeContainingType();
    }

    @Override
    public String getFilepathOrNull() {
        return wrapped.getFilepathOrNull();
    }

    @Override
    public List<ArType> getAncestors() {
        return wrapped.getAncestors();
    }

    @Override
    public ArClass searchDeclaredClass(String className, String fqnOrNull) {
        return wrapped.searchDeclaredClass(className, fqnOrNull);
    }
}
