/*
 * Keeps the two rule systems and the ordered listener list, which initialize fills and which must
 * be filled before change can find a system. change takes the LockManager lock of the system name,
 * then the listener list's monitor. Changes on both systems therefore run one at a time, and
 * destroy cannot empty the list during one. The TIMESTAMP held in memory changes only after a
 * commit. Runtime exceptions from listeners during rollback or destroy are logged, and the
 * remaining listeners still run.
 */
package com.vallevex.innorulesj.builder;

import com.vallevex.innorulesj.repository.jdbc.LoadSystemProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The builder service of an Option: its development and production systems on the rule databases
 * that their rule-db names in JNDI, and its rule-change listeners, created and given init() in the
 * configured order. A rule change runs on the calling thread, holding the lock of its system:
 * the new TIMESTAMP and a history row are written in a transaction; each listener prepares on it
 * in order; the transaction is committed, then every listener is told. A listener that throws or
 * answers false stops the change: the listeners prepared before it (and the one that answered
 * false) are rolled back, and so is the transaction.
 */
public class BuilderServiceImpl implements BuilderService {

	private static final Logger logger = Logger.getLogger(BuilderServiceImpl.class);

	private final Option option;
	/**
	 * Null when the option configures no such system, so getSystem never matches it.
	 */
	private SystemImpl devSystem;
	private SystemImpl prodSystem;
	private final LockManager lockManager = new LockManager();
	/**
	 * Kept in the configured order; its monitor also serializes change and destroy.
	 */
	private final ArrayList<RuleChangeListener> listeners = new ArrayList<RuleChangeListener>();

	public BuilderServiceImpl(Option option) {
		this.option = option;
	}

	public Option getOption() {
		return option;
	}

	public System getDevSystem() {
		return devSystem;
	}

	public System getProdSystem() {
		return prodSystem;
	}

	public System getSystem(String name) {
		// The development system is checked first, so it wins if both share a name.
		if (devSystem != null && devSystem.getName().equals(name)) return devSystem;
		if (prodSystem != null && prodSystem.getName().equals(name)) return prodSystem;
		return null;
	}

	public String getTimestamp(String systemName) {
		System system = getSystem(systemName);
		return system == null ? null : system.getTimestamp();
	}

	public LockManager getLockManager() {
		return lockManager;
	}

	public void initialize() throws Exception {
		// Systems are created before any listener, so a listener's init can already reach them
		// through this builder.
		devSystem = createSystem(option.getDevSystem());
		prodSystem = createSystem(option.getProdSystem());
		try {
			for (Iterator<Option.ClassProperties> itr = option.getRuleChangeListeners(); itr.hasNext();) {
				Option.ClassProperties config = itr.next();
				RuleChangeListener listener = (RuleChangeListener) Class.forName(config.getClassName()).newInstance();
				listener.init(this, config.getProperties());
				// Added only after init returns, so a listener whose init throws is not destroyed
				// by the catch below.
				synchronized (listeners) {
					listeners.add(listener);
				}
				if (logger.isEnabledFor(Level.INFO))
					logger.info(MessageFormat.format("Rule change listener ''{0}'' is installed.", config.getClassName()));
			}
		} catch (Exception e) {
			// the listeners already started are stopped again
			destroy();
			throw e;
		}
	}

	private SystemImpl createSystem(Option.System config) throws Exception {
		if (config == null) return null;
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallevex.utility.jndi.IrInitialContextFactory");
		DataSource ds = (DataSource) new InitialContext(env).lookup(config.getRuleDB());
		Properties props;
		Connection conn = ds.getConnection();
		try {
			props = LoadSystemProperty.load(conn);
		} finally {
			conn.close();
		}
		// A configured name wins over the database's SYSTEM property; with no configured name and
		// SYSTEM set to DEV, the system is named DEV.
		String name = config.getName() != null ? config.getName() : props.getProperty("SYSTEM");
		if (name == null) throw new BuilderException(MessageFormat.format("The rule database ''{0}'' has no SYSTEM.", config.getRuleDB()));
		SystemImpl system = new SystemImpl(name, ds, props.getProperty("TIMESTAMP"));
		if (logger.isEnabledFor(Level.INFO))
			logger.info(MessageFormat.format("Rule system ''{0}'' on ''{1}'', TIMESTAMP {2}.", name, config.getRuleDB(), system.getTimestamp()));
		return system;
	}

