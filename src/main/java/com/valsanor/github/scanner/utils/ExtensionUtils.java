package com.valsanor.github.scanner.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * this class is responsible to handle the file extensions,
 * all the arrays that holds the file extensions (Source, Binary)
 */
public class ExtensionUtils {

    public static final String GLOB_PATTERN_PREFIX = "**/*";

    /**
     * Entries such as c\+\+ and h\+\+ keep the backslashes before the plus signs as part of the
     * string.
     */
    public static final List<String> SOURCE_EXTENSIONS = Arrays.asList("c", "cc", "cp", "cpp", "cxx", "c\\+\\+", "c#",
            "cs", "csharp", "h", "hh", "hpp", "hxx", "h\\+\\+", "go", "goc", "java", "js", "m", "mm", "pch", "php",
            "py", "rb", "swift");
    public static final List<String> BINARY_EXTENSIONS = Arrays.asList("jar", "aar", "egg", "tar.gz", "tar.bz2", "gzip",
            "tgz", "zip", "whl", "gem", "deb", "udeb", "rpm", "arpm", "drpm", "whl", "msi", "exe", "swf", "swc", "air",
            "dll");

    public static final String[] INCLUDES;
    public static final String[] EXCLUDES = { "**/*sources.jar", "**/*javadoc.jar", "**/tests/**", "**/.git/**" };

    // the archives the agent may extract, and the paths it leaves packed
    public static final String[] ARCHIVE_INCLUDES = initializeGlobPattern(Arrays.asList("jar", "war", "ear", "aar", "zip", "tar",
            "tar.gz", "tgz", "tar.bz2", "gzip", "whl", "egg", "gem", "rpm", "deb"));
    public static final String[] ARCHIVE_EXCLUDES = EXCLUDES;

    static {
        List<String> allExtensions = new ArrayList<>();
        allExtensions.addAll(SOURCE_EXTENSIONS);
        allExtensions.addAll(BINARY_EXTENSIONS);
        INCLUDES = initializeGlobPattern(allExtensions);
    }

    public static String[] initializeGlobPattern(List<String> extensions) {
        String[] globPatterns = new String[extensions.size()];
        for (int i = 0; i < extensions.size(); i++) {
            globPatterns[i] = GLOB_PATTERN_PREFIX + extensions.get(i);
        }
        return globPatterns;
    }

}
