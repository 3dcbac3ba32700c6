/*
 * Reads the Requires-Dist header lines from Python package archives and returns the base
 * requirement names in file order. extractRequiresDist picks a reader by file suffix. fromZip
 * locates one metadata entry and opens it through ZipFile, while fromTarGz streams the gzip tar
 * once and parses each better PKG-INFO as it passes. Both pass the entry's bytes to readLines,
 * which decodes UTF-8 and splits lines, and then to parseRequiresDist, which scans only the header
 * block. A failure while reading the archive ends in an empty set.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Extracts dependency names ({@code Requires-Dist}) from the package metadata
 * embedded in {@code .whl} / {@code .zip} archives (dist-info METADATA or PKG-INFO)
 * and {@code .tar.gz} / {@code .tgz} archives (PKG-INFO).
 * Requirements conditioned on an extra are skipped.
 */
final class PipArtifactMetadataParser {

    private static final Logger logger = LoggerFactory.getLogger(PipArtifactMetadataParser.class);

    private static final String REQUIRES_DIST = "Requires-Dist:";
    /**
     * Both entry-name constants are lowercase because entry names are lowercased before they are
     * compared.
     */
    private static final String DIST_INFO_METADATA = ".dist-info/metadata";
    private static final String PKG_INFO = "pkg-info";
    private static final String EXTRA = "extra";

    private static final String WHL_SUFFIX = ".whl";
    private static final String ZIP_SUFFIX = ".zip";

    /**
     * Takes a leading letter or digit, then letters, digits, dots, underscores and hyphens, so
     * "zope.interface (>=5)" yields "zope.interface" and "idna>=2.5" yields "idna".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^([A-Za-z0-9][A-Za-z0-9._-]*)");

    private PipArtifactMetadataParser() {
    }

    /** Base {@code Requires-Dist} names of the given artifact; empty on failure or unsupported type. */
    static Set<String> extractRequiresDist(File artifact) {
        // A null, missing or non-regular input returns an empty mutable set rather than null, as
        // the other failure paths here do.
        if (artifact == null || !artifact.isFile()) {
            return new LinkedHashSet<>();
        }
        // Lowercasing lets suffixes such as .WHL or .TGZ match; any other suffix falls through to
        // the empty result.
        String name = artifact.getName().toLowerCase();
        try {
            if (name.endsWith(WHL_SUFFIX) || name.endsWith(ZIP_SUFFIX)) {
                return fromZip(artifact);
            }
            if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
                return fromTarGz(artifact);
            }
        } catch (Exception e) {
            // Corrupt archives, unreadable entries and I/O errors are swallowed here and logged
            // only at debug level.
            logger.debug("Could not read dependency metadata from {}: {}", artifact.getName(), e.getMessage());
        }
        return new LinkedHashSet<>();
    }

    private static Set<String> fromZip(File file) throws Exception {
        // A dist-info METADATA entry wins; otherwise the shallowest PKG-INFO is used.
        ZipEntry best = null;
        // Depth is the slash count of the entry path; a smaller count means closer to the archive
        // root.
        int bestDepth = Integer.MAX_VALUE;
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName().toLowerCase();
                // The break makes the first METADATA entry in archive order win, even over a
                // PKG-INFO already picked earlier in the loop.
                if (entryName.endsWith(DIST_INFO_METADATA)) {
                    best = entry;
                    break;
                }
                if (entryName.endsWith("/" + PKG_INFO) || entryName.equals(PKG_INFO)) {
                    // With the strict comparison below, a PKG-INFO at the same depth as the
                    // current pick does not replace it.
                    int depth = countSlashes(entryName);
                    if (depth < bestDepth) {   // keep the shallowest candidate
                        bestDepth = depth;
                        best = entry;
                    }
                }
            }
            if (best == null) {
                return new LinkedHashSet<>();
            }
            try (InputStream in = zip.getInputStream(best)) {
                return parseRequiresDist(readLines(in));
            }
        }
    }

    private static Set<String> fromTarGz(File file) throws Exception {
        // Holds parsed results rather than an entry, since a tar stream cannot return to an entry
        // once it has passed.
        Set<String> best = new LinkedHashSet<>();
        int bestDepth = Integer.MAX_VALUE;
        try (InputStream fis = Files.newInputStream(file.toPath());
             GZIPInputStream gzis = new GZIPInputStream(fis);
             TarArchiveInputStream tis = new TarArchiveInputStream(gzis)) {
            TarArchiveEntry entry;
            while ((entry = tis.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName().toLowerCase();
                if (entryName.endsWith("/" + PKG_INFO) || entryName.equals(PKG_INFO)) {
                    int depth = countSlashes(entryName);
                    if (depth < bestDepth) {   // keep the shallowest match
                        bestDepth = depth;
                        // readLines reads only the current entry, because TarArchiveInputStream
                        // reports end of stream at each entry's end. Example: pkg-1.0/pkg-info
                        // (depth 1) beats pkg-1.0/src/pkg.egg-info/pkg-info (depth 3) in either
                        // order.
                        best = parseRequiresDist(readLines(tis));
                    }
                }
            }
        }
        return best;
    }

    /** Parse the Core-Metadata RFC-822 headers for {@code Requires-Dist} lines. */
    static Set<String> parseRequiresDist(List<String> lines) {
        Set<String> deps = new LinkedHashSet<>();
        for (String line : lines) {
            if (line.isEmpty()) {
                break;                      // headers end at the first blank line
            }
            if (!startsWithIgnoreCase(line, REQUIRES_DIST)) {
                continue;
            }
            String value = line.substring(REQUIRES_DIST.length()).trim();
            // The text after ';' is the environment marker. Example: "requests ; extra == 'socks'"
            // has the tail " extra == 'socks'" and is skipped, as is any marker containing the
            // substring extra.
            int marker = value.indexOf(';');
            // Skip requirements whose environment marker refers to an extra
            String tail = marker >= 0 ? value.substring(marker + 1) : "";
            if (tail.toLowerCase().contains(EXTRA)) {
                continue;
            }
            // Only the leading requirement name is kept
            String name = (marker >= 0 ? value.substring(0, marker) : value).trim();
            // A name not starting with a letter or digit adds nothing; the set drops duplicates
            // and keeps first-seen order.
            Matcher m = NAME_PATTERN.matcher(name);
            if (m.find()) {
                deps.add(m.group(1));
            }
        }
        return deps;
    }

    private static List<String> readLines(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buf.write(chunk, 0, read);
        }
        String content = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // The optional \r handles CRLF files, so a blank line still becomes an empty string and
        // ends header parsing; the -1 limit keeps trailing empty strings.
        return Arrays.asList(content.split("\\r?\\n", -1));
    }

    private static boolean startsWithIgnoreCase(String line, String prefix) {
        // The length check keeps substring from throwing on lines shorter than the prefix.
        return line.length() >= prefix.length()
                && line.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    private static int countSlashes(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '/') n++;
        }
        return n;
    }
}
