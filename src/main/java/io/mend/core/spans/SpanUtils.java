/*
 * Embeds and recovers mappings from positions in a preprocessed file back to the original files
 * that text came from. writeSpans appends the spans as a pretty-printed JSON block between two
 * marker lines, optionally putting a prefix (for example a comment sign) before each line.
 * mkSpansFromSpansBlockOrNull finds the last such block, strips that prefix and parses it back,
 * and cutOffSpans removes the block again. mkSpansFromCSharpLineDirectivesOrNull instead derives
 * spans from C# #line directives, reading each referenced original file once per call to turn row
 * and column pairs into character indexes. mkSpanOrNull looks up the span covering a preprocessed
 * position.
 */
package io.mend.core.spans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.mend.core.file.FileUtil;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SpanUtils {

	private static final String BEGIN_SPANS_MARKER = "---BEGIN MEND SPANS FOR PREPROCESSED FILE---"; //$NON-NLS-1$

	private static final String END_SPANS_MARKER = "---END MEND SPANS FOR PREPROCESSED FILE---"; //$NON-NLS-1$

	/**
	 * @param beforeAll
	 *            a string to write down before writing down all of that is
	 *            needed to encode the spans
	 * @param beforeEachLine
	 *            a string to write down before each line of the spans data item
	 * @param afterAll
	 *            a string to write down after all of that is needed to encode
	 *            the spans
	 */
	public static void writeSpans(final Writer writer, List<PositionMappingSpan> spans, String beforeAll, String beforeEachLine, String afterAll) throws IOException {
		final Gson gson = new GsonBuilder().setPrettyPrinting().create();
		writer.write(beforeAll);
		var txt = "\n" + BEGIN_SPANS_MARKER + "\n" + // $NON-NLS-1$
				gson.toJson(spans) + "\n" + // $NON-NLS-1$
				END_SPANS_MARKER; // $NON-NLS-1$
		// Every newline, including the one before the begin marker, gets beforeEachLine after it.
		// With "// " the block reads "\n// ---BEGIN...", each JSON line starts with "// " and so
		// does the end marker line, and mkSpansFromSpansBlockOrNull relies on this uniform prefix.
		writer.write(txt.replace("\n", "\n" + beforeEachLine));  //$NON-NLS-1$//$NON-NLS-2$
		writer.write("\n");  //$NON-NLS-1$
		writer.write(afterAll);
	}

	public static List<PositionMappingSpan> mkSpansFromSpansBlockOrNull(String txt, Path preprocessedFileForLogOutput) {
		// The last begin marker is used, so a block appended later wins over earlier ones.
		int begin = txt.lastIndexOf(BEGIN_SPANS_MARKER);
		if (-1 == begin) {
			return null;
		}
		// The text between the line start and the marker is the prefix that writeSpans put before
		// every line; for "// ---BEGIN" it is "// ".
		String linePrefixToSkip = mkLinePrefixToSkip(txt, begin);
		int beginOfSpan = begin + BEGIN_SPANS_MARKER.length();
		// Searching only after the begin marker keeps an end marker from an earlier block from
		// being paired with it.
		int endOfSpan = txt.indexOf(END_SPANS_MARKER, beginOfSpan);
		if (-1 == endOfSpan) {
			log.warn("Did not find end-spans marker in {}", preprocessedFileForLogOutput);
			return null;
		}
		String spanText = txt.substring(beginOfSpan, endOfSpan);
		if (!linePrefixToSkip.isEmpty()) {
			// Skip the line comment prefix
			spanText = spanText.replace("\n" + linePrefixToSkip, "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<PositionMappingSpan> result;
		try {
			// A parse failure of any kind is logged with the raw text and yields null, the same
			// result as a missing block.
			result = new Gson().fromJson(spanText, new TypeToken<List<PositionMappingSpan>>() {
			});
		} catch (Exception e) {
			log.warn("Unable to parse as List<Span>: {}", spanText);
			return null;
		}
		return result;
	}

	/**
	 * Returns the text from the beginning of the line containing index
	 * <code>idx</code> in <code>txt</code> up to <code>idx</code> (exclusive).
	 */
	private static String mkLinePrefixToSkip(String txt, int idx) {
		int i = idx;
		while (true) {
			if (i < 0) {
				break;
			}
			// Walking backwards stops at the nearest linefeed or just before index 0, so for a
			// marker on the first line the whole text before it is the prefix.
			if ('\n' == txt.charAt(i)) {
				break;
			}
			i--;
		}
		return txt.substring(i + 1, idx);
	}

	public static PositionMappingSpan mkSpanOrNull(long newPos, List<PositionMappingSpan> spans) {
		for (final PositionMappingSpan span : spans) {
			// The range is half-open, and the first span in list order that contains the position
			// is returned, so list order decides between overlapping spans.
			if (newPos >= span.getNewPosition() && newPos < span.getNewPosition() + span.getLength()) {
				return span;
			}
		}
		return null;
	}

	/**
	 * Cuts off the last span block in <code>content</code>, starting at the
	 * beginning of the line of its begin marker, together with everything after it.
	 */
	public static String cutOffSpans(String content) {
		int idx = content.lastIndexOf(BEGIN_SPANS_MARKER);
		if (-1 == idx) {
			return content;
		}
		while (idx >= 0) {
			if ('\n' == content.charAt(idx)) {
				break;
			}
			idx--;
		}
		// Without a linefeed before the marker, the block starts on the first line and the content
		// is returned unchanged.
		if (idx < 0) {
			return content;
		}
		// The kept text ends with the linefeed before the marker line, so that line's prefix is
		// removed along with the block.
		return content.substring(0, idx + 1);
	}

	/**
	 * Counts the spans derived from the line directives of every regular file below a fixed
	 * directory and prints the totals.
	 */
	public static void main(String[] args) throws Exception {
		int i = 0;
		int spanCount = 0;
		try (Stream<Path> stream = FileUtil.walk(Path.of("/home/someuser/csForRazors"))) {
			List<Path> paths = stream
				.filter(Files::isRegularFile)
				.toList();
			for (Path path : paths) {
				i++;
				var spans = mkSpansFromCSharpLineDirectivesOrNull(FileUtil.mkStringGuessingEncodingOrNull(
					path), path);
				if (null != spans) {
					spanCount += spans.size();
				}
				
			}
		}
		System.out.println("Finished processing " + i + " files with altogether " + spanCount + " spans.");
	}

	/**
	 * Matches a whole line, including its trailing linefeed thanks to DOTALL; the text after
	 * optional whitespace and "#line " is captured and later stripped.
	 */
	private static final Pattern LINE_DIRECTIVE = Pattern.compile("\\s*#line (.+)$", Pattern.DOTALL); //$NON-NLS-1$

	/**
	 * Matches the plain form: a line number and a quoted file name, with anything allowed after
	 * the closing quote.
	 */
	private static final Pattern NUMBER_AND_STRING = Pattern.compile("\\s*([0-9]+)\\s+\"(.*)\".*", Pattern.DOTALL); //$NON-NLS-1$
	
	/**
	 * Matches the range form "(row,col)-(row,col)", an optional number in group 5 that is not
	 * read, and a quoted file name in group 6.
	 */
	private static final Pattern FIVE_NUMBERS_AND_STRING = Pattern.compile("\\s*[(]([0-9]+),([0-9]+)[)]-[(]([0-9]+),([0-9]+)[)]\\s+(?:([0-9]+)\\s+)?\"(.*)\".*", Pattern.DOTALL); //$NON-NLS-1$

	/**
	 * lineStartPos is the directive line's offset in the text, nxtLinePos the offset right after
	 * its linefeed, and params the stripped text after "#line".
	 */
	record LineDirective(int lineNo, int lineStartPos, int nxtLinePos, String params) {
	}
	
	public static List<PositionMappingSpan> mkSpansFromCSharpLineDirectivesOrNull(String txt, Path resolvedPath) {
		HashMap<String, CharacterIndexToRowAndColumnConversion> conversionCache = new HashMap<>();
		ArrayList<LineDirective> lineDirectives = new ArrayList<>();
		// Maps each 1-based line number that is not a directive to its length in characters,
		// linefeed included, so block lengths can be summed later.
		HashMap<Integer, Integer> nonLineDirectiveLinesToLength = new HashMap<>();
		int lineNo = 0;
		for (int curLineStart = 0; curLineStart < txt.length(); ) {
			lineNo++;
			// Lines are split after each linefeed, and a final line without one ends at the end of
			// the text; a carriage return counts toward the line's length.
			int nxtPos = txt.indexOf('\n', curLineStart);
			if (nxtPos == -1) {
				nxtPos = txt.length();
			} else {
				nxtPos += 1; // Include the linefeed in the current line
			}
			var curLine = txt.substring(curLineStart, nxtPos);
			Matcher matcher = LINE_DIRECTIVE.matcher(curLine);
			if (matcher.matches()) {
				String lineDirectiveParams = matcher.group(1);
				lineDirectives.add(new LineDirective(lineNo, curLineStart, nxtPos, lineDirectiveParams.strip()));
			} else {
				// Register a non-line-directive line
				// The length is given by the number of characters
				var curLength = curLine.length();
				nonLineDirectiveLinesToLength.put(lineNo, curLength);
			}
			curLineStart = nxtPos;
		}
		var result = new ArrayList<PositionMappingSpan>();
		boolean foundHiddenOrDefault = false;
		for (int i = 0; i < lineDirectives.size(); i++) {
			var lineDirective = lineDirectives.get(i);
			var params = lineDirective.params;
			// A hidden or default directive produces no span, but it marks the text as having
			// directives, which turns the final result from null into a possibly empty list.
			if (params.startsWith("hidden") || params.startsWith("default")) {
				// Ignore this one
				foundHiddenOrDefault = true; 
				continue;
			}
			if (params.startsWith("(")) {
				Matcher matcher = FIVE_NUMBERS_AND_STRING.matcher(params);
				if (matcher.matches()) {
					var curLine = lineDirective.lineNo;
					var curCol = 1;
					var origFileName = matcher.group(6);
					var conversion = mkConversion(origFileName, conversionCache);
					int nxtGivenLine;
					// The block covered by a directive runs from the line after it up to the line
					// before the next directive, whatever kind that next directive is.
					if (i + 1 < lineDirectives.size()) {
						nxtGivenLine = lineDirectives.get(i + 1).lineNo;
					} else {
						// For the last directive, the block runs to the last line of the
						// preprocessed text.
						nxtGivenLine = lineNo + 1;
					}
					var curLength = 0;
					for (int lineNo1 = curLine + 1; lineNo1 < nxtGivenLine; lineNo1++) {
						curLength += nonLineDirectiveLinesToLength.getOrDefault(lineNo1, 0);
					}
					int origFromRow = Integer.parseInt(matcher.group(1));
					int origFromCol = Integer.parseInt(matcher.group(2));
					int origToRow = Integer.parseInt(matcher.group(3));
					int origToCol = Integer.parseInt(matcher.group(4));
					addSpan(origFromRow, origFromCol, origToRow, origToCol, curCol,
							curLength, origFileName, lineDirective.nxtLinePos, result, conversion);
				} else {
					log.warn("Unexpected #line directive with params '{}'", params);
				}
			} else {
				Matcher matcher = NUMBER_AND_STRING.matcher(params);
				if (matcher.matches()) {
					var curLine = lineDirective.lineNo;
					var curCol = 1;
					// Backslashes in the file name become forward slashes here, unlike in the
					// range form.
					var origFileName = matcher.group(2).replace('\\', '/');
					var conversion = mkConversion(origFileName, conversionCache);
					int nxtGivenLine;
					if (i + 1 < lineDirectives.size()) {
						nxtGivenLine = lineDirectives.get(i + 1).lineNo;
					} else {
						nxtGivenLine = lineNo + 1;
					}
					var linesInNextBlock = nxtGivenLine - (curLine + 1);
					var curLength = 0;
					for (int lineNo1 = curLine + 1; lineNo1 < nxtGivenLine; lineNo1++) {
						curLength += nonLineDirectiveLinesToLength.getOrDefault(lineNo1, 0);
					}
					int origFromRow = Integer.parseInt(matcher.group(1));
					int origFromCol = 1;
					int origToRow = origFromRow + linesInNextBlock;
					int origToCol = 1;
					addSpan(origFromRow, origFromCol, origToRow, origToCol, curCol,
							curLength, origFileName, lineDirective.nxtLinePos, result, conversion);
				} else {
					log.warn("Unexpected #line directive with params '{}'", params);
				}
			}
		}
		// Null means no directive gave a span and none was hidden or default; an empty list means
		// directives were seen but none produced a span.
		if (foundHiddenOrDefault || !result.isEmpty()) {
			return result;
		} else {
			return null;
		}
	}

	private static CharacterIndexToRowAndColumnConversion mkConversion(
		String origFileName, HashMap<String, CharacterIndexToRowAndColumnConversion> conversionCache) {
		// The cache lives for one call, so each original file is read and indexed at most once per
		// preprocessed text.
		var result = conversionCache.get(origFileName);
		if (null == result) {
			var txt = FileUtil.mkStringGuessingEncodingOrNull(Path.of(origFileName));
			result = new CharacterIndexToRowAndColumnConversion(origFileName, txt);
			conversionCache.put(origFileName, result);
		}
		return result;
	}

	private static void addSpan(int origFromRow, int origFromCol, int origToRow, int origToCol, int curCol,
			int curLength, String origFileName, int nxtLinePos, List<PositionMappingSpan> accu,
			CharacterIndexToRowAndColumnConversion conversion) {
		// Both ends are turned into character indexes in the original file, and the original
		// length is the difference between them.
		var fromPos = conversion.mkCharacterIndexOrMinus1(origFromRow, origFromCol);
		var toPos = conversion.mkCharacterIndexOrMinus1(origToRow, origToCol);
		var len = toPos - fromPos;
		// The new position is the start of the line after the directive, because curCol is 1 at
		// both call sites; the new length is the summed block length.
		var span = new PositionMappingSpan(nxtLinePos + curCol - 1, curLength, fromPos, len, origFileName);
		accu.add(span);
	}

}
