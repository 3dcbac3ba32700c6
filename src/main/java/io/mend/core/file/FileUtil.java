package io.mend.core.file;

import io.mend.core.util.Ptr2;

import java.io.IOError;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class FileUtil {

    /**
     * Used when a file is neither marked by a BOM nor valid UTF-8; it decodes any bytes, one char
     * per byte.
     */
    private static final Charset FALLBACK_CHARSET = StandardCharsets.ISO_8859_1;

    private FileUtil() {
    }

    /**
     * Like Files.walk: the paths start with root as given. The caller closes the stream.
     */
    public static Stream<Path> walk(Path root) throws IOException {
        // Errors met while iterating the stream come as UncheckedIOException.
        return Files.walk(root);
    }

    public static Stream<Path> walk(Path root, int maxDepth) throws IOException {
        return Files.walk(root, maxDepth);
    }

    /**
     * Calls the consumer for every file and folder beneath dir (not dir itself), depth first, the
     * entries of each folder sorted by name. Symbolic links to folders are not followed.
     */
    public static void execForEachFileOrDirBeneathDirInAlphabeticalOrder(Path dir, Consumer<Path> consumer) throws IOException {
        List<Path> children;
        // Closed before recursing, so open directory handles do not pile up with depth.
        try (Stream<Path> stream = Files.list(dir)) {
            children = new ArrayList<>(stream.toList());
        }
        // Compares name strings char by char, so the order is case-sensitive: "B" sorts before
        // "a".
        children.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
        for (Path child : children) {
            consumer.accept(child);
            // Links to folders are passed to the consumer but not entered, so link cycles cannot
            // recurse forever.
            if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                execForEachFileOrDirBeneathDirInAlphabeticalOrder(child, consumer);
            }
        }
    }

    /**
     * The absolute path without "." and ".." elements; the file need not exist.
     */
    public static Path normalize(Path path) throws IOException {
        try {
            // normalize works on the text only: "a/link/.." becomes "a" even when link points
            // elsewhere.
            return path.toAbsolutePath().normalize();
        } catch (IOError e) {
            throw new IOException("Unable to make path absolute: " + path, e);
        }
    }

    /**
     * Same as {@link #normalize(Path)}, but null for null, and the path only normalized when it
     * cannot be made absolute.
     */
    public static Path normalizeQuietly(Path path) {
        if (null == path) {
            return null;
        }
        try {
            return normalize(path);
        } catch (IOException e) {
            log.warn("Problem normalizing path {}", path, e);
            // Falls back to the path as given, which may still be relative.
            return path.normalize();
        }
    }

    public static Path mkNormalizedFilePathOrNull(String pathOrNull) {
        if (null == pathOrNull) {
            return null;
        }
        try {
            // Path.of rejects strings the file system cannot hold, such as ones with a NUL char.
            return normalizeQuietly(Path.of(pathOrNull));
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Looks for relativePath in the working directory, then in each of its ancestors.
     *
     * @return the first existing candidate, or null
     */
    public static Path resolveInSelfOrAncestorOrNull(Path relativePath) {
        // Path.of("") made absolute is the working directory. The file-system root has no parent,
        // which ends the loop.
        for (Path dir = Path.of("").toAbsolutePath(); null != dir; dir = dir.getParent()) {
            Path candidate = dir.resolve(relativePath);
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    public static String mkStringGuessingEncodingOrNull(Path file) {
        return mkStringGuessingEncodingOrNull(file, null);
    }

    /**
     * Reads a text file: a BOM decides the charset, else strict UTF-8, else {@link #FALLBACK_CHARSET}.
     * A BOM stays in the text as U+FEFF, so char positions keep matching byte positions.
     *
     * @param charsetAccuOrNull receives the charset used, if not null
     * @return the text, or null if the file cannot be read
     */
    public static String mkStringGuessingEncodingOrNull(Path file, Ptr2<Charset> charsetAccuOrNull) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException | RuntimeException e) {
            log.warn("Unable to read file {}", file, e);
            return null;
        }
        Charset charset = mkCharsetFromBomOrNull(bytes);
        String result = null;
        if (null == charset) {
            try {
                // Strict decoding throws on invalid bytes instead of putting in U+FFFD, and that
                // is what lets the fallback apply.
                result = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
                charset = StandardCharsets.UTF_8;
            } catch (CharacterCodingException e) {
                // ISO-8859-1 maps all 256 byte values, so decoding below cannot fail.
                charset = FALLBACK_CHARSET;
            }
        }
        if (null == result) {
            result = new String(bytes, charset);
        }
        if (null != charsetAccuOrNull) {
            charsetAccuOrNull.set(charset);
        }
        return result;
    }

    private static Charset mkCharsetFromBomOrNull(byte[] bytes) {
        // Java bytes are signed, so & 0xFF is needed: without it the byte 0xEF reads as -17.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        return null;
    }

    /**
     * @return the lines of the file, or an empty list if it cannot be read
     */
    public static List<String> readAllLinesWithGuessingEncoding(Path file) {
        String text = mkStringGuessingEncodingOrNull(file);
        // lines() splits at \n, \r and \r\n and gives no trailing empty line.
        return null == text ? List.of() : text.lines().toList();
    }

    /**
     * @return path relative to root if it lies beneath root, else path unchanged
     */
    public static Path relativizeIfPossible(Path root, Path path) {
        // startsWith compares whole name elements, so "/a/bc" does not start with "/a/b". A
        // relative path checked against an absolute root comes back unchanged.
        return path.startsWith(root) ? root.relativize(path) : path;
    }

    /**
     * Like {@link #relativizeIfPossible(Path, Path)} with "/" as separator; "" for root itself.
     */
    public static String relativizeIfPossibleWithUnixPathSeparators(Path root, Path path) {
        return relativizeIfPossible(root, path).toString().replace('\\', '/');
    }

    /**
     * "/" followed by the path of file relative to root with "/" separators, e.g. "/src/test/a.cs",
     * so that patterns such as "/test(s?)/" can be found in it.
     */
    public static String mkRelativeStringForPatternMatching(Path root, Path file) {
        // The leading "/" lets patterns such as "/test(s?)/" match a top-level folder too.
        return "/" + relativizeIfPossibleWithUnixPathSeparators(root, file);
    }

    /**
     * Compiles the patterns; one that does not compile is handed to the consumer and left out.
     *
     * @param partialMatch true if a pattern may match any part of the path (as include and exclude
     *                     patterns do), false if it must match the whole of it
     */
    public static Set<Pattern> mkCompiledFilePatterns(Set<String> patterns, boolean partialMatch,
                                                      BiConsumer<PatternSyntaxException, String> syntaxExceptionConsumer) {
        Set<Pattern> result = new LinkedHashSet<>();
        for (String pattern : patterns) {
            try {
                // The non-capturing group anchors an alternation as a whole: "a|b" becomes
                // ^(?:a|b)$, not ^a|b$.
                result.add(Pattern.compile(partialMatch ? pattern : "^(?:" + pattern + ")$"));
            } catch (PatternSyntaxException e) {
                syntaxExceptionConsumer.accept(e, pattern);
            }
        }
        return result;
    }

    /**
     * Matches the path as given by {@link #mkRelativeStringForPatternMatching(Path, Path)}. It is
     * allowed if it matches a source file pattern (or there are none), an include pattern (or there
     * are none) and no exclude pattern.
     */
    public static boolean currentPathIsAllowedByPatterns(Path path, Path root, Set<Pattern> sourceFilePatterns,
                                                         Set<Pattern> excludePatterns, Set<Pattern> includePatterns) {
        String relativePath = mkRelativeStringForPatternMatching(root, path);
        // An empty exclude set excludes nothing.
        return (sourceFilePatterns.isEmpty() || findsAny(sourceFilePatterns, relativePath))
                && (includePatterns.isEmpty() || findsAny(includePatterns, relativePath))
                && !findsAny(excludePatterns, relativePath);
    }

    private static boolean findsAny(Set<Pattern> patterns, String s) {
        return patterns.stream().anyMatch(pattern -> pattern.matcher(s).find());
    }

    /**
     * @return the SHA-256 digest of the bytes as lower-case hex
     */
    public static String calcHash(byte[] bytes) throws NoSuchAlgorithmException {
        // Every Java platform must support SHA-256, so the checked exception does not occur in
        // practice. The result is 64 hex chars.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Deletes a file or a folder with all its content; failures are ignored.
     */
    public static void deleteRecursively(Path path) {
        FileUtils.deleteQuietly(path.toFile());
    }

    /**
     * The file-system path of the jar from a code source location such as "file:/x/app.jar",
     * "jar:file:/x/app.jar!/BOOT-INF/classes!/" or "nested:/x/app.jar/!BOOT-INF/classes/!/".
     */
    public static String getRunningJarPath(String codeSourceLocation) {
        String location = codeSourceLocation;
        // "jar:" is stripped first, so "jar:file:/x/app.jar!/BOOT-INF/classes!/" becomes
        // "/x/app.jar!/..." and is then cut to "/x/app.jar".
        if (location.startsWith("jar:")) {
            location = location.substring("jar:".length());
        }
        if (location.startsWith("nested:")) {
            location = location.substring("nested:".length());
        } else if (location.startsWith("file:")) {
            location = location.substring("file:".length());
        }
        // Cut after the first ".jar" to drop the entries inside the archive.
        int jarEnd = location.indexOf(".jar");
        if (jarEnd >= 0) {
            location = location.substring(0, jarEnd + ".jar".length());
        }
        // Going through a file URI decodes escapes such as %20 and yields the platform's path
        // form.
        return Path.of(URI.create("file:" + location)).toString();
    }
}
