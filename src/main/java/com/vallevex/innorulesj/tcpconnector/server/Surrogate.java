package com.vallevex.innorulesj.tcpconnector.server;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;

import java.io.IOException;
import java.util.Properties;

/**
 * Serves the requests of a protocol version on a tcp-connector's connections. A class named by a
 * surrogate of the configuration implements it, with a public no-argument constructor; the
 * server's own handler serves {@link com.vallevex.innorulesj.tcpconnector.Wire#VERSION}.
 */
public interface Surrogate {

	/**
	 * Called once, before the first request, with the surrogate's properties.
	 */
	void init(Properties props) throws Exception;

	/**
	 * Reads one request, runs it on a connection of the cluster and writes its answer (the server
	 * flushes it).
	 */
	void serve(int version, DataInputStream in, DataOutputStream out, String cluster) throws IOException;

	/**
	 * Reads one request and answers that it is refused, with the message.
	 */
	void refuse(int version, DataInputStream in, DataOutputStream out, String message) throws IOException;
}
