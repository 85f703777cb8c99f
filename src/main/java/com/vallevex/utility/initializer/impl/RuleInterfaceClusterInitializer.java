/*
 * Builds rule-interface connection-pool clusters from "irclient-cluster" XML elements. For each
 * element, configure turns the callback and pool settings into a flat Properties set, with keys
 * such as SVR1.NAME and SVRCNT. It then passes that set to initialize, which registers the pool
 * with ClusterManager and exposes it over JMX when an MBean server is found. Names of clusters
 * created successfully are kept in the clusters field, and the JMX names in ons. destroy uses both
 * to unregister the MBeans and remove the pools.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.ruleclient2.Messages;
import com.vallevex.ruleclient2.Release;
import com.vallevex.ruleclient2.ex.SimpleInitializer;
import com.vallevex.rulesclient.ConnectionPoolImpl;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RuleInterfaceClusterInitializer implements Initializer {

	/**
	 * Only the names of clusters whose initialize call succeeded are added here, so destroy never
	 * touches clusters that failed or were skipped.
	 */
	private static final Logger logger = Logger.getLogger(RuleInterfaceClusterInitializer.class);
	private final ArrayList<String> clusters = new ArrayList<String>();
	
	public RuleInterfaceClusterInitializer() {
		super();
	}
	
	/**
	 * Returns the trimmed text of the first child named node, passed through
	 * SystemPropertyConverter.convert with env, or def when no such child exists; a present but
	 * empty child yields the converted empty string rather than def.
	 */
	private String getNodeValue(OMElement parent, String node, String def, Properties env) {
		OMElement elem = parent.getFirstChildWithName(new QName(node));
		return (elem == null ? def : SystemPropertyConverter.convert(elem.getText().trim(), env));
	}
	
	private String getAttributeText(OMElement elem, String attr, String def) {
		String value = elem.getAttributeValue(new QName(attr));
		return (value == null ? def : value.trim());
	}
	
	/**
	 * Clusters are processed one at a time, and a bad cluster is skipped with an error log instead
	 * of aborting the rest. A missing name, missing pools, zero pool elements or a RulesException
	 * from initialize each cause a skip.
	 */
	@SuppressWarnings("unchecked")
	public void configure(OMElement elemRoot, Properties extraEnv) {
		if (logger.isEnabledFor(Level.INFO)) {
			StringBuilder buf = new StringBuilder();
			
			buf.append('\n')
					.append("#################################################\n")
					.append("# ").append(Release.getReleaseInfo()).append(" Installed.\n")
					.append("#################################################\n");
					
			logger.info(buf.toString());
		}
		
		ArrayList<String> clusters = new ArrayList<String>();
		
		// Entries from extraEnv are added after the system properties, so on a key clash
		// extraEnv's value wins.
		Properties env = new Properties();
		env.putAll(System.getProperties());
		env.putAll(extraEnv);
		
		for (Iterator<OMElement> itrCluster = elemRoot.getChildrenWithName(new QName("irclient-cluster")); 
				itrCluster.hasNext(); ) {
			
			Properties clusterProps = new Properties();
			OMElement nodeCluster = itrCluster.next();
			String clusterName = getAttributeText(nodeCluster, "name", null);
			
			if (clusterName == null) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error("Rule interface cluster name is not set.");
				}
				continue;
			}
			
			if (logger.isEnabledFor(Level.INFO)) {
				logger.info(MessageFormat.format("Loading the configuration of the rule interface cluster ''{0}''.", 
						clusterName));
			}
			
			OMElement nodeCallback = nodeCluster.getFirstChildWithName(new QName("callbacks"));
			
			if (nodeCallback != null) {
				OMElement nodeCallbackConfig = 
					nodeCallback.getFirstChildWithName(new QName("config-file"));
				
				// An explicit config-file takes precedence: when it is present, factory-class
				// handlers are not read at all and only ABSOLUTE-CALLBACKCONFIG is set.
				if (nodeCallbackConfig == null) {
					for (Iterator<OMElement> itrHandlers = 
							nodeCallback.getChildrenWithName(new QName("factory-class")); 
							itrHandlers.hasNext(); ) {
						
						OMElement handler = itrHandlers.next();
						
						// Each handler becomes a CALLBACK.<name> entry; a handler without a name
						// attribute yields the key "CALLBACK.", and a later handler with the same
						// name overwrites the earlier one.
						clusterProps.put(
								new StringBuilder("CALLBACK.").append(getAttributeText(handler, "name", "")).toString(), 
								SystemPropertyConverter.convert(handler.getText().trim(), env)
								);
					}
				} 
				else {
					clusterProps.put("ABSOLUTE-CALLBACKCONFIG", nodeCallbackConfig.getText().trim());
				}
				
				// Non-empty entries are joined with the platform path separator and a separator is
				// left after the last one. On Unix, entries "a.jar" and "b.jar" give
				// "a.jar:b.jar:".
				StringBuilder cp = new StringBuilder();
				
				for (Iterator<OMElement> itrCp = 
						nodeCallback.getChildrenWithName(new QName("classpath")); 
						itrCp.hasNext(); ) {
					
					OMElement nodeCp = itrCp.next();
					String classpathEntry = nodeCp.getText().trim();
					
					if (classpathEntry.length() > 0) {
						cp.append(classpathEntry).append(System.getProperty("path.separator"));
					}
				}
				
				if (cp.length() > 0) {
					clusterProps.put("CALLBACKCLASSPATH", cp.toString());
				}
				
				OMElement nodeCallbackSystem = nodeCallback.getFirstChildWithName(new QName("callback-system"));
				
				if (nodeCallbackSystem != null) {
					clusterProps.put("CALLBACKFILEMANAGER-SYSTEM", nodeCallbackSystem.getText().trim());
				}
				
				OMElement nodeCallbackCluster = nodeCallback.getFirstChildWithName(new QName("callback-cluster"));
				
				if (nodeCallbackCluster != null) {
					clusterProps.put("CALLBACKFILEMANAGER-CLUSTER", nodeCallbackCluster.getText().trim());
				}
			}
			
			OMElement nodePools = nodeCluster.getFirstChildWithName(new QName("pools"));
			
			if (nodePools == null) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(MessageFormat.format("Missing configuration of rule interface pools. Cluster name: {0}", clusterName));
				}
				continue;
			}
			
			// Pool-wide settings fall back to these defaults when their child element is absent,
			// for example POOLTYPE "failover" and a RECOVERYCHECKINTERVAL of "30000".
			clusterProps.put("POOLTYPE", getNodeValue(nodePools, "type", "failover", env));
			clusterProps.put("WHENEXHAUSTEDACTION", getNodeValue(nodePools, "when-exhausted-action", "block", env));
			clusterProps.put("AUTORECOVERY", getNodeValue(nodePools, "auto-recovery", "yes", env));
			clusterProps.put("CHECKCONNECTION", getNodeValue(nodePools, "check-connection", "yes", env));
			clusterProps.put("RECOVERYCHECKINTERVAL", getNodeValue(nodePools, "recovery-check-interval", "30000", env));
			
			int i = 0;
			
			for (Iterator<OMElement> itrPool = 
					nodePools.getChildrenWithName(new QName("pool")); 
					itrPool.hasNext(); ) {
				
				OMElement nodePool = itrPool.next();
				// Key prefixes are 1-based while the generated pool names are 0-based. For cluster
				// "c", the second pool gets SVR2.NAME = "c@1".
				String prefix = (new StringBuilder("SVR").append(Integer.toString(i + 1)).append(".").toString());
				clusterProps.put(
						prefix + "NAME", 
						new StringBuilder(clusterName).append('@').append(i).toString()
						);
				String factoryClassName = getNodeValue(nodePool, "factory-class", null, env);
				
				if (factoryClassName != null && factoryClassName.length() > 0) {
					clusterProps.put(
							prefix + "INTERFACEFACTORYCLASS", 
							factoryClassName
							);
				}
				
				for (Iterator<OMElement> itrProp = 
						nodePool.getChildrenWithName(new QName("property")); 
						itrProp.hasNext(); ) {
					
					OMElement nodeProp = itrProp.next();
					
					// Per-pool properties are stored as prefix plus the name attribute, so a
					// property named "host" in the first pool becomes SVR1.host.
					clusterProps.put(
							prefix + getAttributeText(nodeProp, "name", ""), 
							SystemPropertyConverter.convert(nodeProp.getText().trim(), env)
							);
				}
				
				i++;
			}
			
			if (i == 0) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(
							(new MessageFormat(Messages.get("m4"))).format(new Object[] { clusterName })
							);
				}
			}
			else {
				// SVRCNT tells the pool how many SVRn prefixes to read; it is set only when at
				// least one pool element was found.
				clusterProps.setProperty("SVRCNT", Integer.toString(i));
			
				try {
					if (logger.isEnabledFor(Level.INFO)) {
						logger.info(MessageFormat.format("Creating rule interface cluster ''{0}''.", clusterName));
					}
					
					initialize(clusterName, clusterProps, env);
					clusters.add(clusterName);
					
					if (logger.isEnabledFor(Level.INFO)) {
						logger.info(
								(new MessageFormat(Messages.get("m6"))).format(new Object[] {clusterName})
								);
					}
				} catch (RulesException re) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error(re.getMessage(), re);
					}
				}
			}
		}
		
		// The field is updated once, after every cluster element has been handled.
		this.clusters.addAll(clusters);
	}
	
	/**
	 * JMX object names of registered pool MXBeans, keyed by pool.getName(); destroy looks entries
	 * up by cluster name.
	 */
	private final HashMap<String, ObjectName> ons = new HashMap<String, ObjectName>();
	
	/**
	 * The pool is added to ClusterManager before JMX registration. If registration then fails with
	 * a JMException, RuntimeException or Error, the pool is removed again so no half-registered
	 * cluster remains; a JMException is rethrown as a RulesException. Without an MBean server the
	 * pool stays registered with no MBean.
	 */
	public void initialize(String clusterName, Properties props, Properties env) throws RulesException {
		ConnectionPoolImpl pool = new ConnectionPoolImpl(clusterName, props, 
				SimpleInitializer.class.getClassLoader(), env);
		ClusterManager.get().put(pool, false);
		
		final MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
		
		if (mbs != null) {
			try {
				final ObjectName name = new ObjectName( 
						Messages.message("m10", new Object[] { ObjectName.quote(pool.getName()) })
						);
				final ObjectName on = mbs.registerMBean(pool.getMxBean(), name).getObjectName();
				
				ons.put(pool.getName(), on);
			} catch (JMException jme) {
				ClusterManager.get().remove(pool.getName());
				throw new RulesException(jme.getMessage(), jme);
			} catch (RuntimeException re) {
				ClusterManager.get().remove(pool.getName());
				throw re;
			} catch (Error e) {
				ClusterManager.get().remove(pool.getName());
				throw e;
			}
		}
	}

	/**
	 * Works through each recorded cluster. A JMX unregistration failure is only logged and still
	 * lets the pool be removed from ClusterManager. A RulesException from removal is logged, and
	 * the loop moves on to the next cluster.
	 */
	public void destroy() {
		for (String clusterName : clusters) {
			try {
				final MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
				
				if (mbs != null) {
					try {
						final ObjectName on = ons.remove(clusterName);
						
						if (on != null) {
							mbs.unregisterMBean(on);
						}
					} catch (JMException e) {
						if (logger.isEnabledFor(Level.ERROR)) {
							logger.error(e.getMessage(), e);
						}
					}
				}
				ClusterManager.get().remove(clusterName);
			} catch (RulesException e) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.warn(
							(new MessageFormat(Messages.get("m3")))
								.format(new Object[] { e.getMessage() }), 
							e
							);
				}
			}
		}
	}
	
	public boolean acceptsTag(String tag) {
		return tag.equals("irclient-clusters");
	}
}
