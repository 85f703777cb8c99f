/*
 * Starts TCP connector servers described by a tcp-connector XML element and stops them again.
 * configure walks each server child and turns its thread, tcp, cluster and surrogates children
 * into a ServerConfig. It then starts a Server, registers it in the shared ServerManager and
 * records its name in the static servers list. destroy uses that list to remove and shut down
 * exactly those servers. Both methods hold the ServerManager instance's lock, and configure is
 * meant to run before destroy.
 */
package com.vallevex.utility.initializer.impl;

import static com.vallevex.common.util.SystemPropertyConverter.convert;

import com.vallevex.innorulesj.tcpconnector.Messages;
import com.vallevex.innorulesj.tcpconnector.Release;
import com.vallevex.innorulesj.tcpconnector.server.Server;
import com.vallevex.innorulesj.tcpconnector.server.ServerConfig;
import com.vallevex.innorulesj.tcpconnector.server.initializer.ServerManager;
import com.vallevex.utility.initializer.Initializer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TCP Connector Server初期化
 *
 */
public class TcpConnectorInitializer implements Initializer {

	private static final Logger logger = Logger.getLogger(TcpConnectorInitializer.class);

	/**
	 * Holds the names of servers that configure started and registered. It is static, so every
	 * instance of this class shares it. destroy stops only these names and then empties the list.
	 */
	private static final ArrayList servers = new ArrayList();

