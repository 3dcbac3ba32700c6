/*
 * Loads a Clang JSON AST for one source file (gzip-compressed when the AST file name ends in
 * ".gz") into a ClangFileAstNode tree through a shared Jackson mapper. It then walks the tree once
 * in pre-order to set parent links, fill in missing location file names, attach each node's file
 * text, and turn byte offsets into character offsets. During that walk, file contents and
 * byte-to-character mappers are cached per file name. A separate per-instance cache holds
 * row/column conversions built on demand. mkOrNull is the entry point and returns null when no AST
 * file is found or it cannot be parsed.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import io.mend.core.file.FileUtil;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;
import io.mend.core.util.Pair;
import io.mend.core.util.Ptr2;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppClangParseDataForOneFile {

    /**
     * Shared by every instance. Both nesting-depth limits are raised to Integer.MAX_VALUE so that
     * deeply nested ASTs are not rejected by Jackson's default depth limit.
     */
    public static final ObjectMapper OBJECT_MAPPER;

    static {
        StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
                .maxNestingDepth(Integer.MAX_VALUE)
                .build();
        StreamWriteConstraints streamWriteConstraints = StreamWriteConstraints.builder()
                .maxNestingDepth(Integer.MAX_VALUE)
                .build();
        OBJECT_MAPPER = new ObjectMapper();
        OBJECT_MAPPER.getFactory().setStreamReadConstraints(streamReadConstraints);
        OBJECT_MAPPER.getFactory().setStreamWriteConstraints(streamWriteConstraints);
        // JSON properties with no matching Java field are skipped instead of failing the whole
        // read.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * origSourceFileToAstFile maps the source path to its AST file. A null from that function, or
     * any failure while reading, makes this return null.
     */
    public static CppClangParseDataForOneFile mkOrNull(
            Path origSourceFile,
            Function<Path, Path> origSourceFileToAstFile)
            throws IOException {
        ClangFileAstNode root = mkRootNodeOrNull(origSourceFile, origSourceFileToAstFile);
        if (null == root)
            return null;
        CppClangParseDataForOneFile result = new CppClangParseDataForOneFile(root, origSourceFile);
        return null == result.root ? null : result;
    }

    private static ClangFileAstNode mkRootNodeOrNull(
            Path origSourceFile,
            Function<Path, Path> origSourceFileToAstFile)
            throws IOException {
        // The mapping function may return null, which means no AST exists for this source.
        Path astFile = origSourceFileToAstFile.apply(origSourceFile);
        if (null == astFile) {
            log.warn("Unable to determine AST for source file '" + origSourceFile + "'.");
            return null;
        }
        ObjectReader jsonReader = OBJECT_MAPPER.readerFor(ClangFileAstNode.class);
        try (BufferedInputStream is_ = new BufferedInputStream(new FileInputStream(astFile.toFile()))) {
            final InputStream is;
            // Compression is chosen by the file name suffix only, not by looking at the content.
            if (astFile.getFileName().toString().endsWith(".gz"))
                is = new GZIPInputStream(is_);
            else
                is = is_;
            return jsonReader.readValue(is);
        } catch (Throwable ex) {
            log.warn("Unable to parse AST file {} for source file {}", astFile, origSourceFile, ex);
            return null;
        }
    }

    private final ClangFileAstNode root;

    private CppClangParseDataForOneFile(ClangFileAstNode root, Path sourceFile) throws IOException {
        this.root = root;
        {
            // Reads the root file's text once as a check. The charset is not needed here, so no
            // out parameter is passed.
            String file_txt = mkFileContentOrEmptyForFileName(root.filename, null);
            if (null == file_txt)
                throw new IOException("Unable to read " + root.filename + " (original was " + sourceFile + ")"); // This should never happen.
        }
        if (null != root) {
            // Each file is read and decoded at most once per construction, keyed by the file name
            // string as it appears in the AST.
            HashMap<String, Pair<String, BytePosToCharPosMapper>> fileNameToFileContentCache = new HashMap<>();
            Function<String, Pair<String, BytePosToCharPosMapper>> fileNameToFileContent = (String fileName) -> {
                var result = fileNameToFileContentCache.get(fileName);
                if (null == result) {
                    // Receives the charset guessed while decoding, which the mapper needs to
                    // translate byte offsets of that file.
                    final var charsetAccu = new Ptr2<Charset>(null); // out parameter
                    final var content = mkFileContentOrEmptyForFileName(fileName, charsetAccu);
                    final var mapper = new BytePosToCharPosMapper(content, charsetAccu.get());
                    result = Pair.of(content, mapper);
                    fileNameToFileContentCache.put(fileName, result);
                }
                return result;
            };
            // The one-element array is a mutable cursor shared across the whole recursion,
            // starting at the root's file name.
            setParentPointersAndFixIndices(root, null, new String[]{root.filename}, fileNameToFileContent);
        }
    }

    /**
     * Pre-order walk. A node whose loc has no file inherits the last file name seen anywhere
     * earlier in the walk, not only from its ancestors. For example, if a node's loc names "a.h",
     * a later sibling whose loc.file is null gets "a.h" too. A node with a file records it for the
     * nodes that follow.
     */
    private static void setParentPointersAndFixIndices(ClangAstNode astNode, ClangAstNode parentOrNull,
            String[] fileNameAccu,
            Function<String, Pair<String, BytePosToCharPosMapper>> fileNameToFileContent) {
        astNode.parentOrNull = parentOrNull;
        if (null != astNode.loc) {
            if (null == astNode.loc.file)
                astNode.loc.file = fileNameAccu[0];
            else
                fileNameAccu[0] = astNode.loc.file;
        }
        // Nodes without a loc still get the content and mapper of the current cursor file.
        Pair<String, BytePosToCharPosMapper> contentAndMapper = fileNameToFileContent.apply(fileNameAccu[0]);
        String content = contentAndMapper.first;
        BytePosToCharPosMapper mapper = contentAndMapper.second;
        // txt holds the whole text of the node's file, not just the node's own span.
        astNode.txt = content;
        convertByteIdxToCharIdxInPosition(astNode.loc, mapper);
        if (null != astNode.range) {
            convertByteIdxToCharIdxInPosition(astNode.range.begin, mapper);
            convertByteIdxToCharIdxInPosition(astNode.range.end, mapper);
        }
        // Children are visited after their parent, because the file-name cursor depends on this
        // order.
        for (ClangAstNode child : astNode.getChildren())
            setParentPointersAndFixIndices(child, astNode, fileNameAccu, fileNameToFileContent);
    }

    /**
     * Maps both the start and the end (offset + tokLen) through the mapper, so tokLen becomes a
     * character length. For example, if byte 3 maps to char 2 and byte 7 maps to char 6, offset
     * becomes 2 and tokLen becomes 4. Positions are changed in place, so each one must pass
     * through here only once.
     */
    private static void convertByteIdxToCharIdxInPosition(ClangAstNode.AstNodePos positionOrNull, BytePosToCharPosMapper mapper) {
        if (null == positionOrNull)
            return;
        ClangAstNode.AstNodePos pos = positionOrNull;
        int newOffset = mapper.mapBytePosToCharPos(pos.offset);
        int newTokLen = mapper.mapBytePosToCharPos(pos.offset + pos.tokLen) - newOffset;
        pos.offset = newOffset;
        pos.tokLen = newTokLen;
        // Also converts the chained expansion location. The recursion stops at a null position.
        convertByteIdxToCharIdxInPosition(pos.expansionLoc, mapper);
    }

    /**
     * Turns a null read result into "", so callers always get a string. charsetAccu may be null
     * when the caller does not need the charset.
     */
    private static String mkFileContentOrEmptyForFileName(String fileName, Ptr2<Charset> charsetAccu) {
        final var parsedFile = Path.of(fileName);
        final var result = FileUtil.mkStringGuessingEncodingOrNull(parsedFile, charsetAccu);
        return null == result ? "" : result;
    }

    public ClangFileAstNode getRoot() {
        return root;
    }

    /**
     * Per-instance cache keyed by file name, held in a plain HashMap.
     */
    private final Map<String, CharacterIndexToRowAndColumnConversion> fileNameToConversionCache = new HashMap<>();

    /**
     * Uses the node's file name, or the root's file name as the default. The conversion is built
     * from the file text on first request and reused after that.
     */
    public CharacterIndexToRowAndColumnConversion mkCharacterIndexToRowAndColumnConversion(ClangAstNode node) {
        final var fileName = CppClangAstUtil.mkFileNameOrDefault(node, root.filename);
        var result = fileNameToConversionCache.get(fileName);
        if (null == result) {
            result = new CharacterIndexToRowAndColumnConversion(fileName, mkFileContentOrEmptyForFileName(fileName, null),
                false);
            fileNameToConversionCache.put(fileName, result);
        }
        return result;
    }

}
