package com.valsanor.scanner.registry.utils;

import org.apache.commons.lang3.SystemUtils;

public class OsUtils {

    public static boolean isWindows() {
        // Fixed when SystemUtils loads, from the os.name system property.
        return SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * The user's home directory (the user.home system property).
     */
    public static String getHomeDirectory() {
        return SystemUtils.getUserHome().getPath();
    }
}
