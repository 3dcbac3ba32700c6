/*
 * Reads the given byte buffers one after another as a single stream, consuming them by advancing
 * each buffer's position. bufIdx marks the first buffer that may still hold data.
 */
package io.mend.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public class ByteBuffersBackedInputStream extends InputStream {
	
	private final List<ByteBuffer> bufs;
	
	private int bufIdx;
	
	public ByteBuffersBackedInputStream(List<ByteBuffer> bufs) {
		this.bufs = Objects.requireNonNull(bufs);
		bufIdx = 0;
	}

	@Override
	public int read() throws IOException {
		// Empty and drained buffers are skipped, so end of stream is reported only once every
		// buffer is drained.
		while (bufIdx < bufs.size() && !bufs.get(bufIdx).hasRemaining()) {
			bufIdx++;
		}
		if (bufIdx == bufs.size()) {
			return -1;
		}
		// Masking maps the byte to 0 to 255, which keeps -1 free to signal end of stream.
		return bufs.get(bufIdx).get() & 0xFF;
	}
	
	@Override
	public int read(byte[] bytes, int off, int len) throws IOException {
		while (bufIdx < bufs.size() && !bufs.get(bufIdx).hasRemaining()) {
			bufIdx++;
		}
		if (bufIdx == bufs.size()) {
			return -1;
		}
		// Only the current buffer is read, so fewer than len bytes may be returned even when later
		// buffers hold more.
		len = Math.min(len, bufs.get(bufIdx).remaining());
		bufs.get(bufIdx).get(bytes, off, len);
		return len;
	}

}
