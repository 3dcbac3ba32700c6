/*
 * Identity of one type in the reachability graph, pairing a definition with a specification. Every
 * instance comes from mk, which returns what one shared static canonifier gives back for the newly
 * built object. equals and hashCode come from @Data over both fields. Conversion to and from
 * attribute vertices merges or reads the attribute maps of both parts, and the decoding paths also
 * go through mk.
 */
package io.mend.analysis.reachability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.core.reachability.model.AttributeVertex;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

import org.jgrapht.nio.Attribute;

@Data
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ReachabilityTypeCore implements Serializable {
    /**
     * Static and shared by every caller of mk, including JSON decoding, attribute decoding and
     * withSpecification.
     */
    private static final UnSynchronizedCanonifier<ReachabilityTypeCore> CANONIFIER = new UnSynchronizedCanonifier<>();

    @JsonCreator
    public static ReachabilityTypeCore mk(
            @JsonProperty("definition") ReachabilityTypeDefinition definition,
            @JsonProperty("specification") ReachabilityTypeSpecification specification) {
        return CANONIFIER.get(new ReachabilityTypeCore(definition, specification));
    }

    public static ReachabilityTypeCore fromArType(IProjectContext projectContext, ArType arType) {
        return mk(ReachabilityTypeDefinition.fromArType(projectContext, arType, false),
                ReachabilityTypeSpecification.fromArType(projectContext, arType));
    }

    private final ReachabilityTypeDefinition definition;
    private final ReachabilityTypeSpecification specification;

    private ReachabilityTypeCore(ReachabilityTypeDefinition definition, ReachabilityTypeSpecification specification) {
        this.definition = definition;
        this.specification = specification;
    }

    public ReachabilityTypeCore withSpecification(ReachabilityTypeSpecification specification) {
        return mk(definition, specification);
    }

    /**
     * Definition attributes are added before specification attributes, so the order matters if
     * both parts use the same key.
     */
    public AttributeVertex toVertex() {
        AttributeVertex vertex = new AttributeVertex();
        for (Map.Entry<String, Attribute> attribute : definition.getAttributes().entrySet()) {
            vertex.addVertexAttribute(attribute.getKey(), attribute.getValue());
        }
        for (Map.Entry<String, Attribute> attribute : specification.getAttributes().entrySet()) {
            vertex.addVertexAttribute(attribute.getKey(), attribute.getValue());
        }
        return vertex;
    }

    public static ReachabilityTypeCore fromVertex(AttributeVertex vertex) {
        return fromAttributes(vertex.getAttributes());
    }

    /**
     * Both parts are decoded from the same attribute map, the reverse of toVertex, and the result
     * goes through mk.
     */
    public static ReachabilityTypeCore fromAttributes(Map<String, Attribute> attributes) {
        return mk(ReachabilityTypeDefinition.fromAttributes(attributes), ReachabilityTypeSpecification.fromAttributes(attributes));
    }
}