	/**
	 * Parses a trimmed integer and falls back to def when value is null or not a number: " 42 "
	 * gives 42, while "4k" or null gives def.
	 */
	private static int toInt(String value, int def) {
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

	/**
	 * Collects the Property children of the node's first Properties child, keyed by their name
	 * attribute. Entries without a name are skipped. A missing value is stored as an empty string.
	 * A repeated name keeps the last value, because setProperty overwrites. Without a Properties
	 * child the result is an empty Properties object, not null.
	 */
	private static Properties readProperties(OMElement node) {
		Properties props = new Properties();
		OMElement nodeProperties = node.getFirstChildWithName(new QName("Properties"));
		if (nodeProperties != null) {
			Iterator itr = nodeProperties.getChildrenWithName(new QName("Property"));
			while (itr.hasNext()) {
				OMElement nodeProperty = (OMElement) itr.next();
				String key = nodeProperty.getAttributeValue(new QName("name"));
				String value = nodeProperty.getAttributeValue(new QName("value"));
				if (key == null) {
					continue;
				}
				if (value == null) {
					value = "";
				}
				props.setProperty(key, value);
			}
		}
		return props;
	}

	public boolean acceptsTag(String tag) {
		return tag.equals("tcp-connector");
	}

	public void configure(OMElement node, Properties env)
			throws Exception {
		if (env == null) {
			env = System.getProperties();
		}

		ServerManager manager = ServerManager.get();

		if (logger.isEnabledFor(Level.INFO)) {
			StringBuilder buf = new StringBuilder();
			buf.append('\n')
					.append("#################################################\n")
					.append("# ").append(Release.getReleaseInfo()).append(" Installed.\n")
					.append("#################################################\n");
			logger.info(buf.toString());
		}

		// The duplicate check, startup and put for each name run under the manager's lock. Another
		// configure or destroy that also locks the manager cannot split them.
		synchronized (manager) {
			Iterator itr = node.getChildrenWithName(new QName("server"));
			while (itr.hasNext()) {
				OMElement nodeServer = (OMElement) itr.next();

				String serverName = convert(nodeServer.getAttributeValue(new QName("name")), env);
				if (serverName == null) {
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn(Messages.get("m6"));
					}
					continue;
				}

				// A name the manager already holds is skipped with a warning, so the server
				// already registered under it keeps its configuration.
				if (manager.get(serverName) != null) {
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn(new MessageFormat(Messages.get("m7")).format(new Object[]{serverName}));
					}
					continue;
				}

				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(new MessageFormat(Messages.get("m1")).format(new Object[]{serverName}));
				}

				ServerConfig config = new ServerConfig();

				String maxActive = null;
				String maxIdle = null;
				String termWaitTime = null;
				String waitingTaskThreshold = null;
				String cancelOverloadedTask = null;
				OMElement nodeThread = nodeServer.getFirstChildWithName(new QName("thread"));
				if (nodeThread != null) {
					maxActive = convert(nodeThread.getAttributeValue(new QName("max-active")), env);
					maxIdle = convert(nodeThread.getAttributeValue(new QName("max-idle")), env);
					termWaitTime = convert(nodeThread.getAttributeValue(new QName("term-wait-time")), env);
					waitingTaskThreshold = convert(nodeThread.getAttributeValue(new QName("waiting-task-threshold")), env);
					cancelOverloadedTask = convert(nodeThread.getAttributeValue(new QName("cancel-overloaded-task")), env);
				}

				// Absent or unparsable attributes take defaults: 5 active threads, 5 idle threads,
				// a term wait of 10000, and Integer.MAX_VALUE as the waiting-task threshold.
				int maxActiveNum = toInt(maxActive, 5);
				int maxIdleNum = toInt(maxIdle, 5);
				int termWaitTimeNum = toInt(termWaitTime, 10000);
				int waitingTaskThresholdNum = toInt(waitingTaskThreshold, Integer.MAX_VALUE);
				// Boolean.parseBoolean is true only for "true" in any letter case, so "yes" gives
				// false.
				boolean cancelOverloadedTaskBool = (cancelOverloadedTask != null) ? Boolean.parseBoolean(cancelOverloadedTask) : false;

				// Out-of-range values are clamped rather than defaulted. max-active 0 becomes 1,
				// max-idle -3 becomes 0, and term-wait-time -5 becomes 1000 rather than the 10000
				// default. A negative threshold becomes 0.
				if (maxActiveNum < 1) {
					maxActiveNum = 1;
				}
				if (maxIdleNum < 0) {
					maxIdleNum = 0;
				}
				if (termWaitTimeNum <= 0) {
					termWaitTimeNum = 1000;
				}
				if (waitingTaskThresholdNum < 0) {
					waitingTaskThresholdNum = 0;
				}

				config.setThreadConfig(new ServerConfig.Thread(maxActiveNum, maxIdleNum, termWaitTimeNum, waitingTaskThresholdNum, cancelOverloadedTaskBool));

				String address = null;
				String port = null;
				String sndBufSize = null;
				String encoding = null;
				String readTimeout = null;
				String writeTimeout = null;
				OMElement nodeTcp = nodeServer.getFirstChildWithName(new QName("tcp"));
				if (nodeTcp != null) {
					address = convert(nodeTcp.getAttributeValue(new QName("address")), env);
					port = convert(nodeTcp.getAttributeValue(new QName("port")), env);
					sndBufSize = convert(nodeTcp.getAttributeValue(new QName("send-buffer-size")), env);
					encoding = convert(nodeTcp.getAttributeValue(new QName("encoding")), env);
					readTimeout = convert(nodeTcp.getAttributeValue(new QName("readTimeout")), env);
					writeTimeout = convert(nodeTcp.getAttributeValue(new QName("writeTimeout")), env);
				}

				// The port defaults to 25800, send-buffer-size to -1 and both timeouts to 0.
				// Address and encoding pass through as converted and may be null. The timeout
				// attributes are read in camelCase, unlike the hyphenated names elsewhere.
				config.setTcpConfig(new ServerConfig.Tcp(address, toInt(port, 25800), toInt(sndBufSize, -1), encoding, toInt(readTimeout, 0), toInt(writeTimeout, 0)));

				// The default cluster name applies only when the cluster child is absent. A
				// cluster child without a name attribute hands convert a null instead.
				String clusterName = "rulesclient";
				OMElement nodeCluster = nodeServer.getFirstChildWithName(new QName("cluster"));
				if (nodeCluster != null) {
					clusterName = convert(nodeCluster.getAttributeValue(new QName("name")), env);
				}

				config.setClusterConfig(new ServerConfig.Cluster(clusterName));

				// The config receives surrogates only when this element exists. Each surrogate
				// needs a class-name attribute and a versions child, or it is skipped with a
				// warning.
				OMElement nodeSurrogates = nodeServer.getFirstChildWithName(new QName("surrogates"));
				if (nodeSurrogates != null) {
					ServerConfig.Surrogates surros = new ServerConfig.Surrogates();
					Iterator itrsurro = nodeSurrogates.getChildrenWithName(new QName("surrogate"));
					while (itrsurro.hasNext()) {
						OMElement nodeSurrogate = (OMElement) itrsurro.next();
						String className = nodeSurrogate.getAttributeValue(new QName("class-name"));
						OMElement nodeVersions = nodeSurrogate.getFirstChildWithName(new QName("versions"));
						List versions = new ArrayList();
						if (className == null) {
							if (logger.isEnabledFor(Level.WARN)) {
								logger.warn(Messages.get("m8"));
							}
							continue;
						}
						if (nodeVersions == null) {
							if (logger.isEnabledFor(Level.WARN)) {
								logger.warn(Messages.get("m9"));
							}
							continue;
						}
						try {
							Iterator itrver = nodeVersions.getChildrenWithName(new QName("version"));
							while (itrver.hasNext()) {
								// A version prefixed with lowercase 0x is read as hexadecimal, so
								// 0x1F gives 31 and 12 gives 12. 0X1F falls through to decimal
								// parsing and throws.
								String _version = (((OMElement)itrver.next()).getText()).trim();
								Integer version = (_version.startsWith("0x")) ? Integer.valueOf(_version.substring("0x".length()), 16) : Integer.valueOf(_version);
								versions.add(version);
							}
						} catch (NumberFormatException nfe) {
							if (logger.isEnabledFor(Level.WARN)) {
								logger.warn(Messages.message("m10", new Object[]{nfe.getMessage()}), nfe);
							}
							continue;
						}

						Properties props = readProperties(nodeSurrogate);

						surros.add(className, versions, props);
					}
					config.setSurrogates(surros);
				}

				Server server = new Server(serverName, config);

				// A server whose startup throws IOException is logged and skipped, so it never
				// reaches the manager or the servers list. Any other exception leaves configure
				// and abandons the remaining server children.
				try {
					server.startup();
				} catch (IOException ioe) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error(ioe.getMessage(), ioe);
					}
					continue;
				}

				manager.put(serverName, server);

				servers.add(serverName);

				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(new MessageFormat(Messages.get("m2")).format(new Object[]{serverName}));
				}
			}
		}
	}

	/**
	 * Removes each recorded name from the manager and shuts down its server. A name already
	 * removed elsewhere yields null and is skipped. Clearing the list makes a second call do
	 * nothing.
	 */
	public void destroy() {
		ServerManager manager = ServerManager.get();

		synchronized (manager) {
			Iterator itr = servers.iterator();
			while (itr.hasNext()) {
				String serverName = (String) itr.next();
				Server server = manager.remove(serverName);
				if (server != null) {
					if (logger.isEnabledFor(Level.INFO)) {
						logger.info(new MessageFormat(Messages.get("m4")).format(new Object[]{serverName}));
					}
					server.shutdown();
					if (logger.isEnabledFor(Level.INFO)) {
						logger.info(new MessageFormat(Messages.get("m5")).format(new Object[]{serverName}));
					}
				}
			}
			servers.clear();
		}
	}
}
