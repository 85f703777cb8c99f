/*
 * Builds, starts and publishes a RemoteMBeanServerManager from a "remote-mbs-manager"
 * configuration element. configure reads the name, address, port and request-timeout attributes,
 * creates the manager, instantiates the registration-handler children, starts the manager,
 * registers its MXBean with an MBeanServer found through JNDI, and finally stores it in a static
 * registry that getManager reads. Any failure in configure runs destroy and rethrows; destroy
 * unregisters the MBean, destroys handlers last to first, removes the registry entry and shuts the
 * manager down. Each instance holds at most one manager at a time.
 */
package com.vallevex.management.server;

import com.vallevex.common.util.SystemPropertyConverter;
import java.util.UUID;
import com.vallevex.utility.initializer.Initializer;
import com.vallevex.utility.initializer.impl.ConfigurableMBeanServerRegistrationHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Initializer of a remote MBean server manager.
 * 
 */
public class RemoteMBeanServerManagerInitializer implements Initializer {
	
	private static final Logger logger = Logger.getLogger(RemoteMBeanServerManagerInitializer.class);
	/**
	 * Static, so it is shared by every initializer instance; keys are manager names, and an entry
	 * is only added once startup has succeeded.
	 */
	private static final Map<String, RemoteMBeanServerManager> managers = Collections.synchronizedMap(new HashMap<String, RemoteMBeanServerManager>());
	private RemoteMBeanServerManager manager;
	private javax.management.ObjectName on;
	private final ArrayList<ConfigurableMBeanServerRegistrationHandler> handlers
		= new ArrayList<ConfigurableMBeanServerRegistrationHandler>();
	
	@Override
	public boolean acceptsTag(String tag) {
		return "remote-mbs-manager".equals(tag);
	}
	
	@Override
	public synchronized void configure(OMElement node, Properties env) throws Exception {
		// One configure per instance; destroy clears both fields so the instance can be configured
		// again.
		if (manager != null || on != null) {
			throw new IllegalStateException("Maybe already started.");
		}
		
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info("Starting RemoteMBeanServerManager initialization.");
		}
		try {
			// obtaining attribute values
			String name = node.getAttributeValue(new QName("name"));
			if (name == null) {
				// A missing name becomes a random UUID, so an unnamed manager in practice never
				// collides with another.
				name = UUID.randomUUID().toString();
			} else {
				name = SystemPropertyConverter.convert(name, env);
			}
			// Early duplicate check; a concurrent configure of the same name is still caught by
			// putIfAbsent below.
			if (managers.get(name) != null) {
				throw new Exception("RemoteMBeanServerManage which is named "
						+ name);
			}
			String address = SystemPropertyConverter.convert(node.getAttributeValue(new QName("address")), env);
			String _port = node.getAttributeValue(new QName("port"));
			String _requestTimeoutMillis = node.getAttributeValue(new QName("request-timeout"));
			if (_port == null) {
				throw new Exception("Port is not specified.");
			}
			int port;
			int requestTimeoutMillis;
			try {
				port = Integer.parseInt(SystemPropertyConverter.convert(_port, env));
				if (_requestTimeoutMillis != null) {
					// A missing request-timeout means 0; a negative one such as -1 makes the
					// constructor throw IllegalArgumentException. Values outside the int range
					// fail to parse.
					requestTimeoutMillis = Integer.parseInt(SystemPropertyConverter.convert(_requestTimeoutMillis, env));
				} else {
					requestTimeoutMillis = 0;
				}
				manager = new RemoteMBeanServerManager(name, address, port, requestTimeoutMillis);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			
			// create handlers
			QName qnClass = new QName("class");
			// Handlers are created in document order with a no-argument constructor and configured
			// against the manager and their own element before being added.
			for (Iterator<OMElement> itr = node.getChildrenWithName(new QName("registration-handler")); itr.hasNext(); ) {
				OMElement nodeHandler = itr.next();
				String className = nodeHandler.getAttributeValue(qnClass);
				if (className == null) {
					throw new IllegalArgumentException("RegistrationHandler class is not specified.");
				}
				try {
					@SuppressWarnings("unchecked")
					ConfigurableMBeanServerRegistrationHandler handler
						= ((Class<ConfigurableMBeanServerRegistrationHandler>)Class.forName(className)).newInstance();
					handler.configure(manager, nodeHandler, env);
					manager.addMBeanServerRegistrationHandler(handler);
					handlers.add(handler);
				} catch (ClassCastException e) {
					throw new IllegalArgumentException("RegistrationHandler class must be a subclass of com.vallevex.utility.initializer.impl.ConfigurableMBeanServerRegistrationHandler.");
				} catch (Exception e) {
					throw new IllegalArgumentException("RegistrationHandler creation failure: "
							+ e.getMessage(), e);
				}
			}
			
			// startup
			try {
				// Starting after all handlers are added means every handler is in place when the
				// first onRegister task runs.
				manager.startup();
			} catch (Exception e) {
				throw new Exception("RemoteMBeanServerManager initialization failed. "
						+ e.getMessage(), e);
			}
			
			try {
				Hashtable<String, Object> jndiEnv = new Hashtable<String, Object>();
				jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY,
				    "com.vallevex.utility.jndi.IrInitialContextFactory");
				javax.naming.Context c = new javax.naming.InitialContext(jndiEnv);
				javax.management.MBeanServer mbs = (javax.management.MBeanServer) c.lookup("management/MBeanServer");
				this.on = mbs.registerMBean(manager.getMxBean(),
						new javax.management.ObjectName(MessageFormat.format(
								"InnoRules:category=remote-mbean-server-manager,name={0}",
								name))).getObjectName();
			} catch (Exception e) {
				// An MBean registration failure is only logged: configure still succeeds, and on
				// stays null.
				if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
					logger.error(e.getMessage(), e);
				}
			}
			
