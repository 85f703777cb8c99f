/*
 * Command-line tool that joins the parts written by Split back into the file named by args[0]. The
 * output is opened first, so an existing file of that name is overwritten, and it stays empty when
 * no part .0 exists.
 */
package com.vallevex.utility.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Merge {
	public static void main(String[] args) throws Exception {
		FileOutputStream out = new FileOutputStream(args[0]);
		try {
			// concatenates <name>.0, <name>.1, ... until the first missing part
			for (int i = 0; ; i++) {
				File inFile = new File(args[0] + "." + Integer.toString(i));

				if (inFile.exists()) {
					byte[] buf = new byte[(int) inFile.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(inFile));
					try {
						in.readFully(buf);
						out.write(buf);
					} finally {
						in.close();
					}
				} else {
					break;
				}
			}
			out.flush();
		} finally {
			out.close();
		}
	}
}
