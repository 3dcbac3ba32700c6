package com.soltavex.prioritize.common.service.index;

import java.util.List;

import lombok.Data;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * Answer of the vulnerable entities lookup: per dependency id, its vulnerabilities with their
 * vulnerable entities.
 */
@Data
public class RviLookupResponse {
    /**
     * A list left out of the answer stays null, which the client checks for.
     */
    private List<ResponseDependency> dependencies;

    @Data
    public static class ResponseDependency {
        private String id;
        private List<VulnerabilityInfo> vulnerabilities;
    }
}
