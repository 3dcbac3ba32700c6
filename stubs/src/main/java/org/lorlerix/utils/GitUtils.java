// Stand-in for the agent engine's GitUtils (org.lorlerix.utils), which is not in the tree.
package org.lorlerix.utils;

import org.lorlerix.agent.api.model.contribution.ContributionInfo;
import org.lorlerix.utils.command.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GitUtils {
    private static final Logger logger = LoggerFactory.getLogger(GitUtils.class);

    /**
     * Reads `git log` of each folder over the last given days and counts the commits per author
     * e-mail (case ignored) across all folders. A folder that is not a git work tree adds nothing.
     */
    public static Contributions fetchContributionInfos(List<String> dirs, int days) {
        Map<String, ContributionInfo> byEmail = new LinkedHashMap<>();
        for (String dir : dirs) {
            Command command = new Command(dir, "git", "log", "--since=" + days + ".days.ago", "--format=%ae%x09%an%x09%ct");
            if (!command.execute()) {
                logger.debug("No contributions read from {}: {}", dir, command.getErrorOutputLines());
                continue;
            }
            for (String line : command.getOutputLines()) {
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    byEmail.computeIfAbsent(fields[0].toLowerCase(Locale.ROOT), email -> new ContributionInfo(email, fields[1]))
                            .addCommit(Long.parseLong(fields[2]) * 1000);
                }
            }
        }
        return new Contributions(new ArrayList<>(byEmail.values()));
    }

    public static class Contributions {
        private final List<ContributionInfo> contributions;

        Contributions(List<ContributionInfo> contributions) {
            this.contributions = contributions;
        }

        public List<ContributionInfo> getContributions() {
            return contributions;
        }
    }
}
