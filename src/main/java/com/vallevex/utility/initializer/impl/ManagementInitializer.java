/*
 * Sets up a management facility from a "management" element: it picks or creates an MBeanServer
 * and publishes it through MBeanServerLocator. If a jmx-remote child is present, it also starts an
 * RMI JMX connector server, finding or creating an RMI registry first. If an mbs-proxy child is
 * present, it starts an MBeanServerProxy toward manager servers and registers the proxy's MXBean.
 * If configure fails at any step, it calls destroy to undo what was already built. destroy tears
 * down in reverse order and leaves the instance ready to be configured again, and both methods are
 * synchronized because they share every field.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.innorulesj.management.Messages;
import com.vallevex.management.client.MBeanServerProxy;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

public class ManagementInitializer implements Initializer {

	/**
	 * Used by the connector server, the proxy and the MXBean registration. destroy releases it
	 * only when it is not the platform server.
	 */
	private MBeanServer mbs;
	/**
	 * Set only when this instance created the registry itself, so destroy never unexports a
	 * registry it merely found on the port.
	 */
	private Registry registry;
	private JMXConnectorServer connectorServer;
	private MBeanServerProxy proxy;
	private ConfigurableStatusCollector statusCollector;
	/**
	 * Name returned when the proxy MXBean was registered. It stays null when there is no proxy or
	 * registration failed, and destroy then has nothing to unregister.
	 */
	private ObjectName on;

	@Override
	public boolean acceptsTag(final String tag) {
		return "management".equals(tag);
	}

	@Override
	public synchronized void configure(final OMElement node, final Properties env) throws Exception {
		// Any field still set means an earlier configure ran without a matching destroy. destroy
		// nulls all of these, so configure → destroy → configure is allowed.
		if (this.mbs != null || this.registry != null || this.connectorServer != null || this.proxy != null || this.on != null) {
			throw new IllegalStateException("Maybe already initialized.");
		}
		try {
			String name = node.getAttributeValue(new QName("name"));
			if (name == null) {
				throw new Exception("'name' property was not set.");
			}
			name = SystemPropertyConverter.convert(name, env);
			String group = node.getAttributeValue(new QName("group"));
			// An absent or empty group becomes DEFAULT, so name "node1" with no group gives the
			// proxy identity "node1@DEFAULT".
			if (group == null || group.length() == 0) {
				group = "DEFAULT";
			} else {
				group = SystemPropertyConverter.convert(group, env);
			}


			final String _createServer = node.getAttributeValue(new QName("create-mbean-server"));
			// parseBoolean is true only for "true" in any case, so any other value, or no
			// attribute, uses the platform MBeanServer.
			final boolean createServer = _createServer != null
					? Boolean.parseBoolean(_createServer)
					: false;
			if (createServer) {
				this.mbs = MBeanServerFactory.createMBeanServer(name);
			} else {
				this.mbs = ManagementFactory.getPlatformMBeanServer();
			}
			MBeanServerLocator.registerMBeanServer(this.mbs);

			final OMElement nodeJmxRemote = node.getFirstChildWithName(new QName("jmx-remote"));
			if (nodeJmxRemote != null) {
				String host = nodeJmxRemote.getAttributeValue(new QName("host"));
				final String _port = nodeJmxRemote.getAttributeValue(new QName("port"));
				final String _create = nodeJmxRemote.getAttributeValue(new QName("create-registry"));
				if (host != null && host.length() != 0) {
					host = SystemPropertyConverter.convert(host, env);
				} else {
					try {
						// Without a host attribute, the local host's IP address is used, and it
						// ends up in the service URL below.
						host = InetAddress.getLocalHost().getHostAddress();
					} catch (final UnknownHostException e) {
						throw new Exception("No IP address found. " + e.getMessage(), e);
					}
				}
				final int port;
				if (_port != null) {
					// Zero, negative and non-numeric values are all rejected. Without a port
					// attribute, the standard registry port 1099 is used.
					String s = SystemPropertyConverter.convert(_port.trim(), env);
					try {
						port = Integer.parseInt(s);
						if (port <= 0) {
							throw new Exception("Invalid port value: " + s);
						}
					} catch (final NumberFormatException nfe) {
						throw new Exception("Invalid port value: " + s);
					}
				} else {
					port = Registry.REGISTRY_PORT;
				}
				final boolean create = _create != null ? Boolean.parseBoolean(_create) : false;
				// the connector's environment from the property children, an authentication among them
				final HashMap<String, Object> jmxEnv = new HashMap<String, Object>();
				final Iterator<OMElement> properties = nodeJmxRemote.getChildrenWithName(new QName("property"));
				while (properties.hasNext()) {
					final OMElement property = properties.next();
					final String key = property.getAttributeValue(new QName("name"));
					final String value = property.getAttributeValue(new QName("value"));
					if (key != null && value != null) {
						jmxEnv.put(SystemPropertyConverter.convert(key, env), SystemPropertyConverter.convert(value, env));
					}
				}
				// Unless the properties supply a password file or a login configuration, the
				// connector is refused.
				if (jmxEnv.get("jmx.remote.x.password.file") == null && jmxEnv.get("jmx.remote.x.login.config") == null) {
					throw new Exception(Messages.get("management.21"));
				}
				Registry registry = null;
				try {
					// getRegistry only builds a stub, so list() is the remote call that proves a
					// registry answers. A RemoteException leaves registry null.
					final Registry r = LocateRegistry.getRegistry(port);
					if (r != null) {
						r.list();
					}
					registry = r;
				} catch (final RemoteException e) {
					// ignoring. will be trying to create if requested.
				}
				// Creation is tried only when no registry answered and create-registry is true.
				// Assigning this.registry records that this instance owns it.
				if (registry == null && create) {
					try {
						registry = this.registry = LocateRegistry.createRegistry(port);
					} catch (final RemoteException re) {
						LogLog.warn(re.getMessage(), re);
					}
				}
				if (registry == null) {
					if (create) {
						throw new Exception("Could not create RMI registry. Port: " + port);
					}
					throw new Exception("Could not locate RMI registry. Port: " + port);
				}

				final String url = new MessageFormat("service:jmx:rmi:///jndi/rmi://{0}:{1}/{2}")
						.format(new Object[]{host, Integer.toString(port), name});

				this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), jmxEnv, this.mbs);
				this.connectorServer.start();
				final Logger logger = Logger.getLogger(this.getClass());
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info("JMX connector server started: " + url);
				}
			}
			final OMElement nodeProxy = node.getFirstChildWithName(new QName("mbs-proxy"));
			// The proxy needs one or more mbs-manager children, each with both host and port.
			if (nodeProxy != null) {
				final ArrayList<InetSocketAddress> managers = new ArrayList<InetSocketAddress>();
				Iterator<OMElement> itr = nodeProxy.getChildrenWithName(new QName("mbs-manager"));
				while (itr.hasNext()) {
					final OMElement mbsManager = itr.next();
					final String host = mbsManager.getAttributeValue(new QName("host"));
					final String _port = mbsManager.getAttributeValue(new QName("port"));
					if (host == null) {
						throw new Exception("Host name or IP address of the manager server must be specified.");
					}
					if (_port == null) {
						throw new Exception("Port value of the manager server must be specified.");
					}
					final int port;
					try {
						// Unlike the jmx-remote port, this value is parsed as written, without
						// trimming or conversion. InetSocketAddress throws for ports outside
						// 0–65535, and that error reaches the outer catch.
						port = Integer.parseInt(_port);
					} catch (NumberFormatException e) {
						throw new Exception("Illegal port value of the manager server.");
					}
					managers.add(new InetSocketAddress(host, port));
				}
				if (managers.size() == 0) {
					throw new Exception("At least one manager server must be specified.");
				}
				ConfigurableStatusCollector statusCollector = null;
				final OMElement nodeStatusCollector = nodeProxy.getFirstChildWithName(new QName("status-collector"));
				if (nodeStatusCollector != null) {
					final String collectorClass = nodeStatusCollector.getAttributeValue(new QName("class"));
					try {
						// The class is loaded by name and built with its no-argument constructor.
						// A missing class attribute, an unknown class or a class of the wrong type
						// is each wrapped in one exception.
						statusCollector = (ConfigurableStatusCollector) Class.forName(collectorClass).newInstance();
					} catch (final Exception e) {
						throw new Exception("StatusCollector creation failure: " + e.getMessage(), e);
					}
					statusCollector.configure(nodeStatusCollector, env);
					// The field is set only after the collector's own configure succeeds, so a
					// rollback does not destroy a collector that failed to configure.
					this.statusCollector = statusCollector;
				}
				final String _connectTimeout = nodeProxy.getAttributeValue(new QName("connect-timeout"));
				final String _reconnectInterval = nodeProxy.getAttributeValue(new QName("reconnect-interval"));
				final String _statusCollectionInterval = nodeProxy.getAttributeValue(new QName("status-collection-interval"));
				// Each missing attribute gives 0. An unparseable value throws
				// NumberFormatException, which the outer catch rolls back and rethrows.
				final int connectTimeout = _connectTimeout != null
						? Integer.parseInt(_connectTimeout)
						: 0;
				final int reconnectInterval = _reconnectInterval != null
						? Integer.parseInt(_reconnectInterval)
						: 0;
				final int statusCollectionInterval = _statusCollectionInterval != null
						? Integer.parseInt(_statusCollectionInterval)
						: 0;
				this.proxy = new MBeanServerProxy(managers.toArray(new InetSocketAddress[managers.size()]),
						name + "@" + group,
						this.mbs,
						connectTimeout,
						reconnectInterval,
						statusCollector,
						statusCollectionInterval);
				try {
					this.proxy.start();
				} catch (final InterruptedException e) {
					// The interrupt flag is restored before the failure is rethrown as a
					// configuration error.
					Thread.currentThread().interrupt();
					throw new Exception("Interruption while connectin MBeanServer manager.", e);
				}
				try {
					// The name is, for example,
					// InnoRules:category=mbean-server-proxy,name=node1@DEFAULT. A failure here is
					// only logged, so the proxy keeps running without its MXBean.
					this.on =
							this.mbs.registerMBean(this.proxy.getMxBean(), new ObjectName(MessageFormat.format("InnoRules:category=mbean-server-proxy,name={0}", name + "@" + group))).getObjectName();
				} catch (Exception e) {
					LogLog.warn("Error while registering the mbean server proxy mxbean to the mbean server. " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			// Undoes whatever was built before the failure, then rethrows the original exception
			// unchanged.
			this.destroy();
			throw e;
		}

	}

	@Override
	public synchronized void destroy() {
		final Logger logger = Logger.getLogger(this.getClass());
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info("Starting management facility destruction.");
		}
		if (this.on != null) {
			try {
				this.mbs.unregisterMBean(this.on);
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.WARN)) {
					logger.warn("Error while removing the mbean server proxy mxbean from the mbean server.");
				}
			}
			this.on = null;
		}
		if (this.statusCollector != null) {
			this.statusCollector.destroy();
			this.statusCollector = null;
		}
		if (this.proxy != null) {
			this.proxy.shutdown();
			this.proxy = null;
		}
		if (this.connectorServer != null) {
			// A connector that was created but never started is inactive, so stop is skipped.
			if (this.connectorServer.isActive()) {
				try {
					this.connectorServer.stop();
				} catch (final IOException ex) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error("JMXConnectorServer stop failure. " + ex.getMessage(), ex);
					}
				}
			}
			this.connectorServer = null;
		}
		if (this.registry != null) {
			try {
				// force=true unexports even while calls are in progress. If the registry is
				// already unexported, the NoSuchObjectException is ignored.
				UnicastRemoteObject.unexportObject(this.registry, true);
			} catch (final NoSuchObjectException e) {
			}
			this.registry = null;
		}
		MBeanServerLocator.unregisterMBeanServer();
		// The platform server is never released. A server from MBeanServerFactory is released so
		// the factory drops its reference.
		if (this.mbs != null && this.mbs != ManagementFactory.getPlatformMBeanServer()) {
			MBeanServerFactory.releaseMBeanServer(this.mbs);
		}
		this.mbs = null;
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info("Management facility destroyed successfully.");
		}
	}
}
