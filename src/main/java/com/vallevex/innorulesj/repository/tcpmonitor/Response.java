package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * An answer between engine and monitor server: a code, 0 when done; otherwise error says why.
 */
public class Response implements Serializable {

	public int code;
	public String error;

	public void read(DataInputStream in) throws IOException {
		code = in.readInt();
		if (code != 0) error = in.readString();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(code);
		if (code != 0) out.writeString(error);
	}
}
