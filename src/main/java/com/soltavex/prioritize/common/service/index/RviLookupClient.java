/*
 * Sends all given dependencies in one JSON POST and returns a multimap from each dependency to the
 * vulnerabilities the answer lists for it. lookupVulInfos numbers the dependencies, builds an
 * RviLookupRequest, serializes it with Gson, posts it through a new RestTemplate and reads an
 * RviLookupResponse back. Dependencies the answer leaves out are simply absent from the result.
 */
package com.soltavex.prioritize.common.service.index;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltavex.prioritize.common.model.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * Looks up the vulnerabilities, with their vulnerable entities, of dependencies at the backend's
 * agent endpoint. Each dependency is sent under its index in the request and its answer is matched
 * back by that id.
 */
public class RviLookupClient {
    private static final Logger logger = LoggerFactory.getLogger(RviLookupClient.class);

    private static final String GET_VULNERABLE_ENTITIES = "getVulnerableEntities";

    private final String serviceUrl;
    private final String apiKey;
    private final String userKey;
    /**
     * serializeNulls sends a missing hash, coordinate or type as JSON null instead of dropping the
     * key.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public RviLookupClient(String serviceUrl, String apiKey, String userKey) {
        this.serviceUrl = serviceUrl;
        this.apiKey = apiKey;
        this.userKey = userKey;
    }

    /**
     * A failed request throws the RestTemplate's runtime exception, so the analysis fails rather
     * than reporting no vulnerabilities.
     */
    public Multimap<Dependency, VulnerabilityInfo> lookupVulInfos(Collection<Dependency> dependencies) {
        Multimap<Dependency, VulnerabilityInfo> result = ArrayListMultimap.create();
        // No request is sent for an empty collection.
        if (dependencies.isEmpty()) {
            return result;
        }
        // The copy fixes an order, so index i names the same dependency in the request and in the
        // answer.
        List<Dependency> indexed = new ArrayList<>(dependencies);
        List<RviLookupRequest.RequestDependency> requestDeps = new ArrayList<>();
        for (int i = 0; i < indexed.size(); i++) {
            Dependency dependency = indexed.get(i);
            String dependencyType = dependency.getDependencyType() != null ? dependency.getDependencyType().name() : null;
            // The id is the position as a string, e.g. the third dependency goes out as "2".
            requestDeps.add(new RviLookupRequest.RequestDependency(String.valueOf(i), dependency.getSha1(),
                    dependency.getAdditionalSha1(), dependency.getGroupId(), dependency.getArtifactId(),
                    dependency.getVersion(), dependencyType));
        }
        // The API key travels in the orgToken field.
        RviLookupRequest request = new RviLookupRequest(GET_VULNERABLE_ENTITIES, apiKey, userKey, requestDeps);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        logger.info("Looking up vulnerabilities of {} dependencies", indexed.size());
        // Gson builds the body string itself; RestTemplate only posts it with the JSON content
        // type and returns the raw answer.
        String body = new RestTemplate().postForObject(serviceUrl, new HttpEntity<>(gson.toJson(request), headers), String.class);

        // Gson turns a null body into a null response, which gives an empty result.
        RviLookupResponse response = gson.fromJson(body, RviLookupResponse.class);
        if (response != null && response.getDependencies() != null) {
            for (RviLookupResponse.ResponseDependency responseDep : response.getDependencies()) {
                if (responseDep.getVulnerabilities() != null) {
                    // The id is parsed back to a position, e.g. "2" maps to the third dependency;
                    // an id that is not a number or is out of range throws. Several entries for
                    // one id add up, since the multimap keeps every value.
                    result.putAll(indexed.get(Integer.parseInt(responseDep.getId())), responseDep.getVulnerabilities());
                }
            }
        }
        return result;
    }
}
