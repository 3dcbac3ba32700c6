/*
 * Holds line-count results: an overall total plus per-language file and code-line counts, with two
 * status flags and a message.
 */
package com.valsanor.github.scanner.model.sast;

import java.util.Map;

import lombok.Data;

@Data
public class ClocResult {

    private String message;
    private boolean filesCounted;
    private boolean linesOfCodeCounted;
    private Stats total;
    private Map<String, Stats> languages;

    @Data
    public static class Stats {
        private int files;
        private int linesOfCode;
    }
}
