package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * Engine to monitor server: the answer to a sync.
 */
public class SyncRes implements Serializable {

	/** 0 when done; otherwise error says why. */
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
