/*
 * Pools JDBC connections opened through DriverManager. getConnection counts a slot as active while
 * holding this DataSource's monitor, waiting while maxActive slots are taken, then takes an idle
 * connection or opens a new one outside the lock and hands out a proxy. Closing the proxy rolls
 * back uncommitted work and calls release(), which frees the slot, wakes waiters and keeps the
 * connection idle or has it closed. The active count and closed flag are read and written under
 * the monitor; the MBean is made on demand and reports connections that cannot be made.
 */
package com.vallevex.utility.jdbc;

import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedList;
import java.util.Properties;

import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A small pooled DataSource over DriverManager. Keys: driverClassName, url, username, password,
 * initCnt (connections opened at start), maxActive (connections handed out at once, 0 = no limit),
 * maxIdle (connections kept for reuse), maxWait (milliseconds to wait for a free connection, -1 =
 * no limit) and defaultAutoCommit. A connection that cannot be made is sent as a "connect-fail"
 * notification by its MBean, once one has been asked for.
 */
public class JDBCDataSource implements DataSource {

	private static final Logger logger = Logger.getLogger(JDBCDataSource.class);

	private final String url;
	private final Properties info = new Properties();
	private final int maxActive;
	private final int maxIdle;
	private final long maxWait;
	private final boolean defaultAutoCommit;
	/**
	 * Connections given back and kept for reuse, at most maxIdle of them; getConnection takes from
	 * the front and release adds at the end.
	 */
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	/**
	 * Slots handed out and not yet given back, counted before the connection is opened; capped by
	 * maxActive when that is positive.
	 */
	private int active;
	private boolean closed;
	/**
	 * Null until getMxBean is first called; connect reads it under the monitor.
	 */
	private JDBCDataSourceMxBeanImpl mxbean;
	private PrintWriter logWriter;
	private int loginTimeout;

