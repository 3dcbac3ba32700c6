// Stand-in for the agent engine's ProjectsDetails (org.lorlerix.modules), which is not in the tree.
package org.lorlerix.modules;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.utils.StatusCode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * The outcome of Main.scanProjects: the projects found, the failures per package manager, and the
 * engine's status.
 */
@Getter
@AllArgsConstructor
public class ProjectsDetails {
    private final Map<AgentProjectInfo, LinkedList<ViaComponents>> projectToViaComponents;
    private final Map<String, ArrayList<Object>> failures;
    private final StatusCode statusCode;
}
