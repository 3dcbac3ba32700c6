package com.valsanor.scanner.registry.utils.filesParsers;

import com.valsanor.common.logging.LogContext;

import java.util.List;

public class GradleFilesParser {

    /**
     * Returns the lines of a Groovy or Kotlin Gradle script in a mutable list, which callers edit in place.
     */
    public List<String> parseGroovyFile(LogContext logContext, String filePath) {
        // An unreadable file gives an empty list, never null, since TextFileParser logs and
        // returns one.
        return new TextFileParser().parseTxtFileLineByLine(logContext, filePath);
    }
}
