/*
 * Checks file helpers for five jobs: making paths relative to a root, finding a relative path in
 * the working directory or one of its parents, reading text while guessing its encoding, walking a
 * directory tree in name order, and extracting a jar path from location strings. The tests that
 * touch files use the shared temporary directory tmp.
 */
package io.mend.core.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.mend.core.util.Ptr2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path tmp;

    @Test
    void relativePathsForOutputAndPatternMatching() {
        Path root = Path.of("/proj");
        Path file = Path.of("/proj/src/test/A.cs");
        assertEquals(Path.of("src/test/A.cs"), FileUtil.relativizeIfPossible(root, file));
        // A path outside the root comes back unchanged instead of causing an error.
        assertEquals(Path.of("/other/B.cs"), FileUtil.relativizeIfPossible(root, Path.of("/other/B.cs")));
        // The root relative to itself is the empty string.
        assertEquals("", FileUtil.relativizeIfPossibleWithUnixPathSeparators(root, root));
        // For pattern matching, the relative path gets a leading slash and forward slashes as
        // separators.
        assertEquals("/src/test/A.cs", FileUtil.mkRelativeStringForPatternMatching(root, file));
    }

    @Test
    void resolvesInWorkingDirectoryOrItsAncestors() {
        Path cwd = Path.of("").toAbsolutePath();
        // This only passes when the tests run from a directory that holds pom.xml.
        assertEquals(cwd.resolve("pom.xml"), FileUtil.resolveInSelfOrAncestorOrNull(Path.of("pom.xml")));
        Path viaParent = Path.of(cwd.getFileName().toString(), "pom.xml");
        // The path is the working directory's own name plus pom.xml, so it only resolves from the
        // parent. This shows that ancestors are searched.
        assertEquals(cwd.getParent().resolve(viaParent), FileUtil.resolveInSelfOrAncestorOrNull(viaParent));
        // When neither the directory nor any parent holds the path, the result is null.
        assertNull(FileUtil.resolveInSelfOrAncestorOrNull(Path.of("no-such-dir-4711/x")));
    }

    @Test
    void guessesEncoding() throws IOException {
        Path utf8 = Files.writeString(tmp.resolve("u.txt"), "h\u00e9\nx", StandardCharsets.UTF_8);
        // In ISO-8859-1, é is a single byte that is not valid UTF-8 on its own, so this file has
        // to be read as Latin-1.
        Path latin1 = Files.write(tmp.resolve("l.txt"), "h\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        Path bom = Files.write(tmp.resolve("b.txt"), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a'});

        // The two-argument calls store the chosen charset here.
        Ptr2<Charset> charset = new Ptr2<>(null);
        assertEquals("h\u00e9\nx", FileUtil.mkStringGuessingEncodingOrNull(utf8, charset));
        assertEquals(StandardCharsets.UTF_8, charset.get());
        assertEquals("h\u00e9", FileUtil.mkStringGuessingEncodingOrNull(latin1, charset));
        assertEquals(StandardCharsets.ISO_8859_1, charset.get());
        assertEquals("\ufeffa", FileUtil.mkStringGuessingEncodingOrNull(bom));
        assertEquals(List.of("h\u00e9", "x"), FileUtil.readAllLinesWithGuessingEncoding(utf8));

        assertNull(FileUtil.mkStringGuessingEncodingOrNull(tmp.resolve("missing")));
        // A missing file gives null from the string reader but an empty list from the line reader.
        assertEquals(List.of(), FileUtil.readAllLinesWithGuessingEncoding(tmp.resolve("missing")));
    }

    @Test
    void visitsBeneathDirInAlphabeticalOrder() throws IOException {
        Files.createDirectories(tmp.resolve("b/d"));
        Files.writeString(tmp.resolve("c.txt"), "");
        Files.writeString(tmp.resolve("b/a.txt"), "");
        Files.writeString(tmp.resolve("a.txt"), "");
        List<String> visited = new ArrayList<>();
        FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(tmp,
                p -> visited.add(tmp.relativize(p).toString().replace('\\', '/')));
        // The walk is depth-first. A directory comes before its contents, and siblings come in
        // name order, so b and its children fall between a.txt and c.txt. The empty directory b/d
        // is reported too.
        assertEquals(List.of("a.txt", "b", "b/a.txt", "b/d", "c.txt"), visited);
    }

    @Test
    void findsRunningJarPath() {
        // Going through toAbsolutePath and the URI path keeps the expected value right on every
        // platform. The space is then percent-encoded, so the method has to decode it.
        String jar = Path.of("/opt/my app/scanner.jar").toAbsolutePath().toUri().getPath();
        String expected = Path.of("/opt/my app/scanner.jar").toAbsolutePath().toString();
        String encoded = jar.replace(" ", "%20");
        assertEquals(expected, FileUtil.getRunningJarPath("file:" + encoded));
        assertEquals(expected, FileUtil.getRunningJarPath("jar:file:" + encoded + "!/BOOT-INF/classes!/"));
        // A plain file URL, a jar: URL with entries after !/, and a nested: URL all reduce to the
        // same decoded jar path.
        assertEquals(expected, FileUtil.getRunningJarPath("nested:" + encoded + "/!BOOT-INF/classes/!/"));
    }
}
