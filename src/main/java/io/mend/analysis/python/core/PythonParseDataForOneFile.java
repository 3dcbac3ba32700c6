/*
 * Loads a Python file's AST from a JSON file found through a caller-supplied mapping, then reads
 * the text of the file named in the AST's parsed_file field. mkOrNull resolves and deserializes
 * the AST. The private constructor reads that text, builds a character-index-to-row/column
 * converter and walks the tree. The walk gives every node its parent, null at the root, and a
 * reference to the same text string.
 */
package io.mend.analysis.python.core;

import com.google.gson.Gson;

import io.mend.core.file.FileUtil;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PythonParseDataForOneFile {
    /**
     * Returns null instead of throwing when no AST file is found or Gson yields no object; throws
     * IOException when the AST file or the parsed text cannot be read.
     */
    public static PythonParseDataForOneFile mkOrNull(final Path origSourceFile, final Function<Path, Path> origSourceFileToAstFile) throws IOException {
        final PythonFileAstNode root = mkFileAstNodeOrNull(origSourceFile, origSourceFileToAstFile);
        if (null == root) {
            return null;
        }
        final PythonParseDataForOneFile result = new PythonParseDataForOneFile(root, origSourceFile);
        if (result.root == null) {
            return null;
        }
        return result;
    }

    @Getter
    private final PythonFileAstNode root;

    @Getter
    private final CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion;

    private static PythonFileAstNode mkFileAstNodeOrNull(Path origSourceFile, Function<Path, Path> origSourceFileToAstFile) throws IOException {
        // The mapping may return null for a source it has no AST for; that case is logged as a
        // warning and not treated as an error.
        final Path astFile = origSourceFileToAstFile.apply(origSourceFile);
        if (null == astFile) {
            log.warn("Unable to determine AST for source file '" + origSourceFile + "'; does that file contain 2.7 code?.");
            return null;
        }

        final PythonFileAstNode astNode;
        // The JSON is always read as UTF-8, whatever the source encoding, and try-with-resources
        // closes the reader even if Gson throws.
        try (final BufferedReader rdr = Files.newBufferedReader(astFile, StandardCharsets.UTF_8)) {
            final Gson gson = new Gson();
            astNode = gson.fromJson(rdr, PythonFileAstNode.class);
        }

        return astNode;
    }

    private PythonParseDataForOneFile(PythonFileAstNode root, Path sourceFile) throws IOException {
        this.root = root;
        // The text comes from the file named inside the AST, not from sourceFile. sourceFile's
        // string form is only passed to the converter as its first argument.
        final Path parsedFile = Path.of(root.parsed_file);
        final String txt = FileUtil.mkStringGuessingEncodingOrNull(parsedFile);
        if (null == txt) {
            throw new IOException("Unable to read " + parsedFile + " (original was " + sourceFile + ")");
        }

        this.characterIndexToRowAndColumnConversion = new CharacterIndexToRowAndColumnConversion(sourceFile.toString(), txt, true);

        if (null != root) {
            setParentPointersRecursively(root, null, txt);
        }
    }

    /**
     * Depth-first recursion, so stack depth grows with tree depth; the root receives null as
     * parent and every node shares one text reference.
     */
    private static void setParentPointersRecursively(final PythonAstNode astNode, final PythonAstNode parentOrNull, final String txt) {
        astNode.parentOrNull = parentOrNull;
        astNode.txt = txt;
        for (final PythonAstNode child : astNode.getChildren()) {
            setParentPointersRecursively(child, astNode, txt);
        }
    }
}
