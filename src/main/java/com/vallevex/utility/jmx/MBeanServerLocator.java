package com.vallevex.utility.jmx;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Publishes the MBean server of this process under the JNDI name "management/MBeanServer" in the
 * default namespace of IrInitialContextFactory.
 */
public final class MBeanServerLocator {

	public static final String JNDI_NAME = "management/MBeanServer";

	private MBeanServerLocator() {
	}

	private static Context context() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallevex.utility.jndi.IrInitialContextFactory");
		return new InitialContext(env);
	}

	public static void registerMBeanServer(MBeanServer mbs) throws NamingException {
		context().rebind(JNDI_NAME, mbs);
	}

	public static void unregisterMBeanServer() {
		try {
			context().unbind(JNDI_NAME);
		} catch (NamingException e) {
			// Nothing is registered.
		}
	}

	/**
	 * @return the registered MBean server, or null when none is registered
	 */
	public static MBeanServer locateMBeanServer() {
		try {
			return (MBeanServer) context().lookup(JNDI_NAME);
		} catch (NamingException e) {
			return null;
		}
	}
}
