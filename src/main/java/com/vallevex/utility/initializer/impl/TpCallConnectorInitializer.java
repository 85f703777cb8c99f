/*
 * Starts TPCALL connector servers from a tpcall-connector XML element, optionally exposes each one
 * as a JMX MBean, and tears both down again. configure builds a ServerConfig for each server child
 * from its thread, tcp and cluster children, and can first check that the cluster accepts a
 * connection. It then starts the Server, registers it in the shared ServerManager, records its
 * name in servers and records any MBean name in ons. destroy first unregisters the recorded
 * MBeans, then removes and shuts down the recorded servers under the manager's lock. Both lists
 * are static and span every instance.
 */
package com.vallevex.utility.initializer.impl;

import static com.vallevex.common.util.SystemPropertyConverter.convert;

import com.vallevex.innorulesj.tcpconnector.Release;
import com.vallevex.innorulesj.tpcallconnector.Messages;
import com.vallevex.innorulesj.tpcallconnector.server.Server;
import com.vallevex.innorulesj.tpcallconnector.server.ServerConfig;
import com.vallevex.innorulesj.tpcallconnector.server.initializer.ServerManager;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TPCALL Connector Server初期化
 */
public class TpCallConnectorInitializer implements Initializer {

	private static final Logger logger = Logger.getLogger(TpCallConnectorInitializer.class);

	/**
	 * Holds the names of servers that configure started, and destroy stops only these.
	 */
	private static final ArrayList<String> servers = new ArrayList<String>();

	/**
	 * Holds the names that registerMBean returned, so destroy unregisters exactly what was
	 * registered.
	 */
	private static final ArrayList<ObjectName> ons = new ArrayList<ObjectName>();

	/**
	 * Returns the trimmed integer, or def on null or unparsable input: " 8 " gives 8, and "x"
	 * gives def.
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
		return tag.equals("tpcall-connector");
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

		// The duplicate check, startup and registration for each name happen under the manager's
		// lock. A name the manager already holds is skipped with a warning.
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

				// Absent or unparsable values give 5, 5, 10000 and Integer.MAX_VALUE. Clamping
				// follows: max-active 0 becomes 1, term-wait-time -5 becomes 1000, and negative
				// max-idle or threshold values become 0.
				int maxActiveNum = toInt(maxActive, 5);
				int maxIdleNum = toInt(maxIdle, 5);
				int termWaitTimeNum = toInt(termWaitTime, 10000);
				int waitingTaskThresholdNum = toInt(waitingTaskThreshold, Integer.MAX_VALUE);
				// Only "true" in any letter case enables cancelling; "yes" or an absent attribute
				// gives false.
				boolean cancelOverloadedTaskBool = (cancelOverloadedTask != null) ? Boolean.parseBoolean(cancelOverloadedTask) : false;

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
				String recvBufSize = null;
				String noAcceptors = null;
				String encoding = null;
				OMElement nodeTcp = nodeServer.getFirstChildWithName(new QName("tcp"));
				if (nodeTcp != null) {
					address = convert(nodeTcp.getAttributeValue(new QName("address")), env);
					port = convert(nodeTcp.getAttributeValue(new QName("port")), env);
					sndBufSize = convert(nodeTcp.getAttributeValue(new QName("send-buffer-size")), env);
					recvBufSize = convert(nodeTcp.getAttributeValue(new QName("recv-buffer-size")), env);
					noAcceptors = convert(nodeTcp.getAttributeValue(new QName("no-acceptors")), env);
					encoding = convert(nodeTcp.getAttributeValue(new QName("encoding")), env);
				}

				// The port defaults to 25800, both buffer sizes to -1 and no-acceptors to 1.
				// Address and encoding may stay null.
				config.setTcpConfig(new ServerConfig.Tcp(address, toInt(port, 25800), toInt(sndBufSize, -1), toInt(recvBufSize, -1), toInt(noAcceptors, 1), encoding));

				// Without a cluster child, the server uses rulesclient and checks it. With one,
				// check-cluster absent or equal to TRUE in any case keeps the check on, while
				// "false" or "yes" turns it off.
				boolean checkCluster = true;
				String clusterName = "rulesclient";
				OMElement nodeCluster = nodeServer.getFirstChildWithName(new QName("cluster"));
				if (nodeCluster != null) {
					clusterName = convert(nodeCluster.getAttributeValue(new QName("name")), env);
					String checkClusterValue = convert(nodeCluster.getAttributeValue(new QName("check-cluster")), env);
					checkCluster = (checkClusterValue == null || checkClusterValue.equalsIgnoreCase("TRUE"));
				}

				config.setClusterConfig(new ServerConfig.Cluster(clusterName, checkCluster));

				// Opening and immediately closing a connection shows the cluster can be reached. A
				// RulesException skips this server before it is created.
				if (checkCluster) {
					try {
						// 接続できることを確認する
						ClusterManager.get().getConnection(clusterName).close();
					} catch (RulesException re) {
						if (logger.isEnabledFor(Level.ERROR)) {
							logger.error(re.getMessage(), re);
						}
						continue;
					}
				}

				Server server;
				// Construction and startup share one catch of Exception. Any failure here skips
				// just this server and leaves the manager and the servers list untouched.
				try {
					server = new Server(serverName, config);
					server.startup();
				} catch (Exception e) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error(e.getMessage(), e);
					}
					continue;
				}

				manager.put(serverName, server);

				servers.add(serverName);

				// JMX exposure is optional: with no MBeanServer nothing is registered. A
				// JMException is logged, and the server stays running and registered in the
				// manager.
				MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
				if (mbs != null) {
					try {
						// ObjectName.quote keeps characters such as commas or colons in the server
						// name from breaking the name pattern built from m103.
						ObjectName name = new ObjectName(Messages.message("m103", new Object[]{ObjectName.quote(serverName)}));
						// The name returned by registerMBean is stored, because that is the one to
						// unregister later.
						ObjectName on = mbs.registerMBean(server.getMxBean(), name).getObjectName();

						ons.add(on);

						if (logger.isEnabledFor(Level.INFO)) {
							logger.info(new MessageFormat(Messages.get("m104")).format(new Object[]{mbs.toString(), on.getCanonicalName()}));
						}
					} catch (JMException jme) {
						if (logger.isEnabledFor(Level.ERROR)) {
							logger.error(jme.getMessage(), jme);
						}
					}
				}

				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(new MessageFormat(Messages.get("m2")).format(new Object[]{serverName}));
				}
			}
		}
	}

	/**
	 * MBeans are unregistered first, outside the manager lock. A failure for one MBean is logged
	 * at INFO and the loop moves on. A JMRuntimeException skips the clear and leaves ons filled.
	 */
	public void destroy() {
		// JMXに公開した場合はそれを破棄する
		try {
			MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
			for (ObjectName on : ons) {
				try {
					mbs.unregisterMBean(on);
				} catch (Exception ee) {
                    if (logger.isEnabledFor(Level.INFO)) {
                        logger.info(new MessageFormat(Messages.get("m105")).format(new Object[]{mbs.toString(), on.getCanonicalName()}));
                    }
				}
			}
			ons.clear();
		} catch (JMRuntimeException jmre) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(jmre.getMessage(), jmre);
			}
		}


		// Each recorded name is then removed from the manager and its server shut down. Names
		// already gone yield null and are skipped, and clearing the list makes a repeat call do
		// nothing.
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
