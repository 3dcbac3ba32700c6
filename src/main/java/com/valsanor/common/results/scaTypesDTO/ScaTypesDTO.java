/*
 * Jackson-mapped holder for two maps, stage entries keyed by stage phase and string maps keyed by
 * file type; unknown JSON properties are skipped, and both maps start empty rather than null.
 */
package com.valsanor.common.results.scaTypesDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@EqualsAndHashCode
@Getter
@Setter
public class ScaTypesDTO {
	// key: stage phase
	@JsonProperty("stages")
	private Map<String, ScaStageDTO> stages = new HashMap<>();

	// key: file type
	@JsonProperty("resTypes")
	private Map<String, Map<String,String>> resTypes = new HashMap<>();

}
