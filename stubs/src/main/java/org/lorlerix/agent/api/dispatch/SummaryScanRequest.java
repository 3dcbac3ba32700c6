// Stand-in for the agent library's service requests (org.lorlerix.agent.api.dispatch), which is not in the tree.
package org.lorlerix.agent.api.dispatch;

import lombok.Setter;
import org.lorlerix.agent.api.model.AgentProjectInfo;

import java.util.Collection;

/**
 * The scan summary sent at the end of every scan, failed or not: the organization and the projects
 * with their setup status.
 */
public class SummaryScanRequest {
    private final String orgToken;
    private final Collection<AgentProjectInfo> projects;
    @Setter
    private String userKey;

    public SummaryScanRequest(String orgToken, Collection<AgentProjectInfo> projects) {
        this.orgToken = orgToken;
        this.projects = projects;
    }
}
