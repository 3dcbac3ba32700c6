// Stand-in for the agent library's project model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One scanned project and its dependencies. Equality is identity, as it serves as a map key while
 * its dependencies change.
 */
@Getter
@Setter
public class AgentProjectInfo {
    private Coordinates coordinates;
    private String projectToken;
    private ProjectSetupStatus projectSetupStatus;
    private List<DependencyInfo> dependencies = new ArrayList<>();
    private Collection<ProjectTag> projectTags;
}
