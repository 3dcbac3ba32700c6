/*
 * Jackson-bound holder for repository results: a nested results map, per-key success and failure
 * counts and a limited int, with unknown JSON properties ignored. The no-argument constructor
 * starts both count maps empty.
 */
package com.valsanor.common.results.repoResultsDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/*
Repository results class
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class RepoResultsDTO {

    /**
     * Starts empty under both constructors, because the field initializer runs before each
     * constructor body.
     */
    @JsonProperty("results")
    private Map<String, List<Map<String, Map<String, List<RepoResObjDTO>>>>> results = new HashMap<>();

    @JsonProperty("totalSuccess")
    private Map<String, Integer> totalSuccess;

    @JsonProperty("totalFail")
    private Map<String, Integer> totalFail;

    @JsonProperty("limited")
    private int limited;

    public RepoResultsDTO(){

        totalSuccess = new HashMap<>();
        totalFail = new HashMap<>();
    }

    /**
     * Keeps the caller's map references as given, so passing null leaves that count map null.
     */
    public RepoResultsDTO(Map<String, Integer> totalSuccess, Map<String, Integer> totalFail){

        this.totalSuccess = totalSuccess;
        this.totalFail = totalFail;
    }
}
