package io.mend.core.reachability.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jgrapht.nio.Attribute;

/**
 * A wrapper class to pass vertex attributes to the serializer/deserializer
 * without expose the representation mechanism
 */
@Getter
public class AttributeVertex implements Serializable {
    /**
     * Transient, so Java serialization drops the attributes; they are only carried for DOT export
     * and import.
     */
    private final transient Map<String, Attribute> attributes = new HashMap<>();

    /**
     * Create a new class instance
     */
    public AttributeVertex() {
    }

    /**
     * Create a new class instance using a given map of attribute
     * @param attributes the map
     */
    public AttributeVertex(Map<String, Attribute> attributes) {
        // Entries are copied into this vertex's own map.
        this.attributes.putAll(attributes);
    }

    /**
     * Add an attribute to the internal attribute map
     *
     * @param key the attribute key
     * @param attribute the attribute itself
     */
    public void addVertexAttribute(String key, Attribute attribute) {
        attributes.put(key, attribute);
    }

}
