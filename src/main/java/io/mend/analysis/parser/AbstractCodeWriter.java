package io.mend.analysis.parser;

import io.mend.core.spans.PositionMappingSpan;
import io.mend.core.util.PositionRecordingWriter;
import io.mend.core.util.StringWithOriginalPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared helpers for writers that emit generated code and record how output offsets map back to
 * source positions.
 */
public abstract class AbstractCodeWriter {

    protected static final String NEWLINE = "\n";

    /**
     * Lazily populated cache for indent transforming indent level to corresponding indent.
     */
    private static final Map<Integer, String> INDENT_CACHE = new HashMap<>();

    protected static final String INDENT1 = getIndent(1);
    protected static final String INDENT2 = getIndent(2);
    protected static final String INDENT3 = getIndent(3);

    protected static void perhapsAddSpan(PositionRecordingWriter writer, StringWithOriginalPosition swop, List<PositionMappingSpan> accu) {
        // A negative original position marks text with no source location, such as generated
        // newlines, so no span is recorded for it.
        if (0 <= swop.originalPos()) {
            // Span start is the writer's count before the text is written, so this must run before
            // writing swop; the cast assumes output stays within int range.
            accu.add(new PositionMappingSpan((int) writer.getWritten(), swop.txt().length(), swop.originalPos(), swop.originalLength(), swop.file()));
        }
    }

    /**
     * Returns indent (two spaces each) for given indent level.
     * <p>
     * Do not confuse {@link #INDENT1}, {@link #INDENT2} and so on with {@link #getIndent(int)},
     * since indent possibly goes beyond 3 levels.
     *
     * @param indent indent level
     * @return indent (two spaces each) for given indent level
     */
    protected static String getIndent(int indent) {
        // The cache is a plain HashMap shared by all threads, so every access must hold its lock.
        synchronized (INDENT_CACHE) {
            // Level 3 gives six spaces; a negative level makes repeat throw.
            return INDENT_CACHE.computeIfAbsent(indent, (key) -> Character.toString(' ').repeat(indent * 2));
        }
    }
}
