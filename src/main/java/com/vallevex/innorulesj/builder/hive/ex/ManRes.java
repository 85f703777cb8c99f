/*
 * Base for response messages that carry a status code. A code of 0 means success, and the subclass
 * body follows through _read and _write. Any other code carries only an error message string, and
 * read mirrors write field by field.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * <p>An abstract class of Response of Management Server's message.</p>
 */
abstract class ManRes implements Serializable {

	int code;
	String message;

	public void read(final DataInputStream in) throws IOException {
		this.code = in.readInt();
		// Example: code 3 is followed by a message string and no body, while code 0 is followed by
		// the body alone.
		if ( this.code == 0 ) {
			_read(in);
		} else {
			this.message = in.readString();
		}
	}

	public void write(final DataOutputStream out) throws IOException {
		out.writeInt(this.code);
		if ( this.code == 0 ) {
			_write(out);
		} else {
			out.writeString(this.message);
		}
	}

	abstract void _read(final DataInputStream in) throws IOException;
	abstract void _write(final DataOutputStream out) throws IOException;

}
