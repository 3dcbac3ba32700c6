/*
 * Describes one graph vertex for an analyzed type: its project-relative source path, fully
 * qualified name, a content hash and a startup flag. Instances come from an analyzed type
 * (fromArType), from a jgrapht attribute map (fromAttributes) or from JSON, and every one of these
 * paths ends in mk, which passes the new object through a shared canonifier. The constructor also
 * canonifies each string field. getAttributes writes the fields under the same label constants
 * that fromAttributes reads, which ties the two directions together.
 */
package io.mend.analysis.reachability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.StringCanonifier;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.io.FilenameUtils;
import org.jgrapht.nio.Attribute;
import org.jgrapht.nio.DefaultAttribute;

/**
 * Value object for the info that must be stored in the vertex
 * of the graph.
 */
@Data
@EqualsAndHashCode
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ReachabilityTypeDefinition implements Serializable {

    /**
     * Attribute keys shared by getAttributes and fromAttributes; renaming one breaks reading
     * graphs written with the old key.
     */
    private static final String PATH_LABEL = "path";
    private static final String FQN_LABEL = "fqn";

    private static final String ENCODING_LABEL = "encoding";
    private static final String STARTUP_LABEL = "startUp";
    /**
     * Lombok derives equality from all four fields, so definitions with equal path, fqn, hash and
     * flag form the same key for this canonifier.
     */
    private static final UnSynchronizedCanonifier<ReachabilityTypeDefinition> CANONIFIER = 
            new UnSynchronizedCanonifier<>();

    // path of the module inside the project, without the project directory (e.g., "path/to/something")
    private final String typePath;
    // FQN of the type, qualified using its full nesting (e.g., "big.project.package.OuterClass.InnerClass.SoInnerClass")
    private final String fqn;
    // representation (hash) of the content of the type
    private final String contentHash;
    // indicates if this type is a start up code
    private final boolean startUp;

    /**
     * Intern the values
     */
    @JsonCreator
    public static ReachabilityTypeDefinition mk(
            @JsonProperty(value = "typePath") String typePath,
            @JsonProperty(value = "fqn") String fqn,
            @JsonProperty(value = "contentHash") String contentHash,
            @JsonProperty(value = "startUp") boolean startUp) {
        
        // Because of @JsonCreator, Jackson deserialization also comes through here, so JSON-loaded
        // definitions are canonified like computed ones.
        return CANONIFIER.get(new ReachabilityTypeDefinition(typePath, fqn, contentHash, startUp));
    }

    public static ReachabilityTypeDefinition fromArType(
            IProjectContext projectContext,
            ArType arType,
            boolean overrideStartUp) {
        // typePath stays null when the type has no file; the two placeholders are always
        // overwritten below.
        String typePath = null;
        String fqn = "<NONE>";
        String contentHash = "<NONE>";
         // consider the delegate type if any
        ArType targetType = arType instanceof ArStartupHelperMethod startUpMethod ?
                startUpMethod.getRealType() : arType;

        // get fqn without delegates
        fqn = ReachabilityFqnEvaluation.evaluateFqn(projectContext, targetType);

        // Types without a file, or with a file lacking a path, skip this block and keep a null
        // typePath.
        if (targetType.getArFileOrNull() != null && targetType.getArFileOrNull().getFilepath() != null) {
            Path relativeOriginalPath = projectContext.getRelativeOriginalFile(
                    Path.of(targetType.getArFileOrNull().getFilepath())
            );
            // Backslashes become forward slashes so paths compare equal across platforms, e.g.
            // "src\a\B.java" becomes "src/a/B.java".
            typePath = FilenameUtils.separatorsToUnix(relativeOriginalPath.toString());
        }

        // The check uses the original arType, not the unwrapped one: a startup helper marks the
        // vertex as startup while path, fqn and hash describe its real type.
        boolean startUp = overrideStartUp || arType instanceof ArStartupHelperMethod;

        // The SIMILARITY hash is computed on the real type, matching the fqn above.
        contentHash = projectContext.getTypeHashBuilders()
                .getHashForType(projectContext, HashBuilderType.SIMILARITY, targetType);

        return mk(typePath, fqn, contentHash, startUp);
    }

    public static ReachabilityTypeDefinition fromAttributes(Map<String, Attribute> attributes) {
        String typePath = null;
        String fqn = "<NONE>";
        String contentHash = "<NONE>";
        boolean startUp = false;

        // Each missing key keeps its default: null path, "<NONE>" fqn and hash, startUp false.
        if (attributes.containsKey(ENCODING_LABEL)) {
            contentHash = attributes.get(ENCODING_LABEL).getValue();
        }
        if (attributes.containsKey(STARTUP_LABEL)) {
            // parseBoolean gives true only for "true" in any letter case, so a malformed value
            // silently becomes false instead of failing.
            startUp = Boolean.parseBoolean(attributes.get(STARTUP_LABEL).getValue());
        }
        if (attributes.containsKey(FQN_LABEL)) {
            fqn = attributes.get(FQN_LABEL).getValue();
        }
        if (attributes.containsKey(PATH_LABEL)) {
            typePath = attributes.get(PATH_LABEL).getValue();
        }

        return mk(typePath, fqn, contentHash, startUp);
    }

    private ReachabilityTypeDefinition(String typePath, String fqn, String contentHash, boolean startUp) {
        // Only the strings are canonified; the boolean needs no sharing.
        this.typePath = StringCanonifier.get(typePath);
        this.fqn = StringCanonifier.get(fqn);
        this.contentHash = StringCanonifier.get(contentHash);
        this.startUp = startUp;
    }
    
    @JsonIgnore
    public Map<String, Attribute> getAttributes() {
        Map<String, Attribute> attributes = new HashMap<>();

        // add the attributes of the content as attributes
        attributes.put(ENCODING_LABEL, DefaultAttribute.createAttribute(this.getContentHash()));
        attributes.put(PATH_LABEL, DefaultAttribute.createAttribute(this.getTypePath()));
        // Stored as a boolean attribute and read back through Boolean.parseBoolean of its string
        // value in fromAttributes.
        attributes.put(STARTUP_LABEL, DefaultAttribute.createAttribute(this.isStartUp()));
        attributes.put(FQN_LABEL, DefaultAttribute.createAttribute(this.getFqn()));

        return attributes;
    }
}
