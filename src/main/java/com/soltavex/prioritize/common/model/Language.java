package com.soltavex.prioritize.common.model;

/**
 * Languages prioritize runs one service for; the names are the keys of scanMetrics.json.
 */
public enum Language {
    JAVA,
    JAVA_SCRIPT,
    PYTHON,
    DOTNET,
    CPP
}
