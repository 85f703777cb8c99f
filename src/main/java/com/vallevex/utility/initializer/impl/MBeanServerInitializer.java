/*
 * Sets up JMX management from an "mbean-server" element. It reads the element's property children
 * into a config, checks the name, port, host and authentication settings, and may open a
 * management database through JNDI or a one-connection JDBC pool. It then finds or creates an RMI
 * registry, gets an MBean server, starts an RMI connector on it and records the instance in
 * RULESM10. The results are kept in static fields so that destroy can later mark the row ended,
 * stop the connector and release what configure created. Because url is set only on success and
 * cleared by destroy, destroy must run before configure can succeed again.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.management.Messages;
import com.vallevex.innorulesj.runtime.Helper;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.jdbc.JDBCDataSource;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Server-side management and monitoring.<br />
 * Sets up an MBean server, exposes it through a JMX RMI connector server and
 * records the running instance in the management database.
 */
public class MBeanServerInitializer implements Initializer {
	private static final Logger logger = Logger.getLogger(MBeanServerInitializer.class);

	/**
	 * Static state shared by configure and destroy; apart from registry, each field is assigned
	 * only at the end of a successful configure and cleared by destroy.
	 */
	private static DataSource ds;
	private static JMXConnectorServer server;
	private static String name;
	private static String group;
	private static String url;	
	/**
	 * Holds the registry only when this class created it, and is set as soon as it is created so
	 * that releaseRegistry can unexport it on a later failure.
	 */
	private static Registry registry;
	/**
	 * Non-null only when configure built its own MBean server, so destroy never releases the
	 * platform server.
	 */
	private static MBeanServer created;

	@Override
	public boolean acceptsTag(String tag) {
		// A null tag throws a NullPointerException here.
		return tag.equals("mbean-server");
	}

