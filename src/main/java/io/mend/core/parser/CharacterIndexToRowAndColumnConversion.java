package io.mend.core.parser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility to convert character indices to row/columns.
 * Both rows and columns start counting at 1.
 * 
 */
public class CharacterIndexToRowAndColumnConversion {

    /**
     * Used only as a label in log output.
     */
    private final String fileNameOrDescriptionForLog;
    private final String txt;
    /**
     * Indices of all newline characters
     */
    private int[] newlinePositionsCache;
    /**
     * Cache
     */
    private int cachedIdx = -1;
    private int cachedRow;
    private int cachedColumn;
    // Unicode treatment
    private final boolean useCodePoints;

    public CharacterIndexToRowAndColumnConversion(String fileNameOrDescriptionForLog, String txt) {
        this.fileNameOrDescriptionForLog = fileNameOrDescriptionForLog;
        this.txt = txt;
        // by default, we do NOT use codepoints
        useCodePoints = false;
    }

    public CharacterIndexToRowAndColumnConversion(String fileNameOrDescriptionForLog, String txt, boolean useCodePoints) {
        this.fileNameOrDescriptionForLog = fileNameOrDescriptionForLog;
        this.txt = txt;
        this.useCodePoints = useCodePoints;
    }


    public String getFileNameOrDescriptionForLog() {
        return fileNameOrDescriptionForLog;
    }


    public String getTxt() {
        return txt;
    }

    /**
     * 
     * @param oneBasedRow row, first row is 1
     * @param oneBasedColumn column, first character on row is 1
     * @return index in text, or -1 if this row doesn't exist
     */
    public int mkCharacterIndexOrMinus1(int oneBasedRow, int oneBasedColumn) {

        // A row of 0 or less makes zeroBasedRow negative, and the bounds check below rejects it.
        int zeroBasedRow = oneBasedRow - 1;

        if (zeroBasedRow == 0) {
            // first row: the index is just the column minus one
            return oneBasedColumn - 1;
        }

        int[] newlines = getOrCreateNewlinePositions();

        if ((zeroBasedRow - 1 < 0) || (zeroBasedRow - 1 >= newlines.length)) {
            return -1;
        }

        // the requested row starts right after the newline that ends the previous row
        return newlines[zeroBasedRow - 1] + oneBasedColumn;
    }

    /**
     * Return the row index (starting with 1) of a character index in the text
     *
     * @param idx index (starting with 0)
     * @return row index (starting with 1)
     */
    public int getRow(int idx) {
        if (idx != cachedIdx) {
            computeCachedRowAndColumn(idx);
        }
        return cachedRow;
    }

    private void computeCachedRowAndColumn(int idx) {
        int[] newlines = getOrCreateNewlinePositions();
        // A newline character is counted as the last character of the row it ends.
        int pos = Arrays.binarySearch(newlines, idx);
        cachedIdx = idx;
        if (pos >= 0) {
            cachedRow = 1 + pos;
            // Example: newlines at {4, 9} and idx 9 give row 2 and column 9 - 4 = 5.
            cachedColumn = pos == 0 ? 1 + newlines[pos] : newlines[pos] - newlines[pos - 1];
        } else {
            int insertionPosition = -pos - 1;
            // A negative result from the search encodes the insertion point, which is the number
            // of newlines before idx. With newlines at {4, 9} and idx 6, that gives row 2 and
            // column 2.
            cachedRow = 1 + insertionPosition;
            if (0 == insertionPosition) {
                cachedColumn = 1 + idx;
            } else {
                cachedColumn = idx - newlines[insertionPosition - 1];
            }
        }
    }

    /**
     * Return the column index (starting with 1) of a character index in the text
     *
     * @param idx index (starting with 0)
     * @return column index (starting with 1)
     */
    public int getColumn(int idx) {
        if (idx != cachedIdx) {
            computeCachedRowAndColumn(idx);
        }
        return cachedColumn;
    }

    private int[] getOrCreateNewlinePositions() {
        if (null == newlinePositionsCache) {
            ArrayList<Integer> positions = new ArrayList<>();
            // In code-point mode positions count code points, so callers must pass code-point
            // indices; a character outside the basic plane then counts as one.
            if (useCodePoints) {
                // in case we have nasty unicode (like emojis), we use the codepoint conversion
                int[] codePoints = txt.codePoints().toArray();
                int sz = codePoints.length;
                for (int i = 0; i < sz; i++) {
                    if ('\n' == codePoints[i]) {
                        positions.add(i);
                    }
                }
            } else {
                int sz = txt.length();
                for (int i = 0; i < sz; i++) {
                    if ('\n' == txt.charAt(i)) {
                        positions.add(i);
                    }
                }
            }
            newlinePositionsCache = new int[positions.size()];
            for (int i = 0; i < newlinePositionsCache.length; i++) {
                newlinePositionsCache[i] = positions.get(i);
            }
        }
        return newlinePositionsCache;
    }
}
