/*
 * Holds shared path constants: the JVM's temporary directory and the platform's file separator.
 */
package com.valsanor.scanner.registry.utils;

import java.io.File;

public class Constants {
    /**
     * The JVM's temporary directory.
     */
    public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    public static final String FileSystemSeparator = File.separator;
}
