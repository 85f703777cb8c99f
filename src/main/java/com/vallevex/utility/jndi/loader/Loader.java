package com.vallevex.utility.jndi.loader;

import com.vallevex.utility.jdbc.JDBCDataSource;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Creates the resources of a configuration and binds them into a naming context. A resource of type
 * javax.sql.DataSource is a {@link JDBCDataSource} made from the resource's properties, and it is
 * registered as the MBean "category=jndi,name=&lt;jndi-name&gt;" of the JMX domain below while an
 * MBean server is located; any other type is a class with a public (Properties) or no-arg
 * constructor.
 */
public abstract class Loader {

	private static final Logger logger = Logger.getLogger(Loader.class);

	private final Map<Object, ObjectName> mbeans = new IdentityHashMap<Object, ObjectName>();

	public abstract void load(Context ctx, Properties props, Properties env) throws Exception;

	public abstract void unload();

	protected Object createAndBind(Context ctx, String name, String type, OMElement node, Properties props)
			throws ObjectCreationException, NamingException {
		if (name == null || type == null)
			throw new ObjectCreationException("A resource needs 'jndi-name' and 'jndi-type': " + name);
		Object obj;
		try {
			if (type.equals("javax.sql.DataSource")) {
				obj = new JDBCDataSource(props);
			} else {
				Class<?> clazz = Class.forName(type);
				Constructor<?> ctor;
				try {
					ctor = clazz.getConstructor(Properties.class);
					obj = ctor.newInstance(props);
				} catch (NoSuchMethodException e) {
					obj = clazz.getConstructor().newInstance();
				}
			}
		} catch (Exception e) {
			throw new ObjectCreationException("Cannot create the resource '" + name + "' of type '" + type + "': " + e.getMessage(), e);
		}
		try {
			ctx.bind(name, obj);
		} catch (NamingException e) {
			destroy(name, obj);
			throw e;
		}

		if (obj instanceof JDBCDataSource) {
			MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
			if (mbs != null) {
				try {
					ObjectName on = mbs.registerMBean(((JDBCDataSource) obj).getMxBean(),
							new ObjectName("InnoRules:category=jndi,name=" + name)).getObjectName();
					synchronized (mbeans) {
						mbeans.put(obj, on);
					}
				} catch (Exception e) {
					if (logger.isEnabledFor(Level.WARN)) logger.warn("Cannot register the MBean of '" + name + "': " + e.getMessage(), e);
				}
			}
		}
		return obj;
	}

	protected void unbindAndDestroy(Context ctx, String name, Object obj) {
		try {
			ctx.unbind(name);
		} catch (NamingException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
		}
		ObjectName on;
		synchronized (mbeans) {
			on = mbeans.remove(obj);
		}
		if (on != null) {
			MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
			try {
				if (mbs != null) mbs.unregisterMBean(on);
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
			}
		}
		destroy(name, obj);
	}

	/**
	 * Closes the object if it has a close() method.
	 */
	private void destroy(String name, Object obj) {
		try {
			Method close = obj.getClass().getMethod("close");
			close.invoke(obj);
		} catch (NoSuchMethodException e) {
			// Nothing to release.
		} catch (Exception e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn("Cannot close '" + name + "': " + e.getMessage(), e);
		}
	}
}
