/*
 * Eight fixed stage constants, while ScaResObjDTO keeps its stage as a plain String.
 */
package com.valsanor.common.results.enums;

public enum StageEnum {
    VERSIONING, CONNECTIVITY, CONFIG, HOOKS, PRE_STEP, RESOLUTION, POST_SCAN, REACHABILITY
}
