// Stand-in for the agent library's vulnerability model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A code element a vulnerability lies in: namespace and class, the element's name, the method, and
 * extra data as JSON text (e.g. {"relativePath": ...} for files).
 */
@Getter
@Setter
public class VulnerableEntity {
    private String namespace;
    private String className;
    private String element;
    private String method;
    private String extraData;
}
