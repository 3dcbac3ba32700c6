/*
 * Data holder for a scan's result link and identifier plus a status per phase, with Lombok
 * accessors and both constructors.
 */
package com.valsanor.github.scanner.model.sast;

import com.google.gson.annotations.SerializedName;
import com.valsanor.github.scanner.model.queue.PhaseStatus;
import com.valsanor.github.scanner.model.queue.ScmPhase;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SastResults {

    @SerializedName("url")
    private String sastResultsUrl;

    /**
     * Gson reads this from either "id" or "scanId" but always writes "id".
     */
    @SerializedName(value = "id", alternate = "scanId")
    private String sastScanId;

    private Map<ScmPhase, PhaseStatus> extraData = new HashMap<>();

}
