/*
 * Hooks a connection monitor into the builder service's rule change cycle. init loads the
 * configuration, starts the session manager and registers a management bean, and destroy undoes
 * these steps. For each change, onPrepareChange locks the server, takes a snapshot of connected
 * clients and checks that each configured cluster of the target system has enough of them. Then
 * onChanged sends a reload request built from that snapshot, or rollbackChange discards it. The
 * server lock taken in onPrepareChange stays held across these calls, and the stored timestamp and
 * snapshot link the prepare step to whichever call follows. init must run before the other
 * callbacks.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.innorulesj.builder.BuilderException;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeListenerEx;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>It is Connection Monitor Server module loaded in Managed by Builder Service.</p>
 */
public class MonitorServer implements RuleChangeListenerEx {

	private static final Logger logger = Logger.getLogger(MonitorServer.class);
	private ServerConfig config;
	private BuilderService builder;
	private SessionManager sm;
	/**
	 * Created once in the constructor, so notifications can be sent even when registration in init
	 * fails or is skipped.
	 */
	private final MonitorServerMBeanImpl mxbean;
	/**
	 * Object name under which the bean was registered. It is null when the bean is not registered,
	 * and then destroy skips unregistration.
	 */
	private ObjectName on;
	
	//ロックしている間のみ有効なデータ
	private String timestamp;
	/**
	 * Set by onPrepareChange when the change is accepted, and compared against the system name in
	 * onChanged.
	 */
	private Snapshot snapshot;

	/**
	 * A NotCompliantMBeanException is rethrown unchecked, so a bean that does not match its
	 * interface stops construction.
	 */
	public MonitorServer() {
		try {
			this.mxbean = new MonitorServerMBeanImpl(this);
		} catch (NotCompliantMBeanException nce) {
			throw new RuntimeException(nce.toString(), nce);
		}
	}
	
	public ServerConfig getConfig() {
		return config;
	}
	
	SessionManager getSessionManager() {
		return this.sm;
	}

	/**
	 * Hook that subclasses override to supply the configuration from elsewhere. The default builds
	 * it from the plugin parameters.
	 */
	protected ServerConfig loadConfig(final BuilderService builder, final Properties params) throws BuilderException {
		return new ServerConfig(builder, params);
	}

