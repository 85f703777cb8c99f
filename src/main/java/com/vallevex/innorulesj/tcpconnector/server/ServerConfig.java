package com.vallevex.innorulesj.tcpconnector.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of a tcp-connector server, as TcpConnectorInitializer reads them from its tag.
 */
public class ServerConfig {

	private Thread threadConfig;
	private Tcp tcpConfig;
	private Cluster clusterConfig;
	private Surrogates surrogates = new Surrogates();

	public Thread getThreadConfig() {
		return threadConfig;
	}

	public void setThreadConfig(Thread threadConfig) {
		this.threadConfig = threadConfig;
	}

	public Tcp getTcpConfig() {
		return tcpConfig;
	}

	public void setTcpConfig(Tcp tcpConfig) {
		this.tcpConfig = tcpConfig;
	}

	public Cluster getClusterConfig() {
		return clusterConfig;
	}

	public void setClusterConfig(Cluster clusterConfig) {
		this.clusterConfig = clusterConfig;
	}

	public Surrogates getSurrogates() {
		return surrogates;
	}

	public void setSurrogates(Surrogates surrogates) {
		this.surrogates = surrogates;
	}

	/**
	 * The executors that run the requests.
	 */
	public static class Thread {
		private final int maxActive;
		private final int maxIdle;
		private final int termWaitTime;
		private final int waitingTaskThreshold;
		private final boolean cancelOverloadedTask;

		/**
		 * @param termWaitTime
		 *            milliseconds that the requests in execution get to end at shutdown
		 */
		public Thread(int maxActive, int maxIdle, int termWaitTime, int waitingTaskThreshold, boolean cancelOverloadedTask) {
			this.maxActive = maxActive;
			this.maxIdle = maxIdle;
			this.termWaitTime = termWaitTime;
			this.waitingTaskThreshold = waitingTaskThreshold;
			this.cancelOverloadedTask = cancelOverloadedTask;
		}

		public int getMaxActive() {
			return maxActive;
		}

		public int getMaxIdle() {
			return maxIdle;
		}

		public int getTermWaitTime() {
			return termWaitTime;
		}

		public int getWaitingTaskThreshold() {
			return waitingTaskThreshold;
		}

		public boolean isCancelOverloadedTask() {
			return cancelOverloadedTask;
		}
	}

	/**
	 * The listening socket and its connections.
	 */
	public static class Tcp {
		private final String address;
		private final int port;
		private final int sendBufferSize;
		private final String encoding;
		private final int readTimeout;
		private final int writeTimeout;

		/**
		 * @param address
		 *            the local address to listen on; null or empty for all
		 * @param sendBufferSize
		 *            bytes; 0 or less keeps the system's
		 * @param encoding
		 *            of the strings; null or empty for UTF-8
		 * @param readTimeout
		 *            milliseconds a read may wait; 0 for no limit
		 * @param writeTimeout
		 *            milliseconds a write may take; 0 for no limit
		 */
		public Tcp(String address, int port, int sendBufferSize, String encoding, int readTimeout, int writeTimeout) {
			this.address = address;
			this.port = port;
			this.sendBufferSize = sendBufferSize;
			this.encoding = encoding;
			this.readTimeout = readTimeout;
			this.writeTimeout = writeTimeout;
		}

		public String getAddress() {
			return address;
		}

		public int getPort() {
			return port;
		}

		/**
		 * @return the address and port to listen on (the wildcard address when none is set)
		 */
		public InetSocketAddress getSocketAddress() {
			return address == null || address.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		}

		public int getSendBufferSize() {
			return sendBufferSize;
		}

		public String getEncoding() {
			return encoding == null || encoding.length() == 0 ? null : encoding;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public int getWriteTimeout() {
			return writeTimeout;
		}
	}

	/**
	 * The rule interface cluster that runs the requests.
	 */
	public static class Cluster {
		private final String name;

		public Cluster(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The classes that serve other protocol versions than the server's own.
	 */
	public static class Surrogates {
		private final List<Entry> list = new ArrayList<Entry>();

		public void add(String className, List<Integer> versions, Properties props) {
			list.add(new Entry(className, versions, props));
		}

		public List<Entry> getList() {
			return list;
		}

		/**
		 * A class implementing {@link com.vallevex.innorulesj.tcpconnector.server.Surrogate}, the
		 * protocol versions it serves and the properties it is initialized with.
		 */
		public static class Entry {
			private final String className;
			private final List<Integer> versions;
			private final Properties props;

			Entry(String className, List<Integer> versions, Properties props) {
				this.className = className;
				this.versions = versions;
				this.props = props;
			}

			public String getClassName() {
				return className;
			}

			public List<Integer> getVersions() {
				return versions;
			}

			public Properties getProperties() {
				return props;
			}
		}
	}
}