	@Override
	public void configure(OMElement node, Properties env) throws Exception {
		// A null env falls back to the system properties as the source for placeholder conversion
		// in names and values.
		if (null == env)
			env = System.getProperties();

		Properties config = new Properties();

		// A second configure while an earlier one is still active, marked by a non-null url, is
		// refused.
		if (null != url)
			throw new com.vallevex.innorulesj.exceptions.RuntimeException(Messages.message("management.5", new Object[] { url }));

		if (logger.isEnabledFor(Level.INFO))
			logger.info(Messages.get("management.7"));

		// Entries with no name, a name that converts to empty, or no value are skipped; a later
		// duplicate name overwrites an earlier one.
		Iterator itr = node.getChildrenWithName(new QName("property"));
		while (itr.hasNext()) {
			OMElement nodeProperty = (OMElement) itr.next();
			String name = nodeProperty.getAttributeValue(new QName("name"));
			String value = nodeProperty.getAttributeValue(new QName("value"));
			if (null != name) {
				name = SystemPropertyConverter.convert(name, env);
				if (name.length() != 0 && null != value) {
					value = SystemPropertyConverter.convert(value, env);
					config.setProperty(name, value);
				}
			}
		}

		try {
			// This local name, like the one in the loop above, hides the static field, which is
			// assigned only at the end.
			String name = config.getProperty("management-name");
			// Only a missing name is rejected; an empty name passes this check.
			if (null == name)
				throw new Exception(Messages.get("management.0"));

			String group = config.getProperty("management-group");
			if (null == group || group.length() == 0)
				group = "DEFAULT";

			boolean createServer = true;
			// Defaults to true; parseBoolean turns anything other than "true", in any case, into
			// false.
			String _createServer = config.getProperty("create-mbean-server");
			if (null != _createServer)
				createServer = Boolean.parseBoolean(_createServer);

			// The port defaults to the standard registry port 1099; a value that is not a number
			// throws NumberFormatException out of configure.
			int port = Registry.REGISTRY_PORT;
			boolean create = false;

			String _create = config.getProperty("rmiregistry-create");
			if (null != _create)
				create = Boolean.parseBoolean(_create);

			String _port = config.getProperty("rmiregistry-port");
			if (null != _port)
				port = Integer.parseInt(_port.trim());

			if (port <= 0)
				throw new ConfigurationException(Messages.message("management.1", new Object[] { _port }));

			String hostName = config.getProperty("hostname");
			// A blank hostname falls back to the local host's address as an IP literal.
			if (null == hostName || hostName.trim().length() == 0) {
				try {
					hostName = InetAddress.getLocalHost().getHostAddress();
				} catch (java.io.IOException ioe) {
					throw new ConfigurationException(ioe.getMessage(), ioe);
				}
			}

			// the connector's environment: the jmx.remote.* properties, an authentication among them
			HashMap<String, Object> jmxEnv = new HashMap<String, Object>();
			// Only jmx.remote.* keys reach the connector; either a password file or a login config
			// must be among them, or configuration stops.
			for (String key : config.stringPropertyNames()) {
				if (key.startsWith("jmx.remote."))
					jmxEnv.put(key, config.getProperty(key));
			}
			if (null == jmxEnv.get("jmx.remote.x.password.file") && null == jmxEnv.get("jmx.remote.x.login.config"))
				throw new ConfigurationException(Messages.get("management.21"));

			OMElement nodeManagementDB;
			DataSource dsMD = null;

			// The management database is optional; without it the instance is served but not
			// recorded.
			nodeManagementDB = node.getFirstChildWithName(new QName("management-db"));

			if (null == nodeManagementDB) {
				if (logger.isEnabledFor(Level.INFO))
					logger.info(Messages.get("management.2"));
			} else {
				String type = nodeManagementDB.getAttributeValue(new QName("type"));

				// Only the exact type "jndi" takes this branch; any other type, or none, is read
				// as a jdbc node.
				if (null != type && type.equals("jndi")) {
					OMElement nodeJndi;

					nodeJndi = nodeManagementDB.getFirstChildWithName(new QName("jndi"));

					if (null == nodeJndi)
						throw new ConfigurationException(Messages.get("management.12"));

					String factory = nodeJndi.getAttributeValue(new QName("java.naming.factory.initial"));
					String providerUrl = nodeJndi.getAttributeValue(new QName("java.naming.provider.url"));
					String dsname = nodeJndi.getAttributeValue(new QName("datasource-name"));

					if (null == dsname)
						throw new ConfigurationException(Messages.get("management.12"));

					Hashtable<String, String> dbenv = new Hashtable<String, String>();
					// Unlike the property values above, these use the one-argument conversion, not
					// env; without them InitialContext uses its default environment.
					if (null != factory)
						dbenv.put("java.naming.factory.initial", SystemPropertyConverter.convert(factory));

					if (null != providerUrl)
						dbenv.put("java.naming.provider.url", SystemPropertyConverter.convert(providerUrl));

					try {
						InitialContext ic = new InitialContext(dbenv);
						dsMD = (DataSource) ic.lookup(dsname);
					} catch (NamingException ne) {
						throw new ConfigurationException(ne.getMessage(), ne);
					}

				} else {
					OMElement nodeJdbc;

					nodeJdbc = nodeManagementDB.getFirstChildWithName(new QName("jdbc"));

					if (null == nodeJdbc)
						throw new ConfigurationException(Messages.get("management.12"));

					String driverClassName = nodeJdbc.getAttributeValue(new QName("driverClassName"));
					String url = nodeJdbc.getAttributeValue(new QName("url"));
					String username = nodeJdbc.getAttributeValue(new QName("username"));
					String password = nodeJdbc.getAttributeValue(new QName("password"));
					String encrypt = nodeJdbc.getAttributeValue(new QName("encyrpt"));

					if (null == url || null == username || null == password)
						throw new ConfigurationException(Messages.get("management.13"));

					Properties props = new Properties();

					// A single connection with no idle pool is enough for the few statements run
					// here; auto-commit is off, so the delete and insert below commit or roll back
					// together.
					props.setProperty("initCnt", "0");
					props.setProperty("maxActive", "1");
					props.setProperty("maxIdle", "0");
					props.setProperty("maxWait", "1000");
					props.setProperty("defaultAutoCommit", "false");

					if (null != driverClassName) {
						props.setProperty("driverClassName", driverClassName);
					}

					props.setProperty("url", url);
					props.setProperty("username", username);
					props.setProperty("password", password);

					// The optional encryption attribute is forwarded to the data source as
					// pwd-encrypt.
					if (null != encrypt) {
						props.setProperty("pwd-encrypt", encrypt);
					}

					try {
						dsMD = new JDBCDataSource(props);
					} catch (SQLException sqle) {
						throw new ConfigurationException(sqle.getMessage(), sqle);
					}
				}
			}

			Registry registry = null;
			try {
				// getRegistry only builds a stub without contacting anything, so list() makes a
				// remote call that throws RemoteException when no registry answers on the port.
				Registry r = LocateRegistry.getRegistry(port);
				if (null != r) {
					r.list(); // test registry
					registry = r;
				}
			} catch (java.rmi.RemoteException re) {
				// no reachable registry on this port
			}

			// A registry is created only if none was reachable and creation was asked for; a
			// failure is logged and reported by the check below.
			if (null == registry && create) {
				try {
					// Kept in the static field as well, marking it as owned so that it is released
					// on failure or in destroy.
					registry = MBeanServerInitializer.registry = LocateRegistry.createRegistry(port);
				} catch (java.rmi.RemoteException re) {
					if (logger.isEnabledFor(Level.ERROR))
						logger.error(re.getMessage(), re);
				}
			}

			// The message tells apart a registry that could not be created from one that was
			// absent while creation was off.
			if (null == registry) {
				if (create)
					throw new ConfigurationException(Messages.message("management.4", new Object[] { Integer.toString(port) }));
				else
					throw new ConfigurationException(Messages.message("management.3", new Object[] { Integer.toString(port) }));
			}

			MBeanServer mbs;

			// A new server uses name as its default domain; otherwise the JVM's shared platform
			// server is used and is never released here.
			if (createServer)
				mbs = MBeanServerFactory.createMBeanServer(name);
			else
				mbs = ManagementFactory.getPlatformMBeanServer();

			MBeanServerLocator.registerMBeanServer(mbs);

			String url = new MessageFormat("service:jmx:rmi:///jndi/rmi://{0}:{1}/{2}").format(new Object[] { hostName, Integer.toString(port), name });

			JMXConnectorServer server;

			try {
				server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), jmxEnv, mbs);
				server.start();
				if (logger.isEnabledFor(Level.INFO))
					logger.info(Messages.message("management.6", new Object[] { url }));
			} catch (Exception e) {
				// Undoes the steps above in reverse: the locator entry, the server only if it was
				// created here, and the registry only if it is owned.
				MBeanServerLocator.unregisterMBeanServer();
				if (createServer)
					MBeanServerFactory.releaseMBeanServer(mbs);
				releaseRegistry();
				throw new ConfigurationException(e.getMessage(), e);
			}

