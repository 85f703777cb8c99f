package com.vallevex.utility.log.log4j;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An appender that writes to a database from a thread of its own. append() queues the message of
 * each event that isLoggableEvent accepts; a daemon thread takes all that is queued as one batch
 * and hands it to logToDB on one JDBC connection (auto-commit off), then commits, or rolls back
 * when logToDB fails (that batch is dropped and the connection made anew for the next one).
 * close() writes what is still queued and stops the thread; it also runs when the JVM stops.
 * <p>
 * Parameters: DataSource, the JNDI name of a DataSource (looked up with InitialContextFactory when
 * given, at the first batch); or Driver, URL, User and Password.
 */
public abstract class AsyncJdbcAppender extends AppenderSkeleton {

	private static final Logger logger = Logger.getLogger(AsyncJdbcAppender.class);

	private String dataSource;
	private String initialContextFactory;
	private String driver;
	private String url;
	private String user;
	private String password;

	private final LinkedList queue = new LinkedList();
	private boolean stopping;
	private Thread writer;
	private Thread shutdownHook;
	private Connection conn;

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return whether the event's message is one that logToDB writes
	 */
	protected abstract boolean isLoggableEvent(LoggingEvent event);

	/**
	 * Writes a batch of messages; the caller commits.
	 */
	protected abstract void logToDB(Connection conn, LinkedList messages) throws Exception;

	public boolean requiresLayout() {
		return false;
	}

	public void activateOptions() {
		writer = new Thread(getClass().getName() + "-" + getName()) {
			public void run() {
				write();
			}
		};
		writer.setDaemon(true);
		writer.start();
		shutdownHook = new Thread(getClass().getName() + "-" + getName() + "-close") {
			public void run() {
				close();
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	protected void append(LoggingEvent event) {
		if (!isLoggableEvent(event)) return;
		synchronized (queue) {
			queue.add(event.getMessage());
			queue.notifyAll();
		}
	}

	public void close() {
		synchronized (this) {
			if (closed) return;
			closed = true;
		}
		synchronized (queue) {
			stopping = true;
			queue.notifyAll();
		}
		if (writer != null) {
			try {
				writer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {
				// The JVM is stopping; the hook has run or runs now.
			}
		}
	}

	/**
	 * The writer thread: a batch whenever something is queued, until close() has been called and
	 * the queue is empty.
	 */
	private void write() {
		for (;;) {
			LinkedList batch;
			synchronized (queue) {
				while (queue.isEmpty() && !stopping) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						stopping = true;
					}
				}
				if (queue.isEmpty()) break;
				batch = new LinkedList(queue);
				queue.clear();
			}
			try {
				if (conn == null) {
					conn = connect();
					conn.setAutoCommit(false);
				}
				logToDB(conn, batch);
				conn.commit();
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.ERROR))
					logger.error("Appender '" + getName() + "': " + batch.size() + " events are not written: " + e.getMessage(), e);
				closeConnection(true);
			}
		}
		closeConnection(false);
	}

	private Connection connect() throws Exception {
		if (dataSource != null && dataSource.length() > 0) {
			Hashtable env = new Hashtable();
			if (initialContextFactory != null && initialContextFactory.length() > 0)
				env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
			return ((DataSource) new InitialContext(env).lookup(dataSource)).getConnection();
		}
		if (driver != null && driver.length() > 0) Class.forName(driver);
		Properties info = new Properties();
		if (user != null) info.setProperty("user", user);
		if (password != null) info.setProperty("password", password);
		return DriverManager.getConnection(url, info);
	}

	private void closeConnection(boolean rollback) {
		if (conn == null) return;
		try {
			if (rollback) conn.rollback();
		} catch (SQLException e) {
			// The connection is given up anyway.
		}
		try {
			conn.close();
		} catch (SQLException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn("Appender '" + getName() + "': " + e.getMessage(), e);
		}
		conn = null;
	}
}
