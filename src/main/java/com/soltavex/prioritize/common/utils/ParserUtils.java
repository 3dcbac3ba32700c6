/*
 * Wraps a directory name in platform separators, e.g. "lib" to "/lib/" on Unix.
 */
package com.soltavex.prioritize.common.utils;

import java.io.File;

public class ParserUtils {

    public static String subDir(String dirName) {
        return File.separator + dirName + File.separator;
    }

}
