/*
 * Holds the start line, start column and complete hash of a type for one graph vertex, with -1 for
 * an unknown position. Instances come from an ArType, from a jgrapht attribute map or from JSON,
 * and each path ends in mk, which canonifies the object. Unlike ReachabilityTypeDefinition,
 * fromArType hashes the given type itself without unwrapping startup helpers. getAttributes writes
 * the three values under the labels fromAttributes reads.
 */
package io.mend.analysis.reachability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.StringCanonifier;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;

/**
 * Value object for the info that must be stored in the vertex
 * of the graph.
 */
@Data
@EqualsAndHashCode
@Slf4j
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ReachabilityTypeSpecification implements Serializable {

    private static final String LINE_LABEL = "line";
    private static final String COLUMN_LABEL = "column";
    private static final String COMPLETE_HASH_LABEL = "completeHash";

    /**
     * Lombok equality covers line, column and hash, so specifications with equal values form the
     * same key here.
     */
    private static final UnSynchronizedCanonifier<ReachabilityTypeSpecification> CANONIFIER = 
            new UnSynchronizedCanonifier<>();

    /**
     * -1 means we don't have that info
     */
    private int startLine = -1;
    /**
     * -1 means we don't have that info
     */
    private int startColumn = -1;
    /**
     * Null when no hash was available, e.g. the key was absent from the attributes.
     */
    private String completeHash = null;

    /**
     * Intern the values
     */
    @JsonCreator
    public static ReachabilityTypeSpecification mk(@JsonProperty(value = "startLine") int startLine,
            @JsonProperty(value = "startColumn") int startColumn,
            @JsonProperty(value = "completeHash") final String completeHash) {

        // Jackson deserialization also enters here through @JsonCreator, so JSON-loaded values are
        // canonified as well.
        return CANONIFIER.get(new ReachabilityTypeSpecification(startLine, startColumn, completeHash));
    }

    public static ReachabilityTypeSpecification fromArType(
            IProjectContext projectContext,
            ArType arType) {
        int startLine = -1;
        int startColumn = -1;
        String completeHash = null;

        // A type without a start position keeps both line and column at -1.
        if (arType.getStartPosition() != null) {
            startLine = arType.getStartPosition().getLine();
            startColumn = arType.getStartPosition().getColumn();
        }

        completeHash = projectContext.getTypeHashBuilders()
                .getHashForType(projectContext, HashBuilderType.SIMILARITY, arType);
        return mk(startLine, startColumn, completeHash);
    }

    public static ReachabilityTypeSpecification fromAttributes(Map<String, Attribute> attributes) {
        int startLine = -1;
        int startColumn = -1;
        String completeHash = null;

        // One try covers both parses: if the line fails, the column is never read and both stay
        // -1; if only the column fails, the parsed line is kept. The error is logged and the
        // method still returns a value.
        try {
            if (attributes.containsKey(LINE_LABEL)) {
                startLine = Integer.parseInt(attributes.get(LINE_LABEL).getValue());
            }
            if (attributes.containsKey(COLUMN_LABEL)) {
                startColumn = Integer.parseInt(attributes.get(COLUMN_LABEL).getValue());
            }
        } catch (NumberFormatException e) {
            log.error("Corrupted reachability graph, could not parse start position", e);
        }

        if (attributes.containsKey(COMPLETE_HASH_LABEL)) {
            completeHash = attributes.get(COMPLETE_HASH_LABEL).getValue();
        }

        return mk(startLine, startColumn, completeHash);
    }

    private ReachabilityTypeSpecification(int startLine, int startColumn, String completeHash) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.completeHash = StringCanonifier.get(completeHash);
    }
    
    @JsonIgnore
    public Map<String, Attribute> getAttributes() {
        Map<String, Attribute> attributes = new HashMap<>();
        
        // Ints are stored as attributes; fromAttributes reads them back through Integer.parseInt
        // of their string values.
        attributes.put(LINE_LABEL, DefaultAttribute.createAttribute(this.getStartLine()));
        attributes.put(COLUMN_LABEL, DefaultAttribute.createAttribute(this.getStartColumn()));
        attributes.put(COMPLETE_HASH_LABEL, DefaultAttribute.createAttribute(this.getCompleteHash()));
        
        return attributes;
    }
}
