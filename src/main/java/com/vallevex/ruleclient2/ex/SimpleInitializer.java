package com.vallevex.ruleclient2.ex;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.ruleclient2.Messages;
import com.vallevex.ruleclient2.Release;
import com.vallevex.rulesclient.ConnectionPool;
import com.vallevex.rulesclient.ConnectionPoolImpl;
import com.vallevex.rulesclient.RulesException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Initializer class from both Servlet container and Framework for users.
 * 
 * <p>
 * This class is not servlets specific but user can use it for initialization of
 * connection pools regardless of runtime environment. The most benefit of using
 * this class is in initialization from XML configuration file.
 * </p>
 */
public class SimpleInitializer {

	private static final Logger logger = Logger.getLogger(SimpleInitializer.class);

	/**
	 * Initialize connection pools from specified configuration file.
	 * 
	 * @param configPath
	 *            -- path for XML configuration file.
	 * @return List of the name of inititalized pools.
	 * @throws RulesException
	 *             -- any exception occured at initialize.
	 */
	public static List initialize(String configPath) throws RulesException {
		return initialize(configPath, new Properties());
	}

	/**
	 * Initialize connection pools from specified configuration file.
	 * 
	 * @param configPath
	 *            -- path for XML configuration file.
	 * @param env
	 *            -- environment variables.
	 * @return List of the name of inititalized pools.
	 * @throws RulesException
	 *             -- any exception occured at initialize.
	 */
	public static List initialize(String configPath, Properties env) throws RulesException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(configPath));
			return initialize(in, env);
		} catch (Exception ioe) {
			throw new RulesException(ioe.getMessage(), ioe);
		} finally {
			// A failure on close is ignored, so it cannot replace the result or the original
			// exception.
			if (in != null)
				try {
					in.close();
				} catch (IOException ioe) {
				}
		}
	}

	private static String getNodeValue(OMElement parent, String node, String def, Properties env) {
		OMElement elem = parent.getFirstChildWithName(new QName(node));
		// A missing element yields def. Element text is trimmed and has property references
		// expanded against env.
		return (elem == null) ? def : SystemPropertyConverter.convert(elem.getText().trim(), env);
	}

	private static String getAttributeText(OMElement elem, String attr, String def) {
		String value = elem.getAttributeValue(new QName(attr));
		// Attribute values are trimmed but never property-expanded.
		return value == null ? def : value.trim();
	}

	/**
	 * Initialize connection pools from XML input stream.
	 * 
	 * @param in
	 *            -- an InputStream contains XML configuration data.
	 * @param _env
	 *            -- a Properties contains environment variables.
	 * @return List of the name of inititalized pools.
	 */
	public static List initialize(InputStream in, Properties _env) throws XMLStreamException {
		// The banner is logged on every call while INFO is enabled.
		if (logger.isEnabledFor(Level.INFO)) {
			// Print logo of InnoRules.
			StringBuilder buf = new StringBuilder();
			buf.append('\n')
					.append("#################################################\n")
					.append("# ")
					.append(Release.getReleaseInfo())
					.append(" Installed.\n")
					.append("#################################################\n");
			logger.info(buf.toString());
		}
		ArrayList clusters = new ArrayList();
		Properties env = new Properties();
		// System properties go in first, so caller entries with the same name override them.
		env.putAll(System.getProperties());
		env.putAll(_env);
		XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(SimpleInitializer.class);
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		StAXOMBuilder builder = new StAXOMBuilder(reader);
		OMElement nodeRoot = builder.getDocumentElement();
		// Only direct children of the root named irclient-cluster are read. Any other element is
		// ignored.
		Iterator itrCluster = nodeRoot.getChildrenWithName(new QName("irclient-cluster"));
		while (itrCluster.hasNext()) {
			Properties clusterProps = new Properties();
			OMElement nodeCluster = (OMElement) itrCluster.next();
			String clusterName = getAttributeText(nodeCluster, "name", null);
			// A cluster without a name is logged and skipped, and it is left out of the returned
			// list.
			if (clusterName == null) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(Messages.get("m1"));
				}
				continue;
			}
			if (logger.isEnabledFor(Level.INFO)) {
				logger.info(new MessageFormat(Messages.get("m8")).format(new Object[] { clusterName }));
			}
			// Defaults to true. Any value other than "true" (in any case) gives false, so "yes"
			// means false here.
			boolean isolated = Boolean.parseBoolean(getNodeValue(nodeCluster, "isolated", "true", env));
			OMElement nodeCallback = nodeCluster.getFirstChildWithName(new QName("callbacks"));
			if (nodeCallback != null) {
				OMElement nodeCallbackConfig = nodeCallback.getFirstChildWithName(new QName("config-file"));
				// A config-file element takes precedence: factory-class entries are then ignored
				// and its text is stored unexpanded. Otherwise each factory-class goes under
				// "CALLBACK.<name>", and a missing name gives the key "CALLBACK.".
				if (nodeCallbackConfig == null) {
					for (Iterator itrHandlers = nodeCallback.getChildrenWithName(new QName("factory-class")); itrHandlers
							.hasNext();) {
						OMElement handler = (OMElement) itrHandlers.next();
						clusterProps.put(
								"CALLBACK." + getAttributeText(handler, "name", ""),
								SystemPropertyConverter.convert(handler.getText().trim(), env));
					}

				} else {
					clusterProps.put("ABSOLUTE-CALLBACKCONFIG", nodeCallbackConfig.getText().trim());
				}
				StringBuilder cp = new StringBuilder();
				// Non-empty entries are each followed by the platform path separator. For example,
				// "a.jar" and "b.jar" give "a.jar:b.jar:" on Unix.
				for (Iterator itrCp = nodeCallback.getChildrenWithName(new QName("classpath")); itrCp.hasNext();) {
					OMElement nodeCp = (OMElement) itrCp.next();
					String _cp = nodeCp.getText().trim();
					if (_cp.length() > 0) {
						cp.append(_cp).append(System.getProperty("path.separator"));
					}
				}

				// CALLBACKCLASSPATH is set only when at least one non-empty entry exists.
				if (cp.length() > 0) {
					clusterProps.put("CALLBACKCLASSPATH", cp.toString());
				}
			}
			OMElement nodePools = nodeCluster.getFirstChildWithName(new QName("pools"));
			// A cluster without a pools element is logged and skipped.
			if (nodePools == null) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(new MessageFormat(Messages.get("m2")).format(new Object[] { clusterName }));
				}
				continue;
			}
			// Cluster-wide settings, with defaults for absent elements. Values are strings, passed
			// on unvalidated.
			clusterProps.put("POOLTYPE", getNodeValue(nodePools, "type", "failover", env));
			clusterProps.put("WHENEXHAUSTEDACTION", getNodeValue(nodePools, "when-exhausted-action", "block", env));
			clusterProps.put("AUTORECOVERY", getNodeValue(nodePools, "auto-recovery", "yes", env));
			clusterProps.put("CHECKCONNECTION", getNodeValue(nodePools, "check-connection", "yes", env));
			clusterProps.put("RECOVERYCHECKINTERVAL", getNodeValue(nodePools, "recovery-check-interval", "30000", env));
			// Parsed like isolated: only "true" (in any case) selects the old implementation.
			boolean useOldPool = Boolean.valueOf(getNodeValue(nodePools, "use-old-pool", "false", env));
			int i = 0;
			for (Iterator itrPool = nodePools.getChildrenWithName(new QName("pool")); itrPool.hasNext();) {
				OMElement nodePool = (OMElement) itrPool.next();
				// Keys count from 1 but names count from 0. The first pool of cluster "c" gives
				// SVR1.NAME = "c@0".
				String prefix = "SVR" + (i + 1) + ".";
				clusterProps.put(prefix + "NAME",
						clusterName + '@' + i);
				String factoryClassName = getNodeValue(nodePool, "factory-class", null, env);
				// An absent or empty factory-class leaves the key unset.
				if (factoryClassName != null && factoryClassName.length() > 0) {
					clusterProps.put(
							prefix + "INTERFACEFACTORYCLASS",
							factoryClassName);
				}
				for (Iterator itrProp = nodePool.getChildrenWithName(new QName("property")); itrProp.hasNext();) {
					OMElement nodeProp = (OMElement) itrProp.next();
					// Stored under the server prefix, so <property name="host"> in the second pool
					// becomes SVR2.host. A repeated name overwrites the earlier value.
					clusterProps.put(
							prefix + getAttributeText(nodeProp, "name", ""),
							SystemPropertyConverter.convert(nodeProp.getText().trim(), env));
				}

				i++;
			}

			// A cluster with no pool element is logged and skipped.
			if (i == 0) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error((new MessageFormat(Messages.get("m4"))).format(new Object[] { clusterName }));
				}
				continue;
			}
			// SVRCNT equals the number of SVRn prefixes written above.
			clusterProps.setProperty("SVRCNT", Integer.toString(i));
			try {
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(new MessageFormat(Messages.get("m7")).format(new Object[] { clusterName }));
				}
				// A name is added only after its pool is registered. A failed cluster is logged
				// and skipped, so the list may be shorter than the configuration.
				if (!useOldPool) {
					initialize(clusterName, clusterProps, env, isolated);
				} else {
					initializeOld(clusterName, clusterProps, env, isolated);
				}
				clusters.add(clusterName);
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(new MessageFormat(Messages.get("m6")).format(new Object[] { clusterName }));
				}
			} catch (RulesException re) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(re.getMessage(), re);
				}
				continue;
			}
		}
		return clusters;
	}

	/**
	 * Initialize InnoRules connection pool.
	 * 
	 * @param clusterName
	 *            -- cluster name of connection pool.
	 * @param props
	 *            -- a Properties instance contains connection properties.
	 * @param isolated
	 *            -- set the connection pool to isolated or not.
	 * @throws RulesException
	 *             -- fails to initialize the connection pool.
	 */
	public static void initialize(String clusterName, Properties props, Properties env, boolean isolated)
			throws RulesException {
		// The pool receives this class's class loader and the merged environment.
		ConnectionPoolImpl pool = new ConnectionPoolImpl(clusterName, props, SimpleInitializer.class.getClassLoader(),
				env);
		ClusterManager.get().put(pool, isolated);
	}

	/**
	 * Initialize old implementation of InnoRules connection pool.
	 * 
	 * @param clusterName
	 *            -- cluster name of connection pool.
	 * @param props
	 *            -- a Properties instance contains connection properties.
	 * @param isolated
	 *            -- set the connection pool to isolated or not.
	 * @throws RulesException
	 *             -- fails to initialize the connection pool.
	 */
	public static void initializeOld(String clusterName, Properties props, Properties env, boolean isolated)
			throws RulesException {
		ConnectionPool pool = new com.vallevex.rulesclient.old.ConnectionPoolImpl(clusterName, props,
				SimpleInitializer.class.getClassLoader(), env);
		ClusterManager.get().put(pool, isolated);
	}

	/**
	 * Uninitialize connection pool.
	 * 
	 * @param clusterName
	 *            -- cluster name of connection pool.
	 */
	public static void uninitialize(String clusterName) throws RulesException {
		ClusterManager.get().remove(clusterName);
	}

}
