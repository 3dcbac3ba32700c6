/*
 * Loads the Clang JSON AST produced for one source file and prepares it for analysis. mkOrNull
 * asks the supplied function for the AST file and reads it with the shared Jackson mapper,
 * gunzipping it when the name ends in .gz. The private constructor then walks the whole tree once:
 * it links each node to its parent, gives every located node a file name, attaches that file's
 * text and turns Clang's byte offsets into character offsets. It reads each file and builds its
 * mapper only once per parse, and notes whether a MinGW header appeared. Callers then get the
 * root, that flag and per-file row/column converters.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class CppParseDataForOneFile {

	/**
	 * Shared by every parse; the static block below configures it once when the class loads.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	static {
		// Lifting Jackson's nesting depth limit lets deeply nested ASTs, such as long expression
		// chains, be read instead of rejected.
		final StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder().maxNestingDepth(Integer.MAX_VALUE).build();
		final StreamWriteConstraints streamWriteConstraints = StreamWriteConstraints.builder().maxNestingDepth(Integer.MAX_VALUE).build();
		OBJECT_MAPPER.getFactory().setStreamReadConstraints(streamReadConstraints);
		OBJECT_MAPPER.getFactory().setStreamWriteConstraints(streamWriteConstraints);
		// Clang's JSON holds many fields the node classes do not model, so unknown properties are
		// skipped rather than failing the read.
		OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * Returns null when no AST file is mapped or it fails to parse; an IOException from the
	 * constructor still reaches the caller.
	 */
	public static @Nullable CppParseDataForOneFile mkOrNull(final @NotNull Path origSourceFile, final @NotNull Function<@NotNull Path, @Nullable Path> origSourceFileToAstFile) throws IOException {
		CppFileAstNode root = mkRootNodeOrNull(origSourceFile, origSourceFileToAstFile);
		if (null == root) {
			return null;
		}

		final CppParseDataForOneFile result = new CppParseDataForOneFile(root, origSourceFile);

		return (null == result.root) ? null : result; 
	}

	/** Reads the (optionally gzipped) Clang JSON AST for the given source file; returns null if there is none or it can't be parsed. */
	private static @Nullable CppFileAstNode mkRootNodeOrNull(final @NotNull Path origSourceFile, final @NotNull Function<@NotNull Path, @Nullable Path> origSourceFileToAstFile) throws IOException {
		// The mapping function decides where the AST lives; a null answer means no AST was
		// produced for this source.
		final Path astFile = origSourceFileToAstFile.apply(origSourceFile);
		if (null == astFile) {
			log.debug("Unable to determine AST for source file '" + origSourceFile + "'.");
			return null;
		}
		final ObjectReader jsonReader = OBJECT_MAPPER.readerFor(CppFileAstNode.class);
		
		try {
			try (final BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(astFile.toFile()))) {
				final InputStream inputStream;
				// Compression is chosen only by the .gz suffix, so a gzipped file with another
				// name would be read as plain JSON.
				if (astFile.getFileName().toString().endsWith(".gz")) {
					inputStream = new GZIPInputStream(bufferedInput);
				} else {
					inputStream = bufferedInput;
				}
			
				return jsonReader.readValue(inputStream);
			}
		} catch (final Throwable ex) {
			// Any failure, whether gzip, JSON syntax or a runtime error while binding, is logged
			// with its stack trace and reported as null.
			log.warn("Unable to parse AST file {} for source file {}", astFile, origSourceFile, ex);
			return null;
		}
	}
	
	private final @NotNull CppFileAstNode root;
	/**
	 * True once any node's location file matched the MinGW include pattern during the
	 * constructor's walk.
	 */
	private final boolean foundWindowsHeadersInclude;
	
	private CppParseDataForOneFile(final @NotNull CppFileAstNode root, final @NotNull Path sourceFile) throws IOException {
		this.root = root;
		
		final String fileTxt = mkFileContentOrEmptyForFileName(root.filename, null);
		if (null == fileTxt) {
			throw new IOException("Unable to read " + root.filename + " (original was " + sourceFile + ")");
		}

		// Local to this constructor, so files are read once per parse; an unreadable file gets
		// empty text and a mapper over that empty text.
		final HashMap<@NotNull String, @NotNull Pair<@NotNull String, @NotNull BytePosToCharPosMapper>> fileNameToFileContentCache  = new HashMap<>();
		final Function<@NotNull String, @NotNull Pair<@NotNull String, @NotNull BytePosToCharPosMapper>>  fileNameToFileContent = fileName -> {
			Pair<String, BytePosToCharPosMapper> result = fileNameToFileContentCache.get(fileName);
			if (null == result) {
				final Ptr2<Charset> charsetAccu = new Ptr2<>(null);
				final String content = mkFileContentOrEmptyForFileName(fileName, charsetAccu);
				// The mapper is built from the charset that reading the file stored in
				// charsetAccu, so byte offsets are mapped under the same encoding.
				final BytePosToCharPosMapper mapper = new BytePosToCharPosMapper(content, charsetAccu.get());
				result = Pair.of(content, mapper);
				fileNameToFileContentCache.put(fileName, result);
			}
			return result;
		};

		// Set parent pointers and fix positions for the whole tree.
		final boolean[] foundWindowsHeadersIncludeAccu = new boolean[1];
		// The one-element arrays act as mutable state shared across the recursion; the file name
		// starts as the root's so nodes before any location use the main file.
		setParentPointersAndFixIndices(root, null, new String[] { root.filename }, fileNameToFileContent, foundWindowsHeadersIncludeAccu);
		this.foundWindowsHeadersInclude = foundWindowsHeadersIncludeAccu[0];
	}
	
	// Sets parent pointers, fills in each node's file name (inherited from the previously visited node when missing)
	// and converts byte offsets in the node's positions to character offsets.
	private static void setParentPointersAndFixIndices(@NotNull CppAstNode astNode, @Nullable CppAstNode parentOrNull, final @NotNull String[] fileNameAccu, final @NotNull Function<@NotNull String, @NotNull Pair<@NotNull String, @NotNull BytePosToCharPosMapper>>  fileNameToFileContent, final boolean[] includesWindowsHeadersAccu) {
		// Set before the children are visited, so every node except the root ends up with a
		// parent.
		astNode.parentOrNull = parentOrNull;

		if (null != astNode.loc) {			
			// Prefer the expansion location, then the spelling location, then the plain file name; otherwise keep the last seen file name.
			String fileNameToUse = (null != astNode.loc) && (null != astNode.loc.expansionLoc) ? astNode.loc.expansionLoc.file : null;
			if (null == fileNameToUse) {
				fileNameToUse = (null != astNode.loc) && (null != astNode.loc.spellingLoc) ? astNode.loc.spellingLoc.file : null;
			}
			if (null == fileNameToUse) {
				fileNameToUse = (null != astNode.loc) ? astNode.loc.file : null;
			}
			if (null == fileNameToUse) {
				fileNameToUse = fileNameAccu[0];
			} else {
				// Because the accumulator is shared across the whole pre-order walk, a later node
				// without a file inherits the last one seen, which may come from a preceding
				// sibling's subtree rather than from the parent.
				fileNameAccu[0] = fileNameToUse;
				// Remember whether a MinGW Windows header was seen.
				if (looksLikeAWindowsInclude(fileNameToUse)) {
					includesWindowsHeadersAccu[0] = true;
				}
			}
			// Writing the resolved name back means the location always names a file, even when
			// Clang left it out.
			astNode.loc.file = fileNameToUse;
		}

		// Convert the byte offsets from the Clang JSON to character offsets in the file text.
		final Pair<String, BytePosToCharPosMapper> contentAndMapper = fileNameToFileContent.apply(fileNameAccu[0]);
		final String content = contentAndMapper.first;
		final BytePosToCharPosMapper mapper = contentAndMapper.second;
		
		astNode.fileText = content;
		convertByteIdxToCharIdxInPosition(astNode.loc, mapper);
		if (null != astNode.range) {
			convertByteIdxToCharIdxInPosition(astNode.range.begin, mapper);
			convertByteIdxToCharIdxInPosition(astNode.range.end, mapper);
		}
		
		// Pre-order: a node is handled before its children, which is what makes the inherited file
		// name follow document order.
		for (final CppAstNode child : astNode.getChildren()) {
			setParentPointersAndFixIndices(child, astNode, fileNameAccu, fileNameToFileContent, includesWindowsHeadersAccu);
		}
	}

	private static boolean looksLikeAWindowsInclude(@NotNull String fileName) {
		// Lower-casing and turning backslashes into slashes makes the check ignore case and
		// separator style; for example "C:\Tools\X86_64-MINGW\Include\windows.h" becomes
		// ".../x86_64-mingw/include/windows.h" and matches.
		final String normalized = fileName.toLowerCase().replace('\\', '/');
		return normalized.contains("-mingw/include/") || normalized.contains("-mingw-c++/include/");
	}

	private static void convertByteIdxToCharIdxInPosition(final CppAstNode.@Nullable AstNodePos positionOrNull, final @NotNull BytePosToCharPosMapper mapper) {
		if (null == positionOrNull) {
			return;
		}
		final CppAstNode.AstNodePos pos = positionOrNull; // Avoid spurious warnings about actual null.
		final int newOffset = mapper.mapBytePosToCharPos(pos.offset);
		// The length is remapped through the token's end, because multibyte characters make byte
		// and character lengths differ; if the mapper sends byte 10 to char 9 and byte 13 to char
		// 12, offset becomes 9 and tokLen 3.
		final int newTokLen =  mapper.mapBytePosToCharPos(pos.offset + pos.tokLen) - newOffset;
		pos.offset = newOffset;
		pos.tokLen = newTokLen;
		// The nested expansion location is converted the same way, recursively until it is null.
		convertByteIdxToCharIdxInPosition(pos.expansionLoc, mapper);
	}

	/**
	 * charsetAccu may be null, as in the converter cache and the constructor's first read, when
	 * the charset is not needed.
	 */
	private static @NotNull String mkFileContentOrEmptyForFileName(@NotNull String fileName, final Ptr2<Charset> charsetAccu) {
		final Path parsedFile = Path.of(fileName);
		final String result = FileUtil.mkStringGuessingEncodingOrNull(parsedFile, charsetAccu);
		return null == result ? "" : result;
	}
	
	public @NotNull CppFileAstNode getRoot() {
		return root;
	}

	public boolean foundWindowsHeadersInclude() {
		return foundWindowsHeadersInclude;
	}
	
	/**
	 * Filled lazily by mkCharacterIndexToRowAndColumnConversion, one converter per file name for
	 * the lifetime of this object.
	 */
	private final @NotNull Map<@NotNull String, CharacterIndexToRowAndColumnConversion> fileNameToConversionCache = new HashMap<>();
	
	public @Nullable CharacterIndexToRowAndColumnConversion mkCharacterIndexToRowAndColumnConversion(final @NotNull CppAstNode node) {
		// Uses the node's file name, falling back to the root's file when CppAstUtil yields the
		// default.
		final String fileName = CppAstUtil.mkFileNameOrDefault(node, root.filename);
		CharacterIndexToRowAndColumnConversion result = fileNameToConversionCache.get(fileName);
		if (null == result) {
			// The file is read again here rather than taken from the parse-time cache, which only
			// lived during the constructor; an unreadable file gives a converter over empty text.
			result  = new CharacterIndexToRowAndColumnConversion(fileName, mkFileContentOrEmptyForFileName(fileName, null), false);
			fileNameToConversionCache.put(fileName, result);
		}
		return result;		
	}
	
	
}
