/*
 * Unpacks zip and tar.gz archives into a folder through one shared loop, extract, which skips
 * entries resolving outside the target, and sets the executable bit on a downloaded file. unzip
 * and extractTarGz differ only in the streams they open, and both close those streams when
 * extraction ends or fails.
 */
package com.soltavex.prioritize.common.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts dependency archives and parser downloads, and makes downloaded parsers executable.
 */
public class ArchiveUtils {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveUtils.class);

    /**
     * Called before the path is checked, so a missing file is only logged.
     */
    public static void setPermissions(Path path) {
        File file = path.toFile();
        // File.setExecutable signals failure by returning false rather than throwing, and with one
        // argument sets the bit for the owner only.
        if (!file.setExecutable(true)) {
            logger.debug("Failed to set executable permission on {}", path);
        }
    }

    public static void unzip(File zip, String destDir) throws IOException {
        try (ArchiveInputStream<?> archive = new ZipArchiveInputStream(new BufferedInputStream(Files.newInputStream(zip.toPath())))) {
            extract(archive, Paths.get(destDir));
        }
    }

    public static void extractTarGz(Path archive, Path destDir) throws IOException {
        try (InputStream gzip = new GzipCompressorInputStream(new BufferedInputStream(Files.newInputStream(archive)));
             ArchiveInputStream<?> tar = new TarArchiveInputStream(gzip)) {
            extract(tar, destDir);
        }
    }

    /**
     * Entries whose path leads outside destDir are skipped.
     */
    private static void extract(ArchiveInputStream<?> archive, Path destDir) throws IOException {
        // Normalizing the absolute root first makes the startsWith check below compare paths in
        // the same form.
        Path root = destDir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        ArchiveEntry entry;
        while ((entry = archive.getNextEntry()) != null) {
            // Example: root /out and entry ../etc/x give /etc/x, which is skipped; Path.startsWith
            // compares whole name elements, so /out2/x does not count as inside /out.
            Path target = root.resolve(entry.getName()).normalize();
            if (!target.startsWith(root)) {
                logger.warn("Skipping archive entry outside of {}: {}", root, entry.getName());
            } else if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                // Parents are created for files whose directory entries come later or not at all.
                Files.createDirectories(target.getParent());
                // Reads only the current entry's bytes from the archive stream and overwrites any
                // file already there.
                Files.copy(archive, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
