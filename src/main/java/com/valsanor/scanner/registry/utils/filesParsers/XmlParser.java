/*
 * Strips whitespace-only text nodes from a DOM tree, walking each node's children and recursing
 * into every child it keeps.
 */
package com.valsanor.scanner.registry.utils.filesParsers;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {

    /**
     * Removes the whitespace-only text nodes under the given node, at every depth.
     */
    public void removeEmptyText(Node node) {
        NodeList children = node.getChildNodes();
        // Walks the live child list backwards, so removing a child doesn't shift the indexes still
        // to be visited.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeEmptyText(child);
            }
        }
    }
}
