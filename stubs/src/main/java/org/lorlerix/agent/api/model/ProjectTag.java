// Stand-in for the agent library's project model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A key/value tag sent with a project.
 */
@EqualsAndHashCode
@AllArgsConstructor
public class ProjectTag {
    private String key;
    private String value;
}
