package com.valsanor.common.results.repoResultsDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
Respository results object class
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@Data
@AllArgsConstructor
public class RepoResObjDTO {

    /**
     * Stored as plain text, so any severity string is accepted; not tied to LevelEnum.
     */
    @JsonProperty("level")
    private String level;

    /*
    Unique identifier for each type of message.
     */
    @JsonProperty("resType")
    private String resType;

    /*
    The human-friendly result message
     */
    @JsonProperty("resMsg")
    private String resMsg;

}