	/**
	 * <p>Builder Serviceからプラグイン登録時に初期化するための
	 * インタフェース関数。</p>
	 * @param builder 読み込み先BuilderService
	 * @param params パラメータセット
	 * @throws BuilderException サーバの待機に失敗した場合などにスローされる
	 */
	public void init(final BuilderService builder, final Properties params) throws BuilderException {
		if (logger.isEnabledFor(Level.INFO)) {
			logger.info(Messages.get("m0"));
		}
		// The configuration and session manager are built before locking, so a bad configuration
		// fails before any field is assigned.
		final ServerConfig config = loadConfig(builder, params);
		final SessionManager sm = new SessionManager(this);
		try {
			// The three fields are assigned and startup runs while the server lock is held. The
			// unlock in finally runs even if startup throws.
			sm.lockServer();
			try {
				this.config = config;
				this.builder = builder;
				this.sm = sm;
				sm.startup(config);
			} finally {
				sm.unlockServer();
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag before converting to the builder's exception type.
			Thread.currentThread().interrupt();
			throw new BuilderException(Messages.get("irmw-01100"), ie);
		} catch (MonitorException me) {
			throw new BuilderException(me.getMessage(), me);
		}
		// MBeanの登録．失敗してもServerの動作には支障はないのでそのまま
		final MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
		if ( mbs != null ) {
			try {
				// The name pattern is filled with the builder's name plus "-monitor-server", the
				// listening host name and the port. For example, a builder named b on host h, port
				// 9000, gives the arguments b-monitor-server, h and 9000.
				final ObjectName name = new ObjectName(
						new MessageFormat(com.vallevex.innorulesj.builder.Messages.get("TCP_MONITOR_MBEAN_NAME")).format(new Object[]{
						builder.getOption().getName()+"-monitor-server",
						config.getAddress().getHostName(),
						Integer.toString(config.getAddress().getPort()),
				}));
				// The name returned by the MBean server is kept, because it may differ from the
				// requested one, and destroy uses it.
				final ObjectName on = mbs.registerMBean(this.mxbean, name).getObjectName();
				this.on = on;
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(Messages.message("mbean.8", new Object[]{mbs.toString(), on.getCanonicalName()}));
				}
			} catch (JMException jme) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(new StringBuilder().append(Messages.get("irme-01101")).append(jme.toString()).toString(), jme);
				}
			}
		}
	}

	/**
	 * <p>Builder Serviceからプラグイン解除時に終了するための
	 * インタフェース関数。</p>
	 * @param builder 読み込み先BuilderService
	 */
	public void destroy(final BuilderService builder) {
		// Unregistration failures of either the checked or the runtime JMX type are logged, and
		// the object name is kept. Shutdown still proceeds.
		if (this.on != null) {
			try {
				final MBeanServer mbs = MBeanServerLocator.locateMBeanServer();
				mbs.unregisterMBean(this.on);
				if (logger.isEnabledFor(Level.INFO)) {
					logger.info(Messages.message("mbean.9", new Object[]{mbs.toString(), this.on.getCanonicalName()}));
				}
				this.on = null;
			} catch (JMException jme) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(new StringBuilder().append(Messages.get("irme-01102")).append(jme.toString()).toString(), jme);
				}
			} catch (JMRuntimeException jmre) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(new StringBuilder().append(Messages.get("irme-01102")).append(jmre.toString()).toString(), jmre);
				}
			}
		}
		// After the fields are cleared, the callbacks that use them cannot run until init runs
		// again.
		this.sm.shutdown();
		this.config = null;
		this.builder = null;
		this.sm = null;
	}

	public boolean onPrepareChange(final String clazz, final Collection items, final Connection conn, final boolean ignoreError, final Collection warnings) throws BuilderException {
		if (logger.isEnabledFor(Level.TRACE)) {
			logger.trace(Messages.get("m6"));
		}
		// Starts true and turns false as soon as any cluster is short of clients.
		boolean ret = true;
		Snapshot snapshot;
		try {
			// The lock is taken before the try below, so its handlers release only a lock that is
			// actually held. On a normal return, true or false, the lock stays held until
			// onChanged or rollbackChange releases it.
			this.sm.lockServer();
			snapshot = null;
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new BuilderException(Messages.get("irmw-01100"), ie);
		} try {
			try {
				snapshot = this.sm.snapshot(clazz);
			} catch (MonitorException me) {
				throw new BuilderException(me.getMessage(), me);
			}
			Iterator itr = null;
			final BuilderService.System dev = this.builder.getDevSystem();
			final BuilderService.System prod = this.builder.getProdSystem();
			Boolean isDev = null;
			// The class name is matched against the dev system first, then the prod system. If it
			// matches neither, no cluster check runs, isDev stays null and the change is accepted.
			if  ( dev != null && clazz.equals(dev.getName()) ) {
				itr = this.config.getDevClusters();
				isDev = Boolean.TRUE;
			} else if ( prod != null && clazz.equals(prod.getName()) ) {
				itr = this.config.getProdClusters();
				isDev = Boolean.FALSE;
			}
			if ( itr != null ) {
				while ( itr.hasNext() ) {
					final ServerConfig.ClusterConfig config = (ServerConfig.ClusterConfig)itr.next();
					// Counts snapshot clients whose ID equals the cluster's engine ID. For
					// example, a cluster requiring 3 with 2 matching clients adds a warning with
					// the engine ID, 2 and 3, and sets the result to false.
					int count = 0;
					for ( final SessionManager.MonitorClient cl : snapshot.clients ) {
						if ( cl.getId().equals(config.engineID) ) {
							count++;
						}
					}
					if ( count < config.count ) {
						warnings.add(new MessageFormat(Messages.get("irmw-01101")).format(new Object[]{
								config.engineID,
								Integer.toString(count),
								Integer.toString(config.count),
						}));
						ret = false;
					}
				}
			}
			// && binds tighter than ||, so a failed check is still accepted when the caller asked
			// to ignore errors and the configuration suppresses cluster errors for that system.
			if ( ret || ignoreError && ( isDev != null && this.config.suppressClusterError(isDev) ) ) {
				this.timestamp = this.builder.getTimestamp(clazz);
				this.snapshot = snapshot;
				ret = true;
			} else {
				// When errors are not suppressed, the warnings are joined one per line, logged,
				// sent as a monitor-error notification and thrown. The catch below then releases
				// the lock.
				if ( isDev != null && !this.config.suppressClusterError(isDev) ) {
					final StringBuilder message = new StringBuilder();
					for ( final Iterator itr1 = warnings.iterator(); itr1.hasNext(); ) {
						message.append((String)itr1.next()).append('\n');
					}
					final String s = message.toString();
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn(s);
					}
					sendNotification("monitor-error", s);
					throw new BuilderException(s);
				}
				// Reached only when errors are suppressed but the caller did not ask to ignore
				// them. In that case false is returned with no stored state.
				this.timestamp = null;
				this.snapshot = null;
			}
			return ret;
		} catch (BuilderException be) {
			this.sm.unlockServer();
			throw be;
		} catch (RuntimeException re) {
			this.sm.unlockServer();
			throw re;
		} catch (Error e) {
			this.sm.unlockServer();
			throw e;
		}
	}

	public void onChanged(final String clazz, final Collection items, final Collection warnings) {
		// Proceeds only when onPrepareChange stored a snapshot for the same system.
		if ( this.snapshot != null && this.snapshot.system.equals(clazz) ) {
			try {
				final ReloadReq req = new ReloadReq();
				// The request carries the timestamp saved at prepare time as the old one, the
				// builder's current timestamp as the new one, and the changed items.
				req.oldTimestamp = this.timestamp;
				req.newTimestamp = this.builder.getTimestamp(clazz);
				req.entries.addAll(items);
				try {
					// A failed reload request is only logged. The warnings collection, including
					// any entries passed in, is reported below.
					this.sm.requestReload(req, this.snapshot, warnings);
				} catch (MonitorException me) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error(me.getMessage(), me);
					}
				}
			} finally {
				// The lock is released and the stored state cleared even if building or sending
				// the request throws.
				this.sm.unlockServer();
				this.timestamp = null;
				this.snapshot = null;
			}
			// A non-empty warning list is sent as monitor-warn, with a header line and one warning
			// per line.
			if ( warnings.size() > 0 ) {
				final StringBuilder message = new StringBuilder();
				message.append(Messages.get("irmw-01102")).append('\n');
				for ( final Iterator itr = warnings.iterator(); itr.hasNext(); ) {
					message.append((String)itr.next()).append('\n');
				}
				final String s = message.toString();
				if (logger.isEnabledFor(Level.WARN)) {
					logger.warn(s);
				}
				sendNotification("monitor-warn", s);
			}
		} else {
			// ここがcallbackされることはないはずだけど．バグ
			final String message = Messages.get("irms-01100");
			// Reports the mismatch through the log, a notification and the warnings list, and
			// leaves the stored state and the lock as they are.
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(message);
			}
			sendNotification("monitor-error", message);
			warnings.add(message);
		}
	}

	/**
	 * Clears the state stored by onPrepareChange and releases the lock it took. The unlock is in
	 * finally, so it runs after the fields are cleared.
	 */
	public void rollbackChange(final Collection warnings) {
		try {
		this.timestamp = null;
			this.snapshot = null;
		} finally {
			this.sm.unlockServer();
		}
	}

	BuilderService getBuilderService() {
		return this.builder;
	}
	/**
	 * This class calls it with monitor-error and monitor-warn, two of the types the bean declares.
	 */
	void sendNotification(final String type, final String message) {
		this.mxbean.sendNotification(type, message);
	}

}
