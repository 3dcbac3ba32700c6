// Stand-in for the agent engine's configuration (org.lorlerix.config), which is not in the tree.
package org.lorlerix.config;

import org.lorlerix.agent.api.model.ScanSummaryInfo;
import org.lorlerix.agent.api.model.StepInfo;
import org.lorlerix.config.utils.FSAConfigProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The engine's configuration with typed values: "true"/"false" become Boolean, the count keys
 * Integer, the pattern keys String[] (split on blanks and commas); other values stay as given.
 * daysSinceLastContribution defaults to 90. getRequest() is the summary of this scan request,
 * filled by generateStatisticsStep and Main.scanProjects and handed to ProjectsSender.
 */
public class FSAConfigurationManager {
    private static final Set<String> INTEGER_KEYS = Set.of("daysSinceLastContribution", "commandTimeout", "archiveExtractionDepth");
    private static final Set<String> LIST_KEYS = Set.of("includes", "excludes", "archiveIncludes", "archiveExcludes");
    private static final int DEFAULT_DAYS_SINCE_LAST_CONTRIBUTION = 90;

    private final Map<String, Object> propertiesMap = new HashMap<>();
    private final ScanSummaryInfo request = new ScanSummaryInfo();
    private final long creationTime = System.currentTimeMillis();

    public FSAConfigurationManager(FSAConfigProperties properties) {
        properties.forEach((key, value) -> propertiesMap.put(key.toString(), typed(key.toString(), value)));
        propertiesMap.putIfAbsent("daysSinceLastContribution", DEFAULT_DAYS_SINCE_LAST_CONTRIBUTION);
    }

    private static Object typed(String key, Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        if (INTEGER_KEYS.contains(key)) {
            return Integer.valueOf(text);
        }
        if (LIST_KEYS.contains(key)) {
            return text.isEmpty() ? new String[0] : text.split("[\\s,]+");
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        return value;
    }

    public Map<String, Object> getPropertiesMap() {
        return propertiesMap;
    }

    /**
     * Records the configuration step: the time from this manager's creation until now.
     */
    public void generateStatisticsStep() {
        request.getStepsSummaryInfo().add(new StepInfo("Configuration", System.currentTimeMillis() - creationTime));
    }

    public ScanSummaryInfo getRequest() {
        return request;
    }
}
