// Stand-in for the agent library's service requests (org.lorlerix.agent.api.dispatch), which is not in the tree.
package org.lorlerix.agent.api.dispatch;

import lombok.Getter;
import lombok.Setter;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ScanSummaryInfo;
import org.lorlerix.agent.api.model.contribution.ContributionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The inventory update sent after a scan: the organization and requester, the scanned projects with
 * their dependencies, the scan statistics, the repositories' contributors and extra properties.
 * LorlerixService sends it as JSON; Gson also reads it back.
 */
public class UpdateInventoryRequest {
    private String orgToken;
    private String requesterEmail;
    private UpdateType updateType;
    private String product;
    private String productVersion;
    @Getter
    private Collection<AgentProjectInfo> projects;
    private String userKey;
    private String productToken;
    private String scanComment;
    private String logData;
    private ScanSummaryInfo scanSummaryInfo;
    @Setter
    private List<ContributionInfo> contributions;
    @Setter
    private Map<String, String> extraProperties;

    public UpdateInventoryRequest(String orgToken, String requesterEmail, UpdateType updateType, String product, String productVersion,
                                  Collection<AgentProjectInfo> projects, String userKey, String productToken, String scanComment,
                                  String logData, ScanSummaryInfo scanSummaryInfo) {
        this.orgToken = orgToken;
        this.requesterEmail = requesterEmail;
        this.updateType = updateType;
        this.product = product;
        this.productVersion = productVersion;
        this.projects = projects;
        this.userKey = userKey;
        this.productToken = productToken;
        this.scanComment = scanComment;
        this.logData = logData;
        this.scanSummaryInfo = scanSummaryInfo;
    }
}
