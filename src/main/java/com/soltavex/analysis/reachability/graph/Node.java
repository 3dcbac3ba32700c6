package com.soltavex.analysis.reachability.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A graph vertex identified by its value, carrying string attributes read from and written to DOT
 * files.
 */
public abstract class Node {

    /**
     * The value is mutable, but the hash follows it. A node changed while held in a hash set or
     * map is no longer found there.
     */
    private String value;
    private final Map<String, String> attributes = new HashMap<>();

    protected Node(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFullyQualifiedName() {
        return value;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String attributeValue) {
        attributes.put(name, attributeValue);
    }

    /**
     * This returns the live map, so changes made by callers write through to the node.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Nodes built separately for the same value are one vertex, so graphs hold together by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means two subclasses never match, even with equal values.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((Node) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
