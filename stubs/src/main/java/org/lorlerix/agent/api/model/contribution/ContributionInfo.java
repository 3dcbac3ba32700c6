// Stand-in for the agent library's contribution model (org.lorlerix.agent.api.model.contribution), which is not in the tree.
package org.lorlerix.agent.api.model.contribution;

/**
 * One contributor of the scanned repositories, from git log: e-mail, name, number of commits and
 * the time of the last one (epoch milliseconds).
 */
public class ContributionInfo {
    private final String email;
    private final String name;
    private int commits;
    private long lastCommitTime;

    public ContributionInfo(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public void addCommit(long commitTime) {
        commits++;
        lastCommitTime = Math.max(lastCommitTime, commitTime);
    }
}
