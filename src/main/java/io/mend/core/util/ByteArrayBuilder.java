package io.mend.core.util;

import java.nio.charset.Charset;

/**
 * An instance of this class holds an array of bytes and allows for adding
 * fragments of bytes to that array. There is a method {@link #toByteArray()}
 * that returns a fresh array of the right size with the actual content.
 * 
 * Objects of this class automatically extend the allocated size of the array,
 * much like a StringBuilder or StringBuffer would do.
 *
 */
public class ByteArrayBuilder {

	/**
	 * The invariant is 0 <= pos <= data.length. Bytes at pos and beyond are stale and never
	 * returned.
	 */
	private byte[] data = new byte[1024];

	private int pos;

	public int size() {
		return pos;
	}

	public byte get(int idx) {
		if (idx < 0 || idx >= pos) {
			throw new IllegalArgumentException("Invalid index"); // $NON-NLS-1$
		}
		return data[idx];
	}
	
	public void clear() {
		// Keeps the allocated array. Later adds overwrite the old bytes.
		pos = 0;
	}

	public void add(byte byt) {
		ensureSpace(1);
		data[pos++] = byt;
	}

	public void add(byte[] bytes) {
		// A null array throws NullPointerException here before the explicit check in the ranged
		// add.
		add(bytes, 0, bytes.length);
	}

	/** Appends the range of elements from the source array, as a contiguous subsequence at the current position */
	public void add(byte[] srcArray, int srcStart, int srcEnd) {
		if (null == srcArray) {
			throw new IllegalArgumentException("Null source array"); // $NON-NLS-1$
		}
		if (srcStart < 0) {
			throw new IllegalArgumentException("Negative start"); // $NON-NLS-1$
		}
		if (srcEnd < srcStart) {
			throw new IllegalArgumentException("End before start"); // $NON-NLS-1$
		}
		if (srcEnd > srcArray.length) {
			throw new IllegalArgumentException("End after length"); // $NON-NLS-1$
		}
		var len = srcEnd - srcStart;
		ensureSpace(len);
		System.arraycopy(srcArray, srcStart, data, pos, len);
		pos += len;
	}

	/**
	 * Removes the content starting index <code>start</code> (inclusive) and
	 * ending with <code>end</code> (exclusive). Moves the content starting with
	 * index <code>end</code> (inclusive) to index <code>start</code>.
	 * <p>
	 * <code>pos</code> is decreased by the length of the removed portion.
	 */
	public void delete(int start, int end) {
		if (start < 0) {
			throw new IllegalArgumentException("Negative start"); // $NON-NLS-1$
		}
		if (end < start) {
			throw new IllegalArgumentException("End before start"); // $NON-NLS-1$
		}
		if (end > pos) {
			throw new IllegalArgumentException("End after pos"); // $NON-NLS-1$
		}
		if (end < pos) {
			// Overlapping System.arraycopy behaves as if copied through a temporary array, so the
			// leftward shift is correct.
			System.arraycopy(data, end, data, start, pos - end);
		}
		pos -= end - start;
		return;
	}

	/**
	 * Inserts the range of elements from the source array, as a contiguous
	 * sequence, at the given insertion position.
	 */
	public void insert(int insertionPos, byte[] srcArray, int srcStart, int srcEnd) {
		if (null == srcArray) {
			throw new IllegalArgumentException("Null source array"); // $NON-NLS-1$
		}
		if (srcStart < 0) {
			throw new IllegalArgumentException("Negative start"); // $NON-NLS-1$
		}
		if (srcEnd < srcStart) {
			throw new IllegalArgumentException("End before start"); // $NON-NLS-1$
		}
		if (srcEnd > srcArray.length) {
			throw new IllegalArgumentException("End after length"); // $NON-NLS-1$
		}
		// insertionPos == pos is allowed and behaves like an append.
		if (insertionPos < 0 || insertionPos > pos) {
			throw new IllegalArgumentException("Invalid insertion position"); // $NON-NLS-1$
		}
		var srcLen = srcEnd - srcStart;
		ensureSpace(srcLen);
		if (insertionPos < pos) {
			// Shifts the tail right by srcLen first, so the inserted bytes do not overwrite it.
			// ensureSpace has already made room.
			System.arraycopy(data, insertionPos, data, insertionPos + srcLen, pos - insertionPos);
		}
		System.arraycopy(srcArray, srcStart, data, insertionPos, srcLen);
		pos += srcLen;
	}

	private void ensureSpace(int len) {
		// This rejects len + pos overflowing int before the sum is taken.
		if (len < 0 || pos > Integer.MAX_VALUE - len) {
			throw new OutOfMemoryError("Required array size too large"); //$NON-NLS-1$
		}
		int requiredSize = len + pos;
		if (requiredSize <= data.length) {
			return;
		}
		// leaves room for the 1024 bytes of headroom below
		if (requiredSize > 2147482623) {
			throw new OutOfMemoryError("Required array size too large"); //$NON-NLS-1$
		}
		// Growth is exact plus 1024, not doubling. A stream of single-byte adds therefore
		// reallocates every 1024 bytes.
		final byte[] newData = new byte[requiredSize + 1024];
		System.arraycopy(data, 0, newData, 0, pos);
		data = newData;
		return;
	}

	public byte[] toByteArray() {
		final byte[] result = new byte[pos];
		System.arraycopy(data, 0, result, 0, pos);
		return result;
	}
	
	/** returns the subarray starting at <code>start</code> (inclusive) and ending at <code>end</code> (exclusive) */
	public byte[] toSubArray(int start, int end) {
		if (start < 0) {
			throw new IllegalArgumentException("Negative start"); // $NON-NLS-1$
		}
		if (end < start) {
			throw new IllegalArgumentException("End before start"); // $NON-NLS-1$
		}
		if (end > pos) {
			throw new IllegalArgumentException("End after pos"); // $NON-NLS-1$
		}
		final byte[] result = new byte[end - start];
		System.arraycopy(data, start, result, 0, result.length);
		return result;
	}

	public String toString(Charset charset) {
		return new String(toByteArray(), charset);
	}

}
