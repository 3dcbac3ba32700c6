/*
 * Jackson-bound aggregate holding ScaResObjDTO lists keyed by String, tag lists keyed by String,
 * and per-key success and failure counts, with unknown JSON properties ignored. Each map starts
 * empty through its field initializer, and Lombok adds getters and setters.
 */
package com.valsanor.common.results.scaResultsDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ScaResultsDTO {
    @JsonProperty("results")
    private Map<String, List<ScaResObjDTO>> results = new HashMap<>();

    @JsonProperty("tags")
    private Map<String, List<String>> tags = new HashMap<>();

    @JsonProperty("totalSuccess")
    private Map<String, Integer> totalSuccess = new HashMap<>();

    @JsonProperty("totalFail")
    private Map<String, Integer> totalFail = new HashMap<>();
}
