/*
 * A fixed set of three constants, while the DTOs here hold level as a plain String.
 */
package com.valsanor.common.results.enums;

public enum LevelEnum {
    ERROR, WARN, INFO
}
