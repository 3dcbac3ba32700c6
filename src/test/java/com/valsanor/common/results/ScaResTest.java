/*
 * Tests ScaRes and RepoRes. Loading a results file merges entries flagged for merging, drops an
 * entry with an unknown stage, appends SCM failures added in code and shortens their long
 * messages. Converting SCA results to repo results keeps at most 75 failures and groups them by
 * package manager, with an empty manager filed under "general".
 */
package com.valsanor.common.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.results.enums.LevelEnum;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.common.results.repoResultsDTO.RepoResultsDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResObjDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResultsDTO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScaResTest {
    /**
     * Template for one result entry: the four %s fill stage, level, resType and resMsg in that
     * order, and "merge":true marks the entry for merging.
     */
    private static final String RESULT = "{\"time\":\"2024-01-01T00:00:00.1Z\",\"type\":\"PM\",\"pm\":\"npm\",\"stage\":\"%s\","
            + "\"level\":\"%s\",\"resType\":\"%s\",\"resMsg\":\"%s\",\"tool\":\"UA\",\"merge\":true}";
    private final LogContext ctx = new LogContext();

    @Test
    void mergesMarkedResultsDropsInvalidOnesAndCutsLongMessages(@TempDir Path dir) throws IOException {
        ScaRes scaRes = ScaRes.initResults(ctx, true, dir.toString());
        // Of the three entries, the BOGUS stage is invalid and dropped, and the two RESOLUTION
        // entries merge into one: the level becomes ERROR out of WARN and ERROR, the messages join
        // into an HTML list, and the differing types give MULTIPLE_TYPES.
        Files.writeString(Path.of(scaRes.getResFile()), "{\"results\":{\"" + dir + "\":["
                + String.format(RESULT, "RESOLUTION", "WARN", "EXCEPTION", "a") + ","
                + String.format(RESULT, "RESOLUTION", "ERROR", "CMD_TIMEOUT", "b") + ","
                + String.format(RESULT, "BOGUS", "ERROR", "EXCEPTION", "c") + "]}}");
        scaRes.addScmFailure(StageEnum.CONFIG, LevelEnum.ERROR, "x".repeat(500), 2);

        List<ScaResObjDTO> results = scaRes.loadScaResults().getResults().get(dir.toString());
        assertEquals(2, results.size());
        assertEquals("ERROR", results.get(0).getLevel());
        assertEquals("<ul><li>a</li><li>b</li></ul>", results.get(0).getResMsg());
        assertEquals("MULTIPLE_TYPES", results.get(0).getResType());
        // The 500-character message is cut to 400: 397 characters plus "...".
        assertEquals("x".repeat(397) + "...", results.get(1).getResMsg());
        // Loading also removes the results file from disk.
        assertFalse(Files.exists(Path.of(scaRes.getResFile())));
    }

    @Test
    void anEmptyResultsFileStillKeepsTheScmFailures(@TempDir Path dir) throws IOException {
        ScaRes scaRes = ScaRes.initResults(ctx, true, dir.toString());
        // An empty file yields no entries of its own, but the failure added next must still appear
        // under the directory key.
        Files.writeString(Path.of(scaRes.getResFile()), "");
        scaRes.addScmFailure(StageEnum.CONFIG, LevelEnum.ERROR, "clone failed", 0);

        List<ScaResObjDTO> results = scaRes.loadScaResults().getResults().get(dir.toString());
        assertEquals(1, results.size());
        assertEquals("clone failed", results.get(0).getResMsg());
    }

    @Test
    void repoResultsKeepTheFirst75FailuresByPackageManager() {
        ScaResultsDTO scaResults = new ScaResultsDTO();
        List<ScaResObjDTO> results = new ArrayList<>();
        // Even indices get "npm" and odd ones an empty manager; of the first 75 (indices 0 to 74)
        // that gives 38 even and 37 odd, matching the counts checked below.
        for (int i = 0; i < 80; i++) {
            results.add(new ScaResObjDTO("2024-01-01T00:00:00Z", "PM", i % 2 == 0 ? "npm" : "", "RESOLUTION", false, "ERROR",
                    "EXCEPTION", "m" + i, "UA", false, new HashMap<>()));
        }
        scaResults.getResults().put("/repo", results);
        Map<String, String> extraProperties = new HashMap<>();

        RepoRes.scaResToRepoRes(ctx, scaResults, extraProperties);

        RepoResultsDTO repoResults = new Gson().fromJson(extraProperties.get("scaResults"), RepoResultsDTO.class);
        assertEquals(75, repoResults.getLimited());
        assertEquals(38, repoResults.getResults().get("npm").get(0).get("/repo").get("RESOLUTION").size());
        assertEquals(37, repoResults.getResults().get("general").get(0).get("/repo").get("RESOLUTION").size());
    }
}
