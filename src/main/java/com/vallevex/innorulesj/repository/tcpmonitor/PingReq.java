/*
 * Carries no payload: read and write touch no bytes, so a ping is only its request number, which
 * TcpMonitor reads first and answers with a PingRes.
 */
package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.common.io.Serializable;

import java.io.IOException;

/**
 * Monitor server to engine: are you there?
 */
public class PingReq implements Serializable {

	public void read(DataInputStream in) throws IOException {
	}

	public void write(DataOutputStream out) throws IOException {
	}
}