	/**
	 * The listeners are destroyed in reverse order.
	 */
	public void destroy() {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				// Removed before destroy is called, so a listener that throws is still dropped,
				// and a second destroy finds an empty list.
				RuleChangeListener listener = listeners.remove(i);
				try {
					listener.destroy(this);
				} catch (RuntimeException e) {
					if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
				}
			}
		}
	}

	public boolean change(String systemName, Collection entries, String user, String comment, boolean ignoreError, Collection warnings) throws BuilderException {
		SystemImpl system = (SystemImpl) getSystem(systemName);
		if (system == null) throw new BuilderException(MessageFormat.format("Unknown rule system ''{0}''.", systemName));
		LockManager.Key key;
		try {
			key = lockManager.lock(system.getName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BuilderException("Interrupted while waiting for the lock of " + system.getName() + ".", e);
		}
		// The lock is released on every exit, including the unconfirmed return and thrown
		// exceptions.
		try {
			// one change at a time: a listener keeps the state of a change from prepare to its end
			synchronized (listeners) {
				// Seventeen digits from year down to milliseconds; it becomes the system's
				// TIMESTAMP only if the change commits.
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				// Listeners whose onPrepareChange has returned, in call order, so abort can undo
				// them.
				ArrayList<RuleChangeListener> prepared = new ArrayList<RuleChangeListener>();
				Connection conn;
				try {
					conn = system.getDataSource().getConnection();
				} catch (SQLException e) {
					throw new BuilderException(e.getMessage(), e);
				}
				try {
					// Auto-commit off puts the TIMESTAMP, the history row and each listener's work
					// on conn in one transaction.
					conn.setAutoCommit(false);
					write(conn, timestamp, user, comment);
					for (Iterator<RuleChangeListener> itr = listeners.iterator(); itr.hasNext();) {
						RuleChangeListener listener = itr.next();
						boolean ready = listener.onPrepareChange(system.getName(), entries, conn, ignoreError, warnings);
						// Recorded before ready is checked; a listener that threw never reaches
						// this line, so abort does not call it.
						prepared.add(listener);
						if (!ready) {
							abort(prepared, conn, warnings);
							return false;
						}
					}
					// A commit failure lands in the SQLException branch, which rolls back every
					// prepared listener.
					conn.commit();
				} catch (BuilderException e) {
					abort(prepared, conn, warnings);
					throw e;
				} catch (SQLException e) {
					abort(prepared, conn, warnings);
					throw new BuilderException(e.getMessage(), e);
				} catch (RuntimeException e) {
					abort(prepared, conn, warnings);
					throw e;
				} finally {
					close(conn);
				}
				// Reached only when the commit succeeded; the volatile write lets getTimestamp see
				// it without a lock.
				system.timestamp = timestamp;
				if (logger.isEnabledFor(Level.INFO))
					logger.info(MessageFormat.format("Rule change of ''{0}'' by ''{1}'' committed: {2} entries, TIMESTAMP {3}.",
							system.getName(), user, Integer.toString(entries.size()), timestamp));
				// Called after the commit under both locks; a RuntimeException from one reaches
				// the caller, skips the later listeners and leaves the change committed.
				for (Iterator<RuleChangeListener> itr = listeners.iterator(); itr.hasNext();) {
					itr.next().onChanged(system.getName(), entries, warnings);
				}
				return true;
			}
		} finally {
			lockManager.unlock(key);
		}
	}

	/**
	 * Writes the new TIMESTAMP and a history row (its number the last one's plus one).
	 */
	private static void write(Connection conn, String timestamp, String user, String comment) throws SQLException {
		// TIMESTAMP is a key/value row of RULES010: updated if present, otherwise inserted.
		PreparedStatement stmt = conn.prepareStatement("UPDATE RULES010 SET R01_2 = ? WHERE R01_1 = ?");
		try {
			stmt.setString(1, timestamp);
			stmt.setString(2, "TIMESTAMP");
			if (stmt.executeUpdate() == 0) {
				// Each statement is closed before stmt is reassigned, because the finally block
				// closes only the one stmt refers to last.
				stmt.close();
				stmt = conn.prepareStatement("INSERT INTO RULES010 (R01_1, R01_2) VALUES (?, ?)");
				stmt.setString(1, "TIMESTAMP");
				stmt.setString(2, timestamp);
				stmt.executeUpdate();
			}
			stmt.close();
			// The history number comes from the same statement: with rows up to 7 the new row gets
			// 8, and an empty table gives 1.
			stmt = conn.prepareStatement("INSERT INTO RULES190 (R19_1, R19_2, R19_3, R19_4, R19_5) "
					+ "SELECT COALESCE(MAX(R19_1), 0) + 1, ?, ?, ?, ? FROM RULES190");
			stmt.setString(1, "N");
			stmt.setString(2, user);
			stmt.setString(3, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			stmt.setString(4, comment);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * Rolls back the prepared listeners, the last first, and the transaction.
	 */
	private static void abort(ArrayList<RuleChangeListener> prepared, Connection conn, Collection warnings) {
		for (int i = prepared.size() - 1; i >= 0; i--) {
			RuleChangeListener listener = prepared.remove(i);
			// Only RuleChangeListenerEx listeners can be told; plain ones are just dropped from
			// prepared.
			if (listener instanceof RuleChangeListenerEx) {
				try {
					((RuleChangeListenerEx) listener).rollbackChange(warnings);
				} catch (RuntimeException e) {
					if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
				}
			}
		}
		try {
			// A failed rollback is only logged, so the caller still rethrows the exception that
			// caused the abort.
			conn.rollback();
		} catch (SQLException e) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
		}
	}

	private static void close(Connection conn) {
		try {
			// Failures here are only logged, so closing never replaces the result or exception of
			// change.
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
		}
		try {
			conn.close();
		} catch (SQLException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
		}
	}

	private static final class SystemImpl implements System {

		private final String name;
		private final DataSource dataSource;
		private volatile String timestamp;

		SystemImpl(String name, DataSource dataSource, String timestamp) {
			this.name = name;
			this.dataSource = dataSource;
			this.timestamp = timestamp;
		}

		public String getName() {
			return name;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public DataSource getDataSource() {
			return dataSource;
		}
	}
}
