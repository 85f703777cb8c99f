package com.vallevex.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian numbers, and strings written as an int length in bytes (-1 for null) followed by
 * the bytes in the stream's encoding (UTF-8 when none is given).
 */
public class DataInputStream extends java.io.DataInputStream {

	private final String encoding;

	public DataInputStream(InputStream in) {
		this(in, null);
	}

	public DataInputStream(InputStream in, String encoding) {
		super(in);
		this.encoding = encoding == null ? "UTF-8" : encoding;
	}

	public String readString() throws IOException {
		int len = readInt();
		if (len < 0) return null;
		byte[] bytes = new byte[len];
		readFully(bytes);
		return new String(bytes, encoding);
	}
}
