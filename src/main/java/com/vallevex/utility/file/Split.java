/*
 * Command-line tool that cuts the file args[0] into numbered parts of at most args[1] bytes,
 * reusing one buffer and leaving the input unchanged.
 */
package com.vallevex.utility.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Split {
	public static void main(String[] args) throws Exception {
		File inFile = new File(args[0]);
		int maxlen = Integer.parseInt(args[1]);
		byte[] buf = new byte[maxlen];
		long size = inFile.length();
		DataInputStream in = new DataInputStream(new FileInputStream(inFile));
		try {
			// writes parts of at most maxlen bytes as <name>.0, <name>.1, ...
			for (int i = 0; size != 0L; i++) {
				// Example: 2500 bytes with maxlen 1000 gives parts .0 and .1 of 1000 bytes and .2
				// of 500, and an empty input writes no parts.
				int read = (int) Math.min(size, (long) maxlen);

				in.readFully(buf, 0, read);

				size -= read;
				
				FileOutputStream out = new FileOutputStream(args[0] + "." + Integer.toString(i));
				try {
					out.write(buf, 0, read);
					out.flush();
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