			if (null != dsMD) {
				Connection conn = null;
				PreparedStatement stmt = null;

				try {
					conn = dsMD.getConnection();

					boolean isDup = false;
					String dupGroup = null;
					String dupUrl = null;
					String dupStartTime = null;
					String dupTermTime = null;

					// Going by the statements here, RM10_1 holds the name, RM10_2 the group,
					// RM10_3 the URL, RM10_4 the start time and RM10_5 the end time, which is a
					// single space while the instance runs.
					stmt = conn.prepareStatement("SELECT RM10_2, RM10_3, RM10_4, RM10_5 FROM RULESM10 WHERE RM10_1 = ? ");
					stmt.setString(1, name);
					ResultSet rs = stmt.executeQuery();

					if (rs.next()) {
						isDup = true;
						dupGroup = rs.getString(1);
						dupUrl = rs.getString(2);
						dupStartTime = rs.getString(3);
						// trim turns the blank running marker into an empty string, which the
						// check below reads as "never ended".
						dupTermTime = rs.getString(4).trim();
					}

					rs.close();
					stmt.close();

					String startTime = Helper.sysDate() + " " + Helper.sysTime();

					// An earlier row with no end time gets a warning that depends on whether its
					// group differs, its URL differs, or both match; the old row is then deleted
					// either way.
					if (isDup) {
						if (dupTermTime.length() == 0) {
							if (!dupGroup.equals(group)) {
								if (logger.isEnabledFor(Level.WARN))
									logger.warn(Messages.message("management.14", new Object[] { dupStartTime, name }));
							} else {
								if (!dupUrl.equals(url)) {
									if (logger.isEnabledFor(Level.WARN))
										logger.warn(Messages.message("management.15", new Object[] { dupStartTime, name }));
								} else {
									if (logger.isEnabledFor(Level.WARN))
										logger.warn(Messages.message("management.16", new Object[] { dupStartTime, name }));
								}
							}
						}

						stmt = conn.prepareStatement("DELETE FROM RULESM10 WHERE RM10_1 = ?  ");
						stmt.setString(1, name);
						stmt.execute();
						stmt.close();
					}

					// The new row starts with a single space in RM10_5, marking it as running
					// until destroy writes the end time.
					stmt = conn.prepareStatement("INSERT INTO RULESM10( RM10_1, RM10_2, RM10_3, RM10_4, RM10_5 ) VALUES( ?, ?, ?, ?, ' ' ) ");
					stmt.setString(1, name);
					stmt.setString(2, group);
					stmt.setString(3, url);
					stmt.setString(4, startTime);
					stmt.execute();

					conn.commit();

				} catch (Exception e) {
					if (logger.isEnabledFor(Level.ERROR))
						logger.error(e.getMessage(), e);

					if (null != conn) {
						try {
							conn.rollback();
						} catch (SQLException e1) {
						}
					}

					try {
						server.stop();
					} catch (java.io.IOException ioe) {
						if (logger.isEnabledFor(Level.ERROR))
							logger.error(ioe.getMessage(), ioe);
					}

					MBeanServerLocator.unregisterMBeanServer();
					if (createServer)
						MBeanServerFactory.releaseMBeanServer(mbs);
					releaseRegistry();

					throw new com.vallevex.innorulesj.exceptions.RuntimeException(e.getMessage(), e);

				} finally {
					// The statement may already be closed above; under JDBC, closing a closed
					// statement has no effect.
					if (null != stmt) {
						try {
							stmt.close();
						} catch (SQLException e) {
						}
					}

					if (null != conn) {
						try {
							conn.close();
						} catch (SQLException e) {
						}
					}
				}
			}

