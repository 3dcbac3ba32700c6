package com.valsanor.common.results.scaTypesDTO;

/**
 * A stage entry of detection-types.json; only the stage names (the keys) are used.
 */
public class ScaStageDTO {
}
