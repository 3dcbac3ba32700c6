/*
 * Two fixed constants, while ScaResObjDTO stores its type as a plain String.
 */
package com.valsanor.common.results.enums;

public enum TypeEnum {
    GENERAL, PM
}
