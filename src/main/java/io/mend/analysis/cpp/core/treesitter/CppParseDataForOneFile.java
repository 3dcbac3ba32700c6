/*
 * Loads one source file's JSON AST and links it to the file's text so each node can slice its own
 * source. mkOrNull gets the AST path from the caller's mapping and deserializes it with the shared
 * mapper. The constructor reads the file named in the AST, builds a row/column converter, and
 * walks the tree setting parents, text, bytes and charset.
 */
package io.mend.analysis.cpp.core.treesitter;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;
import io.mend.core.util.Ptr2;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppParseDataForOneFile {

  /**
   * The AST creator also uses this mapper to read filenames, so its configuration applies to both.
   */
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static {
    // Allows AST files with arbitrarily deep nesting.
    final StreamReadConstraints streamReadConstraints =
        StreamReadConstraints.builder().maxNestingDepth(Integer.MAX_VALUE).build();
    OBJECT_MAPPER.getFactory().setStreamReadConstraints(streamReadConstraints);
    OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Returns null when no AST is mapped or its JSON cannot be parsed. Throws IOException when the
   * source named in the AST cannot be read.
   */
  public static CppParseDataForOneFile mkOrNull(
      final Path origSourceFile, final Function<Path, Path> origSourceFileToAstFile)
      throws IOException {
    FileTreesitterAstNode root = mkRootNodeOrNull(origSourceFile, origSourceFileToAstFile);
    if (null == root) {
      return null;
    }

    CppParseDataForOneFile result = new CppParseDataForOneFile(root, origSourceFile);
    if (result.root == null) {
      return null;
    }

    return result;
  }

  private static FileTreesitterAstNode mkRootNodeOrNull(
      final Path origSourceFile, final Function<Path, Path> origSourceFileToAstFile)
      throws IOException {
    Path astFile = origSourceFileToAstFile.apply(origSourceFile);
    if (null == astFile) {
      log.warn("Unable to determine AST for source file '" + origSourceFile + "'.");
      return null;
    }

    final ObjectReader JSON_READER = OBJECT_MAPPER.readerFor(FileTreesitterAstNode.class);
    try (BufferedReader rdr = Files.newBufferedReader(astFile, StandardCharsets.UTF_8)) {
      return JSON_READER.readValue(rdr);
    } catch (Throwable ex) {
      log.warn("Unable to parse AST file {} for source file {}", astFile, origSourceFile, ex);
      return null;
    }
  }

  private final FileTreesitterAstNode root;
  private final CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion;

  private CppParseDataForOneFile(final FileTreesitterAstNode root, final Path sourceFile)
      throws IOException {
    this.root = root;
    // The text comes from the path recorded in the AST. The requested path only names the
    // converter and appears in the error message.
    Path parsedFile = Path.of(root.filename);
    // Receives the charset chosen by the encoding guess, so mkTxt decodes byte offsets with that
    // same charset.
    Ptr2<Charset> charsetAccu = new Ptr2<>(null);
    String file_txt = io.mend.core.file.FileUtil.mkStringGuessingEncodingOrNull(parsedFile, charsetAccu);
    if (null == file_txt) {
      throw new IOException("Unable to read " + parsedFile + " (original was " + sourceFile + ")");
    }
    this.characterIndexToRowAndColumnConversion =
        new CharacterIndexToRowAndColumnConversion(sourceFile.toString(), file_txt, false);
    if (null != root) {
      // All nodes share one text, one byte array and one charset. The bytes are the text
      // re-encoded in that charset, and mkTxt indexes them by byte offset.
      setParentPointersRecursively(root, null, file_txt, file_txt.getBytes(charsetAccu.get()), charsetAccu.get());
    }
  }

  private static void setParentPointersRecursively(
      final TreesitterAstNode astNode, final TreesitterAstNode parentOrNull, String file_txt,
      byte[] file_bytes, Charset file_charset) {
    astNode.parentOrNull = parentOrNull;
    astNode.file_txt = file_txt;
    astNode.file_bytes = file_bytes;
    astNode.file_charset = file_charset;
    for (TreesitterAstNode child : astNode.getChildren()) {
      setParentPointersRecursively(child, astNode, file_txt, file_bytes, file_charset);
    }
  }

  public CharacterIndexToRowAndColumnConversion getCharacterIndexToRowAndColumnConversion() {
    return this.characterIndexToRowAndColumnConversion;
  }

  public FileTreesitterAstNode getRoot() {
    return root;
  }
}
