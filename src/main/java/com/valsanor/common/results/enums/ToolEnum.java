/*
 * Four fixed constants, while ScaResObjDTO holds its tool value as a plain String.
 */
package com.valsanor.common.results.enums;

public enum ToolEnum {
    SCM, PSB, UA, CLI
}
