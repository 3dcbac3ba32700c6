/*
 * Jackson-bound single result entry with String fields for time, type, pm, stage, level, resType,
 * resMsg and tool, the success and merge flags, and a String-to-String extra map. Unknown JSON
 * properties are ignored, and Lombok adds getters, setters and an all-arguments constructor that
 * takes every field in declaration order.
 */
package com.valsanor.common.results.scaResultsDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@Getter
@Setter
public class ScaResObjDTO {

    @JsonProperty("time")
    private String time;

    @JsonProperty("type")
    private String type;

    @JsonProperty("pm")
    private String pm;

    @JsonProperty("stage")
    private String stage;

    @JsonProperty("success")
    private boolean success;

    @JsonProperty("level")
    private String level;

    /*
    The type of the message.
     */
    @JsonProperty("resType")
    private String resType;

    /*
    The human-friendly result message
     */
    @JsonProperty("resMsg")
    private String resMsg;

    @JsonProperty("tool")
    private String tool;

    @JsonProperty("merge")
    private boolean merge;

    @JsonProperty("extra")
    private Map<String, String> extra;

    /**
     * Only this constructor fills extra with an empty map, while the all-arguments one stores
     * whatever is passed, null included.
     */
    public ScaResObjDTO() {

        this.extra = new HashMap<>();
    }
}
