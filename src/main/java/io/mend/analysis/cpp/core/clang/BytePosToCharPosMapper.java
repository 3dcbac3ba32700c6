package io.mend.analysis.cpp.core.clang;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Maps byte offsets in an encoded text back to char indexes in the Java string, for example for
 * offsets reported by Clang.
 */
public class BytePosToCharPosMapper {
    private final int[] bytePosToDiff;

    public BytePosToCharPosMapper(final String content,
                                  final Charset charset) {
        final var intList = new ArrayList<Integer>();
        var diffSoFar = 0;
        final var len = content.length();
        for (var charPos = 0; charPos < len; charPos++) {
            // Encodes one code point at a time; a surrogate pair is encoded together, so its
            // byte count is that of the whole code point.
            final var charCount = Character.isHighSurrogate(content.charAt(charPos)) && charPos + 1 < len
                    && Character.isLowSurrogate(content.charAt(charPos + 1)) ? 2 : 1;
            final ByteBuffer bbuf = charset.encode(content.substring(charPos, charPos + charCount));
            final var bufSize = bbuf.limit();
            if (bufSize > charCount) {
                // Stores pairs (byte position of the next char, total extra bytes so far). For
                // example, "aéb" in UTF-8: é at char 1 takes 2 bytes, giving the pair (3, 1), so
                // byte 3 maps to char 2.
                final var bytePosOfNextChar = charPos + diffSoFar + bufSize;
                intList.add(bytePosOfNextChar);
                diffSoFar += bufSize - charCount;
                intList.add(diffSoFar);
            }
            charPos += charCount - 1;
        }
        final var len1 = intList.size();
        bytePosToDiff = new int[len1];
        for (var i = 0; i < len1; i++) {
            bytePosToDiff[i] = intList.get(i);
        }
    }

    /**
     * We do a bin search for the array containing pairs of ints - (bytePos of next char, diff). The array only has
     * entries for multi-byte chars, so it is empty when the content doesn't involve any multi-byte chars.
     *
     * @param bytePos non-negative
     * @return the corresponding char position in the given <code>content</code>
     */
    public int mapBytePosToCharPos(final int bytePos) {
        if (bytePosToDiff.length == 0) return bytePos;                                      // ==> no chars > 1 byte long
        if (bytePosToDiff[0] > bytePos) return bytePos;                                     // before first multi-byte
        // From the last pair onward the full accumulated difference applies.
        if (bytePosToDiff[bytePosToDiff.length - 2] <= bytePos)                             // after last multi-byte
            return bytePos - bytePosToDiff[bytePosToDiff.length - 1];
        var leftIdx = 0;
        var rightIdx = bytePosToDiff.length - 2;
        while (true) {
            // Assert: bytePosToDiff[leftIdx] <= bytePos
            if (leftIdx == rightIdx) break;
            // Rounds down to an even index so that midIdx always lands on the position half of a
            // pair.
            final var midIdx = 2 * ((leftIdx + rightIdx) / 4);
            if (bytePosToDiff[midIdx] > bytePos) {
                // Stepping back one pair keeps leftIdx <= rightIdx, because the entry at leftIdx
                // is <= bytePos.
                rightIdx = midIdx - 2;
            } else if (midIdx != leftIdx) {
                leftIdx = midIdx;
            } else {
                // bytePosToDiff[midIdx] == bytePosToDiff[leftIdx] <= bytePos. So see which of [leftIdx,rightIdx) we can
                // choose. We can't choose rightIdx unless bytePosToDiff[rightIdx] <= bytePos.
                if (bytePosToDiff[rightIdx] <= bytePos) {
                    leftIdx = rightIdx;
                }
                break;
            }
        }
        // Assert: leftIdx is even
        return bytePos - bytePosToDiff[leftIdx + 1];
    }
}
