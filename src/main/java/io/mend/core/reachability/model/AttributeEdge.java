package io.mend.core.reachability.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.Attribute;

/**
 * A wrapper class to pass edge attributes to the serializer/deserializer
 * without expose the representation mechanism
 */
@Getter
public class AttributeEdge extends DefaultEdge {

    /**
     * Transient, so Java serialization drops the attributes. They are only meant to reach the DOT
     * exporter and importer.
     */
    private final transient Map<String, Attribute> attributes = new HashMap<>();

    /**
     * Create a new instance of the object
     */
    public AttributeEdge(){

    }

    /**
     * Create a new instance of the object using a given attribute map
     * @param attributes the attribute map
     */
    public AttributeEdge(Map<String, Attribute> attributes){
        // Entries are copied, so later changes to the given map do not affect this edge.
        this.attributes.putAll(attributes);
    }

    /**
     * Add an attribute to the attribute map
     *
     * @param key the attribute key
     * @param attribute the attribute itself
     */
    public void addEdgeAttribute(String key , Attribute attribute) {
        attributes.put(key, attribute);
    }
}
