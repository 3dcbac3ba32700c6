/*
 * Gson writes this body field by field under these names; Lombok supplies the accessors and the
 * all-fields constructors RviLookupClient calls.
 */
package com.soltavex.prioritize.common.service.index;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Body of the vulnerable entities lookup.
 */
@Data
@AllArgsConstructor
public class RviLookupRequest {
    private String requestType;
    /**
     * Carries the client's API key.
     */
    private String orgToken;
    private String userKey;
    private List<RequestDependency> dependencies;

    @Data
    @AllArgsConstructor
    public static class RequestDependency {
        /**
         * The dependency's index in the request, as a string, by which the answer is matched back.
         */
        private String id;
        private String sha1;
        private String additionalSha1;
        private String groupId;
        private String artifactId;
        private String version;
        private String dependencyType;
    }
}
