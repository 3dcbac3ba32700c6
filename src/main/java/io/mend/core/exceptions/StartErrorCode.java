/*
 * Base codes per project, hundreds apart, so for example sast-core codes fall between 1000 and
 * 1099 before sast-engine codes begin.
 */
package io.mend.core.exceptions;

/**
 * Start codes for error codes of different projects.
 */
public interface StartErrorCode {

    int START_ERROR_CODE_SAST_CORE = 1000;
    int START_ERROR_CODE_SAST_ENGINE = 1100;
    int START_ERROR_CODE_JAVASCRIPT_CORE = 2000;
    int START_ERROR_CODE_JAVASCRIPT_ANALYSIS = 2100;
    int START_ERROR_CODE_DRIVER = 3000;
    int START_ERROR_CODE_RUST_CORE = 4000;
    int START_ERROR_CODE_RUST_ANALYSIS = 4100;

}
