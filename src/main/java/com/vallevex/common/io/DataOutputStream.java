/*
 * Writes strings in the form DataInputStream.readString expects: an int byte count, -1 for null,
 * then the bytes in the stream's encoding, UTF-8 by default.
 */
package com.vallevex.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what {@link DataInputStream} reads.
 */
public class DataOutputStream extends java.io.DataOutputStream {

	private final String encoding;

	public DataOutputStream(OutputStream out) {
		this(out, null);
	}

	public DataOutputStream(OutputStream out, String encoding) {
		super(out);
		this.encoding = encoding == null ? "UTF-8" : encoding;
	}

	public void writeString(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(encoding);
		// The length is a count of encoded bytes, not of chars.
		writeInt(bytes.length);
		write(bytes);
	}
}
