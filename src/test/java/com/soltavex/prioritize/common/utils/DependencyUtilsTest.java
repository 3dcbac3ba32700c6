/*
 * Checks that DependencyUtils.enrichDepInfos attaches each VulnerabilityAnalysisResult to the
 * DependencyInfo whose sha1, or failing that whose additional sha1, equals the result's match
 * value, and that it does so for children as well as for the top-level list.
 */
package com.soltavex.prioritize.common.utils;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

class DependencyUtilsTest {

    @Test
    void enrichDepInfosMatchesSha1ThenAdditionalSha1ThroughTheTree() {
        DependencyInfo bySha1 = depInfo("s1", "a1");
        DependencyInfo byAdditional = depInfo("s2", "a2");
        DependencyInfo unmatched = depInfo("s3", "a3");
        // The two later infos sit only as children of bySha1, so they can get a result only if the
        // enrichment walks below the top-level list.
        bySha1.setChildren(List.of(byAdditional, unmatched));
        VulnerabilityAnalysisResult sha1Result = result("s1");
        VulnerabilityAnalysisResult additionalResult = result("a2");

        // result("a1") also matches bySha1 through its additional sha1, yet bySha1 must end with
        // sha1Result; since Set.of has no fixed iteration order, this shows that a sha1 match
        // takes precedence.
        DependencyUtils.enrichDepInfos(Set.of(sha1Result, additionalResult, result("a1")), List.of(bySha1));

        assertSame(sha1Result, bySha1.getVulnerabilityAnalysisResult());
        assertSame(additionalResult, byAdditional.getVulnerabilityAnalysisResult());
        assertNull(unmatched.getVulnerabilityAnalysisResult());
    }

    private static DependencyInfo depInfo(String sha1, String additionalSha1) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setSha1(sha1);
        dependencyInfo.setAdditionalSha1(additionalSha1);
        return dependencyInfo;
    }

    private static VulnerabilityAnalysisResult result(String matchValue) {
        VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
        result.setMatchValue(matchValue);
        return result;
    }
}
