/*
 * Recovers the source text a node covers, by resolving the node's file against a sources root and
 * cutting the lines between its start and end positions, and can hash that text. Each step returns
 * null when the file, a position or the hash algorithm is unavailable, and that null passes up to
 * the caller.
 */
package io.mend.analysis.ar;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.mapping.ArPosition;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.StringJoiner;

public class SnippetUtils {

    private SnippetUtils() {
    }

    public static String getHashedSnippet(ArNode arNode, Path sourcesRoot) {
        String snippet = getSnippetForNodeOrNull(arNode, sourcesRoot);
        if (snippet == null) {
            return null; // failed to read file or its location
        }
        try {
            return FileUtil.calcHash(snippet.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getSnippetForNodeOrNull(ArNode arNode, Path sourcesRoot) {
        String filePath = getAbsoluteFilePathOrNull(arNode, sourcesRoot);
        return getSnippetFromPathOrNull(filePath, arNode.getStartPosition(), arNode.getEndPosition());
    }

    public static String getAbsoluteFilePathOrNull(ArNode node, Path sourcesRoot) {
        String filePathOrNull = node.getFilepathOrNull();
        if (filePathOrNull != null) {
            Path filePath = Path.of(filePathOrNull);
            return mkAbsolutePath(filePath, sourcesRoot);
        }
        return null;
    }

    private static String mkAbsolutePath(Path path, Path sourcesRoot) {
        // normalize drops "." and ".." segments; by resolve's rules, an absolute node path
        // replaces the root entirely.
        return sourcesRoot.resolve(path).normalize().toString();
    }

    private static String getSnippetFromPathOrNull(String filePath, ArPosition start, ArPosition end) {
        if (filePath == null || start == null || end == null) {
            return null;
        }
        Path path = Paths.get(filePath);
        if (!path.toFile().exists()) {
            return null;
        }
        List<String> fileLines = FileUtil.readAllLinesWithGuessingEncoding(path);
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (int currentLine = start.getLine() - 1; currentLine <= end.getLine() - 1; currentLine ++) {
            // If the node runs past the file's last line, the loop stops and returns the lines
            // collected so far.
            if (currentLine >= fileLines.size()) {
                break;
            }
            String currentLineText = fileLines.get(currentLine);
            int startLineIndex = currentLine == start.getLine() - 1 ? start.getColumn() - 1 : 0;
            int endLineIndex = currentLine == end.getLine() - 1 ? end.getColumn() : currentLineText.length();
            // Clamp the indexes to the line bounds so positions past the line end don't break substring.
            startLineIndex = Math.max(0, Math.min(startLineIndex, currentLineText.length()));
            endLineIndex = Math.max(0, Math.min(endLineIndex, currentLineText.length()));
            // Lines are joined with the platform line separator, not the file's own, so a
            // multi-line snippet's text and hash follow the running platform.
            sj.add(currentLineText.substring(startLineIndex, endLineIndex));
        }
        return sj.toString();
    }
}
