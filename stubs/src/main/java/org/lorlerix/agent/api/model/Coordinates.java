// Stand-in for the agent library's project model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names a project: group, artifact and version.
 */
@Getter
@AllArgsConstructor
public class Coordinates {
    private String groupId;
    private String artifactId;
    private String version;
}
