package com.vallevex.innorulesj.tpcallconnector.server;

/**
 * The settings of a tpcall-connector server, as TpCallConnectorInitializer reads them from its tag:
 * those of a tcp-connector, with the tcp and cluster settings below and no surrogates.
 */
public class ServerConfig extends com.vallevex.innorulesj.tcpconnector.server.ServerConfig {

	/**
	 * The listening socket and its sessions, without timeouts.
	 */
	public static class Tcp extends com.vallevex.innorulesj.tcpconnector.server.ServerConfig.Tcp {
		private final int recvBufferSize;
		private final int noAcceptors;

		/**
		 * @param recvBufferSize
		 *            bytes; 0 or less keeps the system's
		 * @param noAcceptors
		 *            the I/O processors of the sessions
		 */
		public Tcp(String address, int port, int sendBufferSize, int recvBufferSize, int noAcceptors, String encoding) {
			super(address, port, sendBufferSize, encoding, 0, 0);
			this.recvBufferSize = recvBufferSize;
			this.noAcceptors = noAcceptors;
		}

		public int getRecvBufferSize() {
			return recvBufferSize;
		}

		public int getNoAcceptors() {
			return noAcceptors;
		}
	}

	/**
	 * The cluster; checkCluster: the initializer tries a connection of it before the server starts.
	 */
	public static class Cluster extends com.vallevex.innorulesj.tcpconnector.server.ServerConfig.Cluster {
		private final boolean checkCluster;

		public Cluster(String name, boolean checkCluster) {
			super(name);
			this.checkCluster = checkCluster;
		}

		public boolean isCheckCluster() {
			return checkCluster;
		}
	}
}
