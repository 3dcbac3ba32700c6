/*
 * Vertex value for the graph: a DOT-safe id, an external flag, a label and a path, with Lombok
 * @Data supplying accessors, equals and hashCode over all four fields. Every constructor stores
 * the id as "node_" plus the given name with each non-word character turned into an underscore.
 * The static helpers write label and path out as DOT attributes and rebuild a node from those
 * attributes on import.
 */
package io.mend.core.graph;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class NodeDto {
    public static final String EXTERNAL_KEY = "External";
    public static final String LABEL_KEY = "label";
    public static final String IMAGE_KEY = "image";
    public static final String ONLINE_LINK = "Online-Link";

    private String nodeId;
    private boolean isExternal = false;
    private String label;
    private String path;

    public NodeDto(String nodeId) {
        this.nodeId = convertToNodeId(nodeId);
        this.path = nodeId;
    }

    /**
     * The id is built from the absolute, normalized, slash-separated form, while path keeps
     * path.toString() as given.
     */
    public NodeDto(Path path) {
        this.nodeId = convertToNodeId(convertToNodeDtoPath(path));
        this.path = path.toString();
    }
    
    public NodeDto(String nodeId, String path) {
        this.nodeId = convertToNodeId(nodeId);
        this.path = path;
    }
    
    public NodeDto(String nodeId, boolean isExternal, String label, String path) {
        this.nodeId = convertToNodeId(nodeId);
        this.isExternal = isExternal;
        this.label = label;
        this.path = path;
    }

    public static String vertexIdProvider(NodeDto node) {
        return node.getNodeId();
    }

    public static String convertToNodeDtoPath(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    private String convertToNodeId(String name) {
        // \W matches anything other than letters, digits and underscore, so "a-b.txt" becomes
        // "node_a_b_txt".
        return "node_" + name.replaceAll("\\W", "_");
    }

    public static Map<String, String> vertexAttributeProvider(NodeDto node) {
        Map<String, String> result = new HashMap<>();
        result.put(NodeDto.LABEL_KEY, node.getLabel());
        result.put(NodeDto.IMAGE_KEY, node.getPath());
        return result;
    }

    public static NodeDto vertexAttributeConsumer(String vertexId, Map<String, String> stringAttributeMap) {
        String label = "";
        boolean isExternal = false;
        if (stringAttributeMap.containsKey(LABEL_KEY)) {
            label = stringAttributeMap.get(LABEL_KEY);
            // The flag is not exported, so it is recovered from the label; a missing label leaves
            // it false and the label empty.
            isExternal = label.equals(EXTERNAL_KEY) || label.equals(ONLINE_LINK);
        }
        String path = "";
        if (stringAttributeMap.containsKey(IMAGE_KEY)) {
            path = stringAttributeMap.get(IMAGE_KEY);
        }
        // The DOT id was already converted on export, so it is kept as it is rather than going
        // through convertToNodeId again.
        NodeDto node = new NodeDto(vertexId, isExternal, label, path);
        // Without this, an imported id "node_a" would come back as "node_node_a".
        node.setNodeId(vertexId);
        return node;
    }
}
