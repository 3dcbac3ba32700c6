/*
 * Builds fixed working paths under the system temp directory. The out, localDotRepo and localRepo
 * folders all sit inside a common "reachability" folder. The Babel folder sits directly under the
 * temp root instead. None of these methods create directories; they only compose paths.
 */
package com.soltavex.prioritize.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class TempDirUtils {

    /**
     * Read once when the class loads, so a later change to the temp-directory property does not
     * move these paths.
     */
    private static final String SYSTEM_TMP = FileUtils.getTempDirectoryPath();

    private static final String REACHABILITY = "reachability";

    private static final String OUT = "out";
    private static final String LOCAL_DOT_REPO = "localDotRepo";
    private static final String SAST_JS_BABEL = "sast_js_babel";
    private static final String LOCAL_REPO = "localRepo";

    public static Path tempDir() {
        return Paths.get(SYSTEM_TMP);
    }

    public static Path reachabilityDir() {
        return Paths.get(SYSTEM_TMP, REACHABILITY);
    }

    public static Path outDir() {
        return reachabilityDir().resolve(OUT);
    }

    public static Path localDotRepo() {
        return reachabilityDir().resolve(LOCAL_DOT_REPO);
    }

    public static Path babelTempDir() {
        // Unlike the others, this path is not nested under the reachability folder.
        return Paths.get(SYSTEM_TMP, SAST_JS_BABEL);
    }

    public static Path localRepo() {
        return reachabilityDir().resolve(LOCAL_REPO);
    }

}