	public JDBCDataSource(Properties props) throws SQLException {
		url = props.getProperty("url");
		if (url == null || url.length() == 0) throw new SQLException("'url' is not specified.");
		// A pwd-encrypt of true is refused with an SQLException, not passed on to the driver.
		if ("true".equalsIgnoreCase(props.getProperty("pwd-encrypt")))
			throw new SQLException("Encrypted passwords are not supported.");
		String driver = props.getProperty("driverClassName");
		if (driver != null && driver.length() > 0) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver class not found: " + driver, e);
			}
		}
		// DriverManager takes the login as the "user" and "password" properties, so the configured
		// username is stored under "user".
		if (props.getProperty("username") != null) info.setProperty("user", props.getProperty("username"));
		if (props.getProperty("password") != null) info.setProperty("password", props.getProperty("password"));
		maxActive = Integer.parseInt(props.getProperty("maxActive", "8"));
		// Defaults to maxActive: with maxActive 8 and no maxIdle, up to 8 are kept; with maxActive
		// 0, nothing is kept idle and initCnt opens none.
		maxIdle = Integer.parseInt(props.getProperty("maxIdle", Integer.toString(maxActive)));
		maxWait = Long.parseLong(props.getProperty("maxWait", "-1"));
		defaultAutoCommit = Boolean.valueOf(props.getProperty("defaultAutoCommit", "true")).booleanValue();

		int initCnt = Integer.parseInt(props.getProperty("initCnt", "0"));
		try {
			// Opens the smaller of initCnt and maxIdle, so initCnt 5 with maxIdle 3 opens 3.
			for (int i = 0; i < initCnt && i < maxIdle; i++)
				idle.add(connect());
		} catch (SQLException e) {
			// Closes the connections already opened before the failure is rethrown.
			close();
			throw e;
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The MBean of this DataSource, created on the first call.
	 */
	public synchronized NotificationEmitterStandardMBean getMxBean() throws NotCompliantMBeanException {
		if (mxbean == null) mxbean = new JDBCDataSourceMxBeanImpl();
		return mxbean;
	}

	private Connection connect() throws SQLException {
		try {
			return DriverManager.getConnection(url, info);
		} catch (SQLException e) {
			JDBCDataSourceMxBeanImpl mb;
			// mxbean is set under the same monitor in getMxBean; the notification itself is sent
			// after the lock is let go.
			synchronized (this) {
				mb = mxbean;
			}
			// A failure before any MBean has been asked for is only thrown, not notified.
			if (mb != null) mb.sendNotification("connect-fail", e.getMessage());
			throw e;
		}
	}

	public Connection getConnection() throws SQLException {
		Connection conn = null;
		synchronized (this) {
			// The deadline is fixed once so that repeated wake-ups do not extend it; with a
			// negative maxWait it is unused.
			long deadline = System.currentTimeMillis() + maxWait;
			// A loop, because notifyAll wakes every waiter and another may take the freed slot
			// first; maxActive of 0 or less never waits, and a closed pool leaves the loop to
			// throw below.
			while (!closed && maxActive > 0 && active >= maxActive) {
				// wait(0) waits until notified; with maxWait 500, a waiter woken after 200 ms
				// waits 300 more.
				long wait = maxWait < 0 ? 0 : deadline - System.currentTimeMillis();
				if (maxWait >= 0 && wait <= 0) throw new SQLException("Timeout waiting for a free connection: " + url);
				try {
					wait(wait);
				} catch (InterruptedException e) {
					throw new SQLException("Interrupted while waiting for a connection.", e);
				}
			}
			if (closed) throw new SQLException("The DataSource is closed: " + url);
			// The slot is taken before the lock is let go, so other callers count it while the
			// connection is opened outside the lock.
			active++;
			if (!idle.isEmpty()) conn = idle.removeFirst();
		}
		try {
			// An idle connection that has closed in the meantime is replaced by a new one.
			if (conn == null || conn.isClosed()) conn = connect();
			// Set on every handout, because the previous borrower may have changed it.
			conn.setAutoCommit(defaultAutoCommit);
		} catch (SQLException e) {
			// Frees the slot taken above without keeping anything idle; the failing connection is
			// then closed.
			release(null);
			if (conn != null) closeQuietly(conn);
			throw e;
		}
		return wrap(conn);
	}

	/**
	 * Opens a new connection with the given login straight through DriverManager: it is not
	 * counted in active, not wrapped, and gets no defaultAutoCommit.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", username);
		p.setProperty("password", password);
		return DriverManager.getConnection(url, p);
	}

	private static void closeQuietly(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when conn was added to the idle list; false for null, a closed pool or a
	 * full idle list, and the caller must then close conn itself.
	 */
	private synchronized boolean release(Connection conn) {
		active--;
		notifyAll();
		if (conn != null && !closed && idle.size() < maxIdle) {
			idle.add(conn);
			return true;
		}
		return false;
	}

	private Connection wrap(final Connection conn) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					// Set by the first close; after it only close and isClosed are answered, other
					// calls throw.
					private boolean returned;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("close")) {
							if (!returned) {
								returned = true;
								try {
									// Uncommitted work is rolled back so the next borrower does
									// not inherit it; if the rollback fails the connection is
									// closed instead of pooled.
									if (!conn.isClosed() && !conn.getAutoCommit()) conn.rollback();
								} catch (SQLException e) {
									release(null);
									closeQuietly(conn);
									throw e;
								}
								// A connection the pool does not keep is closed for real.
								if (!release(conn)) conn.close();
							}
							return null;
						}
						// Reports true once given back, even though the underlying connection may
						// sit open in the idle list.
						if (name.equals("isClosed")) return Boolean.valueOf(returned || conn.isClosed());
						if (returned) throw new SQLException("The connection is closed.");
						try {
							return method.invoke(conn, args);
						} catch (InvocationTargetException e) {
							// Rethrows what the connection threw, so callers see its SQLException
							// rather than a reflection wrapper.
							throw e.getTargetException();
						}
					}
				});
	}

	/**
	 * Closes the idle connections; connections in use are closed when they are given back.
	 */
	public void close() {
		synchronized (this) {
			// Setting the flag and waking waiters under the monitor makes every waiting
			// getConnection leave its loop and throw.
			closed = true;
			notifyAll();
		}
		// Connections still in use are closed later, when release returns false for them.
		for (Connection conn : idle)
			closeQuietly(conn);
		idle.clear();
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to types this object itself implements; nothing further is wrapped.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	public interface JDBCDataSourceMxBean {
		String getUrl();
	}

	private class JDBCDataSourceMxBeanImpl extends NotificationEmitterStandardMBean implements JDBCDataSourceMxBean {
		JDBCDataSourceMxBeanImpl() throws NotCompliantMBeanException {
			super(JDBCDataSourceMxBean.class);
		}

		public String getUrl() {
			return url;
		}

		@Override
		public MBeanNotificationInfo[] getNotificationInfo() {
			// Declares the one notification type, "connect-fail", that connect() sends.
			return new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { "connect-fail" },
					"javax.management.Notification", "A connection to the database could not be made.") };
		}
	}
}