			// State is published only after every step has succeeded; the non-null url now blocks
			// another configure.
			ds = dsMD;
			MBeanServerInitializer.server = server;
			MBeanServerInitializer.name = name;
			MBeanServerInitializer.group = group;
			MBeanServerInitializer.url = url;
			MBeanServerInitializer.created = createServer ? mbs : null;

			if (logger.isEnabledFor(Level.INFO))
				logger.info(Messages.get("management.8"));
		} catch (RuleRuntimeException rre) {
			if (logger.isEnabledFor(Level.ERROR))
				logger.error(Messages.get("management.9"));

			throw rre;
		}
	}

	@Override
	public void destroy() {
		if (logger.isEnabledFor(Level.INFO))
			logger.info(Messages.get("management.10"));

		// ds is null when no management database was set up or configure never succeeded, and then
		// the record step is skipped.
		if (null != ds) {
			Connection conn = null;
			PreparedStatement stmt = null;

			try {
				conn = ds.getConnection();

				boolean isDup = false;
				String dupGroup = null;
				String dupUrl = null;
				String dupTermTime = null;

				stmt = conn.prepareStatement("SELECT RM10_2, RM10_3, RM10_5 FROM RULESM10 WHERE RM10_1 = ? ");
				stmt.setString(1, name);
				ResultSet rs = stmt.executeQuery();

				if (rs.next()) {
					isDup = true;
					dupGroup = rs.getString(1);
					dupUrl = rs.getString(2);
					dupTermTime = rs.getString(3).trim();
				}

				rs.close();
				stmt.close();

				String endTime = Helper.sysDate() + " " + Helper.sysTime();

				if (isDup) {
					// A non-empty end time means the row was already marked ended, for example by
					// another instance with the same name; after the warning it is overwritten
					// anyway.
					if (dupTermTime.length() > 0) {
						if (!dupGroup.equals(group)) {
							if (logger.isEnabledFor(Level.WARN))
								logger.warn(Messages.message("management.17", new Object[] { dupTermTime, name }));
						} else {
							if (!dupUrl.equals(url)) {
								if (logger.isEnabledFor(Level.WARN))
									logger.warn(Messages.message("management.18", new Object[] { dupTermTime, name }));
							} else {
								if (logger.isEnabledFor(Level.WARN))
									logger.warn(Messages.message("management.19", new Object[] { dupTermTime, name }));
							}
						}
					}

					// The row's group and URL are set to this instance's values along with its end
					// time.
					stmt = conn.prepareStatement("UPDATE RULESM10 SET RM10_2 = ?, RM10_3 = ?, RM10_5 = ? WHERE RM10_1 = ? ");
					stmt.setString(1, group);
					stmt.setString(2, url);
					stmt.setString(3, endTime);
					stmt.setString(4, name);
					stmt.execute();
				} else {
					if (logger.isEnabledFor(Level.WARN))
						logger.warn(Messages.message("management.20", new Object[] { dupTermTime, name }));
				}

				conn.commit();

			} catch (Exception e) {
				if (logger.isEnabledFor(Level.ERROR))
					logger.error(e.getMessage(), e);

				if (null != conn) {
					try {
						conn.rollback();
					} catch (SQLException e1) {
					}
				}
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (SQLException e) {
					}
				}

				if (null != conn) {
					try {
						conn.close();
					} catch (SQLException e) {
					}
				}
			}
		}

		try {
			// server is null when configure never finished, so there is nothing to stop.
			if (null != server)
				server.stop();
		} catch (java.io.IOException ioe) {
			if (logger.isEnabledFor(Level.ERROR))
				logger.error(ioe.getMessage(), ioe);
		}

		try {
			// Unbinding goes through the named context factory, and a naming failure is only
			// logged.
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.vallevex.utility.jndi.IrInitialContextFactory");
			(new InitialContext(env)).unbind("management/MBeanServer");
		} catch (NamingException ne) {
			if (logger.isEnabledFor(Level.ERROR))
				logger.error(ne.getMessage(), ne);
		}

		releaseRegistry();

		if (null != created)
			MBeanServerFactory.releaseMBeanServer(created);

		// Clearing url lets configure run again.
		ds = null;
		created = null;
		server = null;
		name = null;
		group = null;
		url = null;

		if (logger.isEnabledFor(Level.INFO))
			logger.info(Messages.get("management.11"));
	}

	/**
	 * Unexports the RMI registry if this initializer created it.
	 */
	private static void releaseRegistry() {
		// registry is non-null only for a registry this class created; one found already running
		// is never unexported.
		if (null != registry) {
			try {
				// Forced unexport ends the registry even with calls still in progress;
				// NoSuchObjectException means it is already unexported, so it is ignored.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (java.rmi.NoSuchObjectException e) {
			}
			// Reset so that repeated calls from failure paths and destroy do nothing.
			registry = null;
		}
	}
}
