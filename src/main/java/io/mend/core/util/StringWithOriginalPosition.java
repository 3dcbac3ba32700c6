/*
 * Immutable text that keeps its original offset, length and source file, even when the text is
 * replaced.
 */
package io.mend.core.util;

public record StringWithOriginalPosition(String txt,
                                         int originalPos,
                                         int originalLength,
                                         String file) {
  /**
   * A position of -1 marks an unknown origin.
   */
  public StringWithOriginalPosition(String s) {
    this(s, -1, s.length(), null);
  }

  public StringWithOriginalPosition cloneWithNewText(String s) {
    return new StringWithOriginalPosition(s, originalPos, originalLength, file);
  }
}
