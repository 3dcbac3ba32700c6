package io.mend.core.reachability.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.jgrapht.nio.Attribute;

/**
 * A representation of a reachability graph vertex
 */
@Getter
public class ReachabilityVertex implements Serializable {
    private final String identifier;
    /**
     * Transient and not part of equals or hashCode, so attributes do not count toward vertex
     * identity.
     */
    private final transient Map<String, Attribute> attributes = new HashMap<>();

    /**
     * Create a new vertex with a given identifier
     * @param identifier the identifier
     */
    public ReachabilityVertex(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Add an attribute to the vertex
     * @param key the attribute key
     * @param attribute the attribute itself
     */
    public void addVertexAttribute(String key, Attribute attribute) {
        attributes.put(key, attribute);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this){
            return true;
        }
        // Equality depends only on the identifier. The attributes are ignored, so two vertices
        // with the same identifier count as one vertex in a graph.
        if (o instanceof ReachabilityVertex v){
            return Objects.equals(identifier, v.identifier);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Throws on a null identifier, even though equals accepts null.
        return identifier.hashCode();
    }
}
