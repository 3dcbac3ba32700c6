/*
 * Packs a list of files into one new zip archive. Each file's bytes are streamed into its own
 * entry.
 */
package com.valsanor.github.scanner.utils.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Writes the files into a new zip at zipPath, each under its own file name.
     */
    public static void compressFiles(String zipPath, String... files) throws IOException {
        try (OutputStream out = Files.newOutputStream(Paths.get(zipPath)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String file : files) {
                Path path = Paths.get(file);
                // Only the file name is kept. Two inputs with the same name in different
                // directories therefore give a duplicate entry, and ZipOutputStream throws a
                // ZipException for the second one.
                zip.putNextEntry(new ZipEntry(path.getFileName().toString()));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }
}
