package io.mend.core.spans;

/**
 * An instance of this class maps a span of a preprocessed file, given by its
 * new position and length, to a span of the original file, given by its
 * original position and length.
 *
 */
public class PositionMappingSpan {

	private final int newPosition;

	private final int length;

	private final int originalPosition;
	
	private final int originalLength;

	private final String originalFile;

	/**
	 * All positions and lengths are character indices. newPosition/length address the preprocessed
	 * text, originalPosition/originalLength the file named by originalFile. No check is made here:
	 * a negative originalLength comes through as -1 indices from the conversion.
	 */
	public PositionMappingSpan(int newPosition, int length, int originalPosition, int originalLength, String originalFile) {
		this.newPosition = newPosition;
		this.length = length;
		this.originalPosition = originalPosition;
		this.originalLength = originalLength;
		this.originalFile = originalFile;
	}

	public int getNewPosition() {
		return newPosition;
	}

	public int getLength() {
		return length;
	}

	public int getOriginalPosition() {
		return originalPosition;
	}

	public int getOriginalLength() {
		return originalLength;
	}
	
	public String getOriginalFile() {
		return originalFile;
	}

	@Override
	public String toString() {
		// originalLength is not part of this text, so two spans differing only in it print alike.
		return "Span [newPosition=" + newPosition + ", length=" + length + ", originalPosition=" + originalPosition
				+ ", originalFile=" + originalFile + "]";
	}

}
