package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * Engine to monitor server: the system (class ID) of the engine's repository and the engine's ID.
 */
public class LoginReq implements Serializable {

	public String classID;
	public String engineID;

	public void read(DataInputStream in) throws IOException {
		classID = in.readString();
		engineID = in.readString();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeString(classID);
		out.writeString(engineID);
	}
}
