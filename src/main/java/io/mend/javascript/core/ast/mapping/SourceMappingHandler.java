/*
 * Turns Closure AST nodes into line and column positions and source snippets, optionally
 * translated through a source map back to the pre-transpiled file. The factories read the file
 * text into a character array. That array is used to walk across a node's characters when finding
 * its end, and to slice out its snippet. A missing file gives empty content, while a read or
 * map-parse failure gives a null handler. Without a source map, positions pass through unchanged
 * apart from the shift of the zero-based column.
 */
package io.mend.javascript.core.ast.mapping;

import com.google.debugging.sourcemap.SourceMapConsumerFactory;
import com.google.debugging.sourcemap.SourceMapParseException;
import com.google.debugging.sourcemap.SourceMapping;
import com.google.debugging.sourcemap.proto.Mapping;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.parser.mapping.MappingHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class SourceMappingHandler implements MappingHandler<Node> {

  /**
   * Character code of a line feed, compared against the file content to detect line breaks.
   */
  public static final int NEWLINE = 10;

  private final char[] fileContent;

  private SourceMapping sourceMapping;

  public static SourceMappingHandler withSingleFile(final Path filePath) {
    char[] fileContent;
    // A null or nonexistent path gives empty content, so the end-position walk never sees a
    // newline.
    if (filePath == null || !(filePath.toFile().exists())) {
      fileContent = new char[0];
    } else {
      try {
        fileContent = FileUtils.readFileToString(filePath.toFile(), StandardCharsets.UTF_8).toCharArray();
      } catch (IOException e) {
        return null;
      }
    }
    return new SourceMappingHandler(null, fileContent);
  }

  public static SourceMappingHandler withTranspiledFile(final Path transpiledFilePath, final Path mappingFilePath) {
    SourceMapping sourceMapping = null;
    char[] fileContent;
    try {
      // A missing map file leaves sourceMapping null, and translatePosition then returns its input
      // unchanged.
      if (mappingFilePath != null && mappingFilePath.toFile().exists()) {
        sourceMapping =
            SourceMapConsumerFactory.parse(
                FileUtils.readFileToString(mappingFilePath.toFile(), StandardCharsets.UTF_8));
      }
      if (transpiledFilePath == null || !(transpiledFilePath.toFile().exists())) {
        fileContent = new char[0];
      } else {
        fileContent = FileUtils.readFileToString(transpiledFilePath.toFile(), StandardCharsets.UTF_8).toCharArray();
      }
    } catch (SourceMapParseException | IOException e) {
      return null;
    }
    return new SourceMappingHandler(sourceMapping, fileContent);
  }

  private SourceMappingHandler(final SourceMapping sourceMapping, final char[] fileContent) {
    this.sourceMapping = sourceMapping;
    this.fileContent = fileContent;
  }

  @Override
  public ArRange getArRange(final Node node) {
    return ArRange.of(getStartPosition(node), getEndPosition(node));
  }

  @Override
  public ArPosition getEndPosition(final Node node) {
    int line = node.getLineno();
    int column = node.getCharno();
    int startIndex = node.getSourceOffset();
    // For a NAME node the identifier text gives the length. A template literal string uses its raw
    // text, so escapes are counted as they are written.
    int length = node.isName() ? node.getString().length() : node.getLength();
    if (node.getToken() == Token.TEMPLATELIT_STRING) {
      length = node.getRawString().length();
    }

    for (int i = 0; i < length; i++) {
      int currIndex = startIndex + i;
      column++;
      // The bounds check keeps offsets past the content, such as with empty content, from
      // throwing.
      if (currIndex < fileContent.length && fileContent[currIndex] == NEWLINE) {
        line++;
        column = 0;
      }
    }
    try {
      ArPosition position = translatePosition(line, column + 1);
      // The column is shifted up by one for translation, then back down, and clamped to at least
      // 1.
      return ArPosition.of(position.getLine(), Math.max(position.getColumn() - 1, 1));
    } catch (Exception e) {
      log.warn(
          "Failed to get start position of token: {}, in file: {}",
          node.getToken(),
          node.getSourceFileName());
      return ArPosition.head();
    }
  }

  @Override
  public ArPosition getStartPosition(final Node node) {
    int line = node.getLineno();
    int column = node.getCharno();
    try {
      // Charno is zero-based, so adding 1 gives a one-based column; on any failure the head
      // position is returned.
      return translatePosition(line, column + 1);
    } catch (Exception e) {
      log.warn(
          "Failed to get start position of token: {}, in file: {}",
          node.getToken(),
          node.getSourceFileName());
      return ArPosition.head();
    }
  }

  private ArPosition translatePosition(final int line, final int column) {
    int resultLine = line;
    int resultColumn = column;
    if (sourceMapping != null) {
      // When the map has no entry for this position, the original coordinates are kept.
      Mapping.OriginalMapping original = sourceMapping.getMappingForLine(line, column);
      if (original != null) {
        resultLine = original.getLineNumber();
        resultColumn = original.getColumnPosition();
      }
    }
    return ArPosition.of(resultLine, resultColumn);
  }

  @Override
  public String getSourcesSnippet(final Node node) {
    int startIndex = node.getSourceOffset();
    int length = node.isName() ? node.getString().length() : node.getLength();
    if (node.getToken() == Token.TEMPLATELIT_STRING) {
      length = node.getRawString().length();
    }

    // Uses the same offset and length rules as getEndPosition, so the snippet covers the same
    // characters as the range.
    return String.copyValueOf(Arrays.copyOfRange(fileContent, startIndex, startIndex + length));
  }
}
