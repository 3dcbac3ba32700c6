package com.valsanor.scanner.registry.utils.filesParsers;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFileParser {
    private static final Logger logger = LoggerFactory.getLogger(TextFileParser.class);

    /**
     * Returns the file's lines in a mutable list, or an empty list when the file can't be read.
     */
    public List<String> parseTxtFileLineByLine(LogContext logContext, String filePath) {
        try {
            // Copied into an ArrayList so callers can edit it whatever list readAllLines returns.
            // Bytes that are not valid UTF-8 throw and end in the empty list.
            return new ArrayList<>(Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() + " - parseTxtFileLineByLine - " +
                    "error while reading the file at {} "), filePath);
        }
        // A missing or unreadable file returns the same thing as an empty one.
        return new ArrayList<>();
    }

    /**
     * Reads "key<delimiter>value" lines into a map, splitting at the first delimiter and trimming both
     * parts. Blank lines, "#" comments and lines without the delimiter are skipped.
     */
    public Map<String, String> parseTxtFileLineByLineWithDelimiter(LogContext logContext, String filePath, String delimiter) {
        Map<String, String> keyValues = new HashMap<>();
        for (String line : parseTxtFileLineByLine(logContext, filePath)) {
            String lineTrim = line.trim();
            // Blank lines fall here because they have no delimiter. With "=", "  # a=b" is
            // skipped.
            if (lineTrim.startsWith("#") || !lineTrim.contains(delimiter)) {
                continue;
            }
            // "a = b = c" gives key "a" and value "b = c"; "a=" gives an empty value. On a
            // repeated key, the later line wins.
            keyValues.put(StringUtils.substringBefore(lineTrim, delimiter).trim(), StringUtils.substringAfter(lineTrim, delimiter).trim());
        }
        return keyValues;
    }
}