			// Published only after startup succeeded; a manager of the same name published
			// meanwhile keeps its place.
			if (managers.putIfAbsent(name, manager) != null) {
				throw new Exception("RemoteMBeanServerManage which is named "
						+ name);
			}
			
			if (logger.isEnabledFor(Level.INFO)) {
				logger.info("RemoteMBeanServerManager initialization succeeded.");
			}
			
		} catch (Exception e) {
			// destroy undoes whatever was set up before the failure; a stopped or null manager is
			// handled by its checks.
			destroy();
			throw e;
		}
		
	}
	
	@Override
	public synchronized void destroy() {
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info("Starting the remote MBean server manager destruction.");
		}
		if (this.on != null) {
			try {
				Hashtable<String, Object> env = new Hashtable<String, Object>();
				env.put(Context.INITIAL_CONTEXT_FACTORY,
				        "com.vallevex.utility.jndi.IrInitialContextFactory");
				javax.naming.Context c = new javax.naming.InitialContext(env);
				javax.management.MBeanServer mbs = (javax.management.MBeanServer) c.lookup("management/MBeanServer");
				mbs.unregisterMBean(this.on);
			} catch (Exception e) {
				if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
					logger.error(e.getMessage(), e);
				}
			}
			this.on = null;
		}
		if (manager != null) {
			// Handlers are destroyed in the reverse of creation order; one failure does not stop
			// the others.
			for (int i = handlers.size() - 1; i >= 0; i--) {
				try {
					handlers.get(i).destroy();
				} catch (Exception e) {
					// ignore destroy errors
				}
			}
			handlers.clear();
			// The two-argument remove only drops the entry while it still maps to this manager, so
			// a manager of the same name published by another initializer stays.
			managers.remove(manager.getName(), manager);
			try {
				manager.shutdown();
			} catch (InterruptedException e) {
				if (logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
					logger.error(e.getMessage(), e);
				}
			}
			manager = null;
		}
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info("The remote MBean server manager destroyed successfully.");
		}
	}
	
	/**
	 * Returns null when no manager with that name has been published.
	 */
	public static RemoteMBeanServerManager getManager(String name) {
		return managers.get(name);
	}
	
}
