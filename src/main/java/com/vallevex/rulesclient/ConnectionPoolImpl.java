/*
 * Hands out connections of a cluster from an ordered list of server entries, trying each in turn
 * until one yields a connection. Each entry has its own factory, idle list and count of
 * connections out. reserve, release and poll change these under the pool's monitor, and reserve
 * waits on that monitor for a free slot. A connection is handed out wrapped in a proxy whose
 * close() gives the raw connection back through release. Failed entries are skipped until recovery
 * is due. close() stops further hand-outs, and connections already out are closed when given back.
 */
package com.vallevex.rulesclient;

import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The connection pool of a cluster. Its properties, as the cluster initializers build them:
 * <ul>
 * <li>SVRCNT server entries, each n in 1..SVRCNT with SVRn.NAME, SVRn.INTERFACEFACTORYCLASS (the
 * InterfaceFactory, loaded through the given class loader and given initialize("SVRn", props);
 * default {@link #DEFAULT_FACTORY}), SVRn.MAXACTIVE (connections of the entry handed out at once,
 * default 8, 0 = no limit), SVRn.MAXWAIT (milliseconds to block for a free one, default -1 = no
 * limit) and the factory's own SVRn.* properties;</li>
 * <li>POOLTYPE failover: the entries in order, the next one when one fails;</li>
 * <li>WHENEXHAUSTEDACTION block (wait up to MAXWAIT) or fail (at once) when an entry has MAXACTIVE
 * connections out;</li>
 * <li>CHECKCONNECTION yes: a connection is checked with available() before it is handed out;</li>
 * <li>AUTORECOVERY yes: a failed entry is tried again by the first request after
 * RECOVERYCHECKINTERVAL milliseconds; no: it stays out;</li>
 * <li>CALLBACK.*: the CallbackRegistry given to createInterface.</li>
 * </ul>
 * A connection handed out gives itself back to the pool on close().
 */
public class ConnectionPoolImpl implements ConnectionPool {

	/**
	 * Used for an entry that names no SVRn.INTERFACEFACTORYCLASS.
	 */
	public static final String DEFAULT_FACTORY = "com.vallevex.innorulesj.tcpconnector.client.TcpInterfaceFactory";

	private static final Logger logger = Logger.getLogger(ConnectionPoolImpl.class);

	/**
	 * The names array in getServers must hold exactly these item names, since CompositeDataSupport
	 * pairs it with the values by position.
	 */
	private static final CompositeType TYPE_SERVER;

	static {
		// Built once per class; an OpenDataException is rethrown unchecked, so class
		// initialization fails.
		try {
			TYPE_SERVER = new CompositeType("Server", "A server entry of the pool.",
					new String[] { "name", "factoryClass", "maxActive", "active", "idle", "available" },
					new String[] { "Entry name", "InterfaceFactory class", "Connections handed out at most",
							"Connections handed out", "Idle connections", "Not failed" },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, SimpleType.INTEGER,
							SimpleType.INTEGER, SimpleType.BOOLEAN });
		} catch (OpenDataException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private final String name;
	private final String poolType;
	private final String whenExhaustedAction;
	private final boolean checkConnection;
	private final boolean autoRecovery;
	private final long recoveryCheckInterval;
	private final CallbackRegistry callbacks;
	private final Server[] servers;
	/**
	 * Set only by close() and read under the pool's monitor; once it is set, reserve refuses and
	 * release stops keeping connections.
	 */
	private boolean closed;
	private ConnectionPoolMxBeanImpl mxbean;

	/**
	 * POOLTYPE and WHENEXHAUSTEDACTION are checked, ignoring case, before any entry is built, so a
	 * bad value fails without making factories.
	 */
	public ConnectionPoolImpl(String clusterName, Properties props, ClassLoader loader, Properties env)
			throws RulesException {
		name = clusterName;
		poolType = props.getProperty("POOLTYPE", "failover");
		if (!poolType.equalsIgnoreCase("failover")) throw new RulesException(RulesException.CONNECTION,
				"Unknown pool type of cluster '" + name + "': " + poolType);
		whenExhaustedAction = props.getProperty("WHENEXHAUSTEDACTION", "block");
		if (!whenExhaustedAction.equalsIgnoreCase("block") && !whenExhaustedAction.equalsIgnoreCase("fail"))
			throw new RulesException(RulesException.CONNECTION,
					"Unknown when-exhausted action of cluster '" + name + "': " + whenExhaustedAction);
		checkConnection = isYes(props.getProperty("CHECKCONNECTION", "yes"));
		autoRecovery = isYes(props.getProperty("AUTORECOVERY", "yes"));
		recoveryCheckInterval = number(props, "RECOVERYCHECKINTERVAL", "30000");
		callbacks = new CallbackRegistry(props);
		// A missing SVRCNT reads as "0" and fails below; SVRCNT=2 builds SVR1 and SVR2.
		int count = (int) number(props, "SVRCNT", "0");
		if (count < 1) throw new RulesException(RulesException.CONNECTION, "Cluster '" + name + "' has no server entry.");
		servers = new Server[count];
		// If entry k fails, the entries before it are already built; close() destroys their
		// factories, and its null checks skip the slots not yet filled.
		try {
			for (int i = 0; i < count; i++)
				servers[i] = new Server("SVR" + (i + 1), props, loader);
		} catch (RulesException e) {
			close();
			throw e;
		}
	}

	private static boolean isYes(String value) {
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
	}

	/**
	 * Trims before parsing, so " 500 " reads as 500; a value that is not a number becomes a
	 * CONNECTION RulesException that names the key.
	 */
	private long number(Properties props, String key, String def) throws RulesException {
		String value = props.getProperty(key, def).trim();
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new RulesException(RulesException.CONNECTION, "Invalid " + key + " of cluster '" + name + "': " + value, e);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Walks the entries in order. An entry that fails to make a connection is marked failed and
	 * the next one is tried, and the last such failure becomes the cause when none serves. A
	 * RulesException from reserve (exhausted, timed out or closed) leaves the loop at once,
	 * without trying later entries.
	 */
	public RulesInterface getConnection() throws RulesException {
		RulesException failure = null;
		for (int i = 0; i < servers.length; i++) {
			Server server = servers[i];
			if (!server.isDue()) continue;
			reserve(server);
			RulesInterface conn;
			try {
				conn = server.take();
			} catch (RulesException e) {
				// Gives back the slot reserved above so the count of connections out stays right;
				// the entry is then skipped until isDue allows it again.
				release(server, null);
				server.fail(e);
				failure = e;
				continue;
			} catch (RuntimeException e) {
				// An unchecked failure frees the slot but does not mark the entry failed.
				release(server, null);
				throw e;
			}
			// Success clears any earlier failure of this entry.
			server.recover();
			return wrap(server, conn);
		}
		throw new RulesException(RulesException.CONNECTION, "No server of cluster '" + name + "' is available.", failure);
	}

	/**
	 * Counts a connection out for the entry once it is below MAXACTIVE, or at once when MAXACTIVE
	 * is 0 or less. With block it waits on the pool's monitor and is woken by release or close.
	 * With MAXWAIT 500 and no slot freed, it throws once the 500 ms deadline has passed.
	 */
	private synchronized void reserve(Server server) throws RulesException {
		long deadline = System.currentTimeMillis() + server.maxWait;
		while (!closed && server.maxActive > 0 && server.active >= server.maxActive) {
			if (whenExhaustedAction.equalsIgnoreCase("fail")) throw new RulesException(RulesException.CONNECTION,
					"The connections of '" + server.name + "' are exhausted.");
			// With MAXWAIT set, the wait is always positive here, because zero or less throws
			// first; wait(0) happens only for a negative MAXWAIT and waits without limit.
			long wait = server.maxWait < 0 ? 0 : deadline - System.currentTimeMillis();
			if (server.maxWait >= 0 && wait <= 0) throw new RulesException(RulesException.CONNECTION,
					"Timed out waiting for a free connection of '" + server.name + "'.");
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RulesException(RulesException.CONNECTION, "Interrupted while waiting for a connection.", e);
			}
		}
		// The loop also ends when close() sets closed and wakes waiters, so this check stops a
		// slot being counted on a closed pool.
		if (closed) throw new RulesException(RulesException.CONNECTION, "The pool of cluster '" + name + "' is closed.");
		server.active++;
	}

	/**
	 * @return whether conn went back to the idle connections
	 */
	private synchronized boolean release(Server server, RulesInterface conn) {
		// Each reserve is matched by one release, with or without a connection, and notifyAll
		// wakes threads blocked in reserve. A connection that is null, already closed, or returned
		// to a closed pool is not kept; false tells the caller to close it.
		server.active--;
		notifyAll();
		if (conn == null || closed || conn.isClosed()) return false;
		// addFirst paired with removeFirst in poll reuses the most recently returned connection
		// first.
		server.idle.addFirst(conn);
		return true;
	}

	private synchronized RulesInterface poll(Server server) {
		return server.idle.isEmpty() ? null : server.idle.removeFirst();
	}

	/**
	 * The returned flag lets close() give the connection back only once, so a second close does
	 * not lower active again. After close, isClosed is true and available is false. Every method
	 * that declares an exception then throws, while the others still reach the raw connection.
	 */
	private RulesInterface wrap(final Server server, final RulesInterface conn) {
		return (RulesInterface) Proxy.newProxyInstance(RulesInterface.class.getClassLoader(),
				new Class[] { RulesInterface.class }, new InvocationHandler() {
					private volatile boolean returned;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String m = method.getName();
						// args == null matches the no-argument close() of RulesInterface.
						if (m.equals("close") && args == null) {
							synchronized (this) {
								if (returned) return null;
								returned = true;
							}
							if (!release(server, conn)) conn.close();
							return null;
						}
						if (m.equals("isClosed")) return Boolean.valueOf(returned || conn.isClosed());
						if (returned) {
							if (m.equals("available")) return Boolean.FALSE;
							if (method.getExceptionTypes().length > 0)
								throw new RulesException(RulesException.CONNECTION, "The connection is closed.");
						}
						try {
							// Unwrapping InvocationTargetException lets callers see the exception
							// the connection itself threw.
							return method.invoke(conn, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}

	/**
	 * Closes the idle connections and destroys the factories; connections handed out are closed
	 * when they are given back.
	 */
	public void close() {
		// Idle connections are gathered under the lock but closed outside it, so slow closes do
		// not hold up release or reserve; notifyAll wakes waiters so they fail on closed.
		List<RulesInterface> idle = new ArrayList<RulesInterface>();
		synchronized (this) {
			closed = true;
			notifyAll();
			for (int i = 0; i < servers.length; i++) {
				if (servers[i] == null) continue;
				idle.addAll(servers[i].idle);
				servers[i].idle.clear();
			}
		}
		for (int i = 0; i < idle.size(); i++)
			idle.get(i).close();
		// Factories are destroyed only after their idle connections are closed.
		for (int i = 0; i < servers.length; i++)
			if (servers[i] != null) servers[i].factory.destroy();
	}

	/**
	 * The MBean of this pool, made on the first call.
	 */
	public synchronized Object getMxBean() throws NotCompliantMBeanException {
		if (mxbean == null) mxbean = new ConnectionPoolMxBeanImpl();
		return mxbean;
	}

	/**
	 * One server entry. idle and active change only under the pool's monitor; failedAt is volatile
	 * because isDue reads it without the lock.
	 */
	private class Server {
		final String name;
		final String factoryClass;
		final InterfaceFactory factory;
		final int maxActive;
		final long maxWait;
		final LinkedList<RulesInterface> idle = new LinkedList<RulesInterface>();
		int active;
		/** when it failed last, or -1 while it serves */
		volatile long failedAt = -1;

		Server(String prefix, Properties props, ClassLoader loader) throws RulesException {
			// A missing NAME falls back to the prefix, for example SVR1.
			name = props.getProperty(prefix + ".NAME", prefix);
			factoryClass = props.getProperty(prefix + ".INTERFACEFACTORYCLASS", DEFAULT_FACTORY);
			maxActive = (int) number(props, prefix + ".MAXACTIVE", "8");
			maxWait = number(props, prefix + ".MAXWAIT", "-1");
			try {
				// Needs a no-argument constructor; any failure other than a missing class is
				// reported with the second message.
				factory = (InterfaceFactory) Class.forName(factoryClass, true, loader).getDeclaredConstructor()
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RulesException(RulesException.CONNECTION,
						"The interface factory class of '" + name + "' is not found: " + factoryClass, e);
			} catch (Exception e) {
				throw new RulesException(RulesException.CONNECTION,
						"The interface factory of '" + name + "' cannot be made: " + factoryClass, e);
			}
			// Given the prefix so the factory reads its own SVRn.* properties from the same props.
			factory.initialize(prefix, props);
		}

		boolean isDue() {
			// With RECOVERYCHECKINTERVAL 30000 and a failure at time t, AUTORECOVERY lets the
			// first request at t+30000 or later try the entry again; without it, a failed entry is
			// never tried again.
			return failedAt < 0 || autoRecovery && System.currentTimeMillis() - failedAt >= recoveryCheckInterval;
		}

		/**
		 * An idle connection (checked when CHECKCONNECTION says so), or a new one.
		 */
		RulesInterface take() throws RulesException {
			// Each idle connection that fails the check is closed and the next is tried; when none
			// is left, a new one is made and checked the same way.
			for (RulesInterface conn = poll(this); conn != null; conn = poll(this)) {
				if (!checkConnection || conn.available()) return conn;
				conn.close();
			}
			RulesInterface conn = factory.createInterface(callbacks);
			if (checkConnection && !conn.available()) {
				conn.close();
				throw new RulesException(RulesException.CONNECTION, "The connection of '" + name + "' is not available.");
			}
			return conn;
		}

		void fail(RulesException e) {
			failedAt = System.currentTimeMillis();
			if (logger.isEnabledFor(Level.WARN))
				logger.warn("Server entry '" + name + "' of cluster '" + ConnectionPoolImpl.this.name + "' failed: " + e.getMessage(), e);
		}

		void recover() {
			if (failedAt < 0) return;
			failedAt = -1;
			if (logger.isEnabledFor(Level.INFO))
				logger.info("Server entry '" + name + "' of cluster '" + ConnectionPoolImpl.this.name + "' serves again.");
		}
	}

	public interface ConnectionPoolMxBean {
		String getName();

		String getPoolType();

		String getWhenExhaustedAction();

		long getRecoveryCheckInterval();

		CompositeData[] getServers();
	}

	private class ConnectionPoolMxBeanImpl extends NotificationEmitterStandardMBean implements ConnectionPoolMxBean {

		ConnectionPoolMxBeanImpl() throws NotCompliantMBeanException {
			super(ConnectionPoolMxBean.class);
		}

		public String getName() {
			return name;
		}

		public String getPoolType() {
			return poolType;
		}

		public String getWhenExhaustedAction() {
			return whenExhaustedAction;
		}

		public long getRecoveryCheckInterval() {
			return recoveryCheckInterval;
		}

		/**
		 * Each entry is read under the pool's monitor, so its active and idle counts agree with
		 * each other, though different entries are read at different moments.
		 */
		public CompositeData[] getServers() {
			final String[] names = { "name", "factoryClass", "maxActive", "active", "idle", "available" };
			CompositeData[] arr = new CompositeData[servers.length];
			try {
				for (int i = 0; i < servers.length; i++) {
					Server s = servers[i];
					synchronized (ConnectionPoolImpl.this) {
						arr[i] = new CompositeDataSupport(TYPE_SERVER, names, new Object[] { s.name, s.factoryClass,
								Integer.valueOf(s.maxActive), Integer.valueOf(s.active), Integer.valueOf(s.idle.size()),
								Boolean.valueOf(s.failedAt < 0) });
					}
				}
			} catch (OpenDataException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			return arr;
		}

		@Override
		public MBeanNotificationInfo[] getNotificationInfo() {
			// The bean declares no notifications.
			return new MBeanNotificationInfo[0];
		}
	}
}
