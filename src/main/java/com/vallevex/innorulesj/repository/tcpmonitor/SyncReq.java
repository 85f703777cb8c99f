package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * Monitor server to engine: the current TIMESTAMP of the rule database, which the engine's repository must have.
 */
public class SyncReq implements Serializable {

	public String timeStamp;

	public void read(DataInputStream in) throws IOException {
		timeStamp = in.readString();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeString(timeStamp);
	}
}
