/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.soltavex.prioritize.common.dto;

public class AnalysisResult {
}
