/*
 * Rewrites C++ symbol files and call-graph DOT files into a normalized form. demangleSymbols feeds
 * a file to a demumble binary and overwrites the file with its output. The binary comes from an
 * environment variable, or else from a default location under the reachability temp directory,
 * where it is downloaded if missing. normalizeDotFileContent rewrites each DOT line: labels are
 * simplified, file lists become prefixed relative paths, and an internal flag is added.
 * getRequestId builds an identifier from directory names.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.CommandUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppSymbolUtils {
    private static final Logger logger = LoggerFactory.getLogger(CppSymbolUtils.class);
    /**
     * Both patterns are greedy, and this one also matches lines that carry a files attribute, so
     * normalizeLine must try LABEL_FILES_PATTERN first.
     */
    private static final Pattern LABEL_PATTERN = Pattern.compile("\\[ label=\"(.*)\" ];");
    private static final Pattern LABEL_FILES_PATTERN = Pattern.compile("\\[ label=\"(.*)\" files=\"(.*)\" ];");
    private static final String CPP_DOWNLOAD_URL_PREFIX = "https://downloads.tooling.example/cpp/";
    private static final String UNDERSCORE = "_";
    private static final String MEND_DEMUMBLE_BINARY = "MEND_DEMUMBLE_BINARY";
    private static final String DEMUMBLE = "demumble";
    private static final String BIN = "bin";
    private static final String SLASH = "/";
    private static final String BACK_SLASH = "\\";
    private static final String LINE_BREAK = "\n";
    private static final String SEMI_COLON = ";";
    private static final String INTERNAL = "\" internal=\"";

    /**
     * The file is the process's standard input; if the exit code is nonzero, a RuntimeException is
     * thrown and the file is left as it was.
     */
    public static void demangleSymbols(final Path input) throws IOException, InterruptedException {
        final String demumblePath = getDemumblePath();
        final ProcessBuilder processBuilder = new ProcessBuilder(demumblePath);
        processBuilder.redirectInput(input.toFile());
        final Process process = processBuilder.start();
        final List<String> lines = CommandUtils.readOutput(process);
        final int exitCode = process.waitFor();
        if (exitCode != 0) {
            logger.warn("Failed to demangle symbols for {}, exit code {}", input, exitCode);
            throw new RuntimeException("Failed to demangle symbol table");
        }
        // Output lines are joined with newline only, so the rewritten file has no trailing
        // newline.
        final String joined = String.join(LINE_BREAK, lines);
        Files.writeString(input, joined, StandardCharsets.UTF_8);
        logger.debug("Demangled {} lines in {}", lines.size(), input);
    }

    private static String getDemumblePath() {
        final Path demumbleBinary = getDemumbleBinary();

        logger.info("demumble binary path: {}", demumbleBinary);
        ArchiveUtils.setPermissions(demumbleBinary);
        // getDemumbleBinary returns the default path even when its download failed, so a missing
        // binary surfaces here or when the process starts.
        if (!ValidationUtils.isValidPath(demumbleBinary)) {
            throw new RuntimeException("Invalid demumble binary: " + demumbleBinary);
        }

        return demumbleBinary.toAbsolutePath().toString();
    }

    /**
     * For srcRoot /work/proj and graphType cg the result is work_proj_cg; if the parent fails
     * validation, only proj_cg is returned.
     */
    public static String getRequestId(final Path srcRoot, final String graphType) {
        final Path absolutePath = srcRoot.toAbsolutePath();
        final String rootName = absolutePath.toFile().getName();
        final Path parent = absolutePath.getParent();
        if (ValidationUtils.isValidPath(parent)) {
            final String parentName = parent.toFile().getName();
            return String.join(UNDERSCORE, parentName, rootName, graphType);
        }
        return String.join(UNDERSCORE, rootName, graphType);
    }

    /**
     * The whole file is rebuilt in memory, with a newline after every line, and then overwritten
     * in place.
     */
    public static void normalizeDotFileContent(final Path dotFilePath, final Map<String, Path> basePaths, final Path rootDir) throws IOException {
        logger.debug("Normalizing C++ dot file content");
        final StringBuilder stringBuilder = new StringBuilder();
        final List<String> lines = Files.readAllLines(dotFilePath, StandardCharsets.UTF_8);
        for (final String line: lines) {
            final String normalized = normalizeLine(line, basePaths, rootDir);
            stringBuilder.append(normalized);
            stringBuilder.append(LINE_BREAK);
        }
        Files.writeString(dotFilePath, stringBuilder);
    }

    /**
     * For basePaths {app=/src} and rootDir /src, the line n1 [ label="ns::f(int)"
     * files="/src/a.cpp" ]; becomes n1 [ label="ns::f" files="app/a.cpp" internal="true" ];.
     */
    private static String normalizeLine(final String line, final Map<String, Path> basePaths, final Path rootDir) {
        final Matcher labelFilesMatcher = LABEL_FILES_PATTERN.matcher(line);
        if (labelFilesMatcher.find()) {
            final String originalLabel = labelFilesMatcher.group(1);
            final String normalizedLabel = normalizeLabel(originalLabel);
            String normalizedLine = line.replace(originalLabel, normalizedLabel);
            final String originalFiles = labelFilesMatcher.group(2);
            final String normalizedFiles = normalizeFiles(originalFiles, basePaths);
            // INTERNAL starts with a closing quote, so the inserted text ends the files value, and
            // the line's original closing quote then ends the internal value.
            final String internal = INTERNAL + isInternalFile(originalFiles, rootDir);
            normalizedLine = normalizedLine.replace(originalFiles, normalizedFiles + internal);
            return normalizedLine;
        }
        // Nodes without a files attribute are always marked as not internal.
        final Matcher labelMatcher = LABEL_PATTERN.matcher(line);
        if (labelMatcher.find()) {
            final String originalLabel = labelMatcher.group(1);
            final String normalizedLabel = normalizeLabel(originalLabel);
            final String internal = INTERNAL + false;
            return line.replace(originalLabel, normalizedLabel + internal);
        }
        return line;
    }

    /**
     * Worked example: void ns::Foo<int>::~Foo(int) const loses (int) const, has <int>:: turned
     * into ::, loses the ~, and is cut after the last space, giving ns::Foo::Foo. Template
     * patterns are greedy, spanning from the first < to the last >.
     */
    public static String normalizeLabel(final String symbol) {
        // drop anonymous-namespace markers first, so their parentheses are not taken for parameters
        String normalized = symbol.replace("(anonymous namespace)::", "");
        // get rid of parameters and everything coming after
        normalized = normalized.replaceAll("\\(.*\\).*", "");
        // get rid of template arguments followed by a scope separator
        normalized = normalized.replaceAll("<.*>::?", "::");
        // get rid of template arguments at the end
        normalized = normalized.replaceAll("<.*>$", "");
        // get rid of ~ for destructors
        normalized = normalized.replaceAll("~", "");
        // get rid of a leading _
        normalized = normalized.replaceAll("^_", "");
        // get rid of prefix up to the last space to preserve the method name and everything that comes after
        normalized = normalized.replaceAll("^.*\\s", "");
        // Removes backslash-quote pairs, i.e. quotes escaped inside the DOT label.
        normalized = normalized.replaceAll("\\\\\"", "");
        normalized = normalized.replace("::(anonymous namespace)::", "::");
        normalized = normalized.trim();
        // If stripping leaves nothing, as for a label like (x), the original symbol is returned
        // unchanged.
        return normalized.isBlank()
                ? symbol
                : normalized;
    }

    /**
     * Relative paths resolve against the working directory. Each file takes the first base path,
     * in map iteration order, that contains it. For {app=/src}, the input /src/a.cpp;/usr/b.h
     * gives app/a.cpp, and files matching no base path are dropped.
     */
    public static String normalizeFiles(final String files, final Map<String, Path> basePaths) {
        final List<String> normalizedFiles = new LinkedList<>();
        final String[] filePaths = files.split(SEMI_COLON);
        for (final String filePath: filePaths) {
            final Path absoluteFilePath = Paths.get(filePath).toAbsolutePath();
            for (final Map.Entry<String, Path> entry: basePaths.entrySet()) {
                final Path basePath = entry.getValue();
                if (!absoluteFilePath.startsWith(basePath)) {
                    continue;
                }
                final Path relativePath = basePath.relativize(absoluteFilePath);
                // Backslashes become forward slashes so Windows separators yield the same output
                // as other systems.
                final String normalized = relativePath.toString().replace(BACK_SLASH, SLASH);
                final String prefix = entry.getKey();
                normalizedFiles.add(prefix + SLASH + normalized);
                break;
            }
        }
        return String.join(SEMI_COLON, normalizedFiles);
    }

    private static Path getDemumbleBinary() {
        final String envDemumbleBinary = System.getenv(MEND_DEMUMBLE_BINARY);
        // An environment variable naming a valid file overrides the default location and skips any
        // download.
        if (ValidationUtils.isValidFile(envDemumbleBinary)) {
            return Paths.get(envDemumbleBinary);
        }

        final Path defaultDemumblePath = defaultDemumblePath();
        if (!ValidationUtils.isValidPath(defaultDemumblePath)) {
            final String url = CPP_DOWNLOAD_URL_PREFIX + SystemUtils.mkLastDirAndExeOrNull(DEMUMBLE);
            logger.debug("Downloading demumble binary from: {}", url);
            try {
                final URL source = new URL(url);
                FileUtils.copyURLToFile(source, defaultDemumblePath.toFile());
            } catch (final IOException e) {
                logger.debug("Failed to download demumble binary: {}", e.getMessage());
            }
        }
        return defaultDemumblePath;
    }

    private static Path defaultDemumblePath() {
        // The binary lives at bin/demumble under the reachability temp directory.
        final Path cppBinary = Paths.get(BIN, DEMUMBLE);
        return TempDirUtils.reachabilityDir().resolve(cppBinary);
    }

    /**
     * Returns true as soon as any listed path lies under rootDir, and false for a null list.
     * Path.startsWith compares whole name elements, so /srcx/a.cpp is not under /src.
     */
    private static boolean isInternalFile(final String files, final Path rootDir) {
        final Path baseDir = rootDir.toAbsolutePath();
        if (files != null) {
            final String[] split = files.split(SEMI_COLON);
            for (final String filePath : split) {
                final Path absolutePath = Paths.get(filePath).toAbsolutePath();
                if (absolutePath.startsWith(baseDir)) {
                    return true;
                }
            }
        }

        return false;
    }
}
