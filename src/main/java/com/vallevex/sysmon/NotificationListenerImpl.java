/*
 * Turns JMX notifications into coded FATAL log entries. Each notification is routed by its
 * handback string: "jndi" for datasource failures, "heap" for memory thresholds and
 * "tpcall-connector" for executor queue alerts. A heap threshold notification also starts a daemon
 * watchdog thread running run(). That thread repeatedly invokes the configured MBean operations,
 * requests garbage collection and rechecks pool usage. It stops when usage drops below the
 * threshold or the thread is interrupted. The mutable shared state is memWatchDog, guarded by
 * synchronized(this): the heap handler sets it, run clears it on exit and destroy interrupts it.
 */
package com.vallevex.sysmon;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class NotificationListenerImpl implements NotificationListener, Runnable {

	private static final Logger logger = Logger.getLogger(NotificationListenerImpl.class);

	static final int TYPE_DB_CONNECTION = 1;

	static final int TYPE_HEAP = TYPE_DB_CONNECTION + 1;

	static final int TYPE_TP_SERVER	= TYPE_HEAP + 1;

	/**
	 * Supplies the MBeanServer and heap settings to both the notification handlers and the
	 * watchdog thread.
	 */
	private final Setup configuration;

	/**
	 * Non-null while a watchdog is recorded. It is read and written only under synchronized(this),
	 * so a second watchdog cannot start while it is set.
	 */
	private Thread memWatchDog;

	NotificationListenerImpl(Setup configuration) {
		this.configuration = configuration;
	}

	/**
	 * Only requests a stop. The thread notices at its next trigger check or sleep, then clears the
	 * field itself in run's finally block.
	 */
	void destroy() {
		synchronized (this) {
			if (memWatchDog != null) {
				memWatchDog.interrupt();
			}
		}
	}

	/**
	 * A null handback or an unrecognised handback string means the notification is ignored.
	 */
	public void handleNotification(Notification event, Object handback) {
		if (handback == null) return;
		String type = handback.toString();
		if (type.equals("jndi")) {
			// DB Connection
			handleDBCNotification(event);
		} else if (type.equals("heap")) {
			// Heap Memory
			handleHeapNotification(event);
		} else if (type.equals("tpcall-connector")) {
			// TP Server
			handleTpcallConnector(event);
		}
	}

	/**
	 * The datasource name comes from the source ObjectName's name key. For any other source,
	 * dsname stays null and the log line shows null, e.g. RS0100-E null-timeout.
	 */
	private void handleDBCNotification(Notification event) {
		Object o = event.getSource();
		String dsname = null;
		if (o != null && o instanceof ObjectName) {
			ObjectName on = (ObjectName) o;
			dsname = on.getKeyProperty("name");
		}
		String type = event.getType();
		// Notification types other than these two are dropped without logging.
		if (type.equals("connect-fail")) {
			// 0100-E (Database, jdbc resource, connect fail)
			if (logger.isEnabledFor(Level.FATAL)) {
				logger.fatal(new StringBuilder("RS0100-E ").append(dsname).append("-").append(event.getMessage()).toString());
			}
		} else if (type.equals("user-defined-fail")) {
			// 0101-E (Database, jdbc resource, user-defined fail)
			if (logger.isEnabledFor(Level.FATAL)) {
				logger.fatal(new StringBuilder("RS0101-E ").append(dsname).append("-").append(event.getMessage()).toString());
			}
		}
	}

	/**
	 * Only the standard usage threshold exceeded type is handled. The logged usage is read from
	 * the configured pool at logging time, not taken from the notification.
	 */
	private void handleHeapNotification(Notification event) {
		String type = event.getType();
		if (type.equals("java.management.memory.threshold.exceeded")) {
			// 0102-E (Heap size exceeds threshold)
			if (logger.isEnabledFor(Level.FATAL)) {
				HeapMonitorConfig config = configuration.getHeapMonitorConfig();
				String message = new StringBuilder("Max: ").append(config.getMax())
					.append(" Threshold; ").append(config.getThreshold())
					.append(" Usage; ").append(config.getMxBean().getUsage().getUsed()).toString();
				logger.fatal(new StringBuilder("RS0102-E ").append(message).toString());
			}

			// memWatchDog is assigned before start() inside the lock, so a notification arriving
			// meanwhile finds it set and does nothing. Daemon status keeps the thread from holding
			// the JVM open.
			synchronized (this) {
				if (memWatchDog == null) {
					Thread t = new Thread(this);
					t.setDaemon(true);
					memWatchDog = t;
					t.start();
				}
			}

		}
	}

	/**
	 * Pattern for the io-handler MBean of the connector named in the notification. {0} takes the
	 * source's name key, and the trailing * makes it a query pattern.
	 */
	private static final MessageFormat ioHandlerFmt = new MessageFormat("InnoRules:category=tpcall-connector,name={0},subsystem=io-handler,*");

	/**
	 * Handles executor-manager sources only. Any exception while building the detailed
	 * waiting-task report is logged at ERROR, for example a non-map userData, no matching
	 * io-handler or a missing attribute. The one-line RS0104-E message is then logged instead.
	 */
	@SuppressWarnings("unchecked")
	private void handleTpcallConnector(Notification event) {
		Object source = event.getSource();
		String type = event.getType();
		if (source != null && source instanceof ObjectName) {
			ObjectName on = (ObjectName)source;
			String subsystem = on.getKeyProperty("subsystem");
			if (subsystem != null && subsystem.equals("executor-manager")) {
				// subsystem=executor-manager
				String message = event.getMessage();
				if (type.equals("waiting-task-exceeds")) {
					// 0104-E (TP Server tpcall waiting tasks exceed limit)
					try {
						MBeanServer mbs = configuration.getMBeanServer();
						// userData must be a map with "in-execution" and "in-queue" lists of
						// session ids. A missing key gives a null list, which throws in the loops
						// below and leads to the short message.
						HashMap<String,List<String>> status = (HashMap<String,List<String>>)event.getUserData();
						List<String> inExecutions = status.get("in-execution");
						List<String> inQueues = status.get("in-queue");
						// Takes the first io-handler the query finds. With no match, next() throws
						// NoSuchElementException, which leads to the fallback.
						ObjectName ioHandlerName = mbs.queryNames(new ObjectName(ioHandlerFmt.format(new Object[] {on.getKeyProperty("name")})),null).iterator().next();
						CompositeData[] sessionArray = (CompositeData[])mbs.getAttribute(ioHandlerName, "Sessions");
						HashMap<String, CompositeData> sessions = new HashMap<String, CompositeData>();
						// Indexes sessions by sessionId text so that task ids can be matched. A
						// duplicate id keeps the later session.
						for (CompositeData session : sessionArray) {
							sessions.put(session.get("sessionId").toString(), session);
						}
						final StringBuilder buf = new StringBuilder();
						buf.append("RS0104-E ").append(message).append('\n');
						buf.append("    In-execution\n");
						CompositeData session;
						String peer;
						Object appId; 
						Object rule; 
						// Example: in-execution ids [s1, s9] where only s1 is a live session log
						// app id, address and rule for s1 and Unknown for s9.
						for (String inExecution : inExecutions) {
							session = sessions.get(inExecution);
							if (session != null) {
								peer = session.get("peer").toString();
								appId = session.get("applId"); 
								rule = session.get("rule"); 
								buf.append("        APP ID: ").append(appId).append(", ADDRESS: ").append(peer).append(", RULE: ").append(rule).append('\n');
							} else {
								buf.append("        Unknown\n");
							}
						}
						buf.append("    In-Queue\n");
						for (String inQueue : inQueues) {
							session = sessions.get(inQueue);
							if (session != null) {
								peer = session.get("peer").toString();
								buf.append("        ADDRESS: ").append(peer).append('\n');
							} else {
								buf.append("        Unknown\n");
							}
						}
						if (logger.isEnabledFor(Level.FATAL)) {
							logger.fatal(buf.toString());
						}
						return;
					} catch (Exception e) {
						if (logger.isEnabledFor(Level.ERROR)) {
							logger.error(e.getMessage(), e);
						}
					}
					// Reached only after the detailed report failed, so the alert is still logged
					// without session detail.
					if (logger.isEnabledFor(Level.FATAL)) {
						logger.fatal(new StringBuilder("RS0104-E ").append(message).toString()); 
					}
				} else if (type.equals("waiting-task-excess-dissolved")) {
						// 0105-W (TP Server tpcall waiting task excess dissolved)
						if (logger.isEnabledFor(Level.FATAL)) {
							// The dissolved notice is also logged at FATAL, despite its W suffix.
							logger.fatal(new StringBuilder("RS0105-W ").append(message).toString()); 
						}
				}
			}
		}
	}

	/**
	 * Each pass invokes every trigger with no arguments, calls System.gc, then compares used bytes
	 * with the threshold. With threshold 800, usage 900 logs RS0102-E and sleeps before another
	 * pass, while usage 700 logs RS0103-W and ends the thread.
	 */
	public void run() {
		if (logger.isEnabledFor(Level.DEBUG)) logger.debug("Memory watch dog thread started.");
		try {
			MBeanServer mbs = configuration.getMBeanServer();
			HeapMonitorConfig config = configuration.getHeapMonitorConfig();
			while (true) {
				// A failing trigger is logged at WARN and doesn't stop the remaining triggers or
				// the usage check.
				for (HeapMonitorConfig.Trigger trigger : config.getTriggers()) {
					try {
						// With no triggers, this check never runs, and an interrupt is seen by
						// Thread.sleep below instead.
						if (Thread.interrupted()) return;
						mbs.invoke(trigger.getOn(), trigger.getOperation(), null, null);
					} catch (Exception e) {
						if (logger.isEnabledFor(Level.WARN)) {
							logger.warn(e.getMessage(), e);
						}
					}
				}
				System.gc();
				long usage = config.getMxBean().getUsage().getUsed();
				long threshold = config.getThreshold();
				// Strictly below: usage equal to the threshold still counts as exceeded.
				if (usage < threshold) {
					if (logger.isEnabledFor(Level.FATAL)) {
						String message = new StringBuilder("Max: ").append(config.getMax())
							.append(" Threshold; ").append(threshold)
							.append(" Usage; ").append(usage).toString();
						logger.fatal(new StringBuilder("RS0103-W ").append(message).toString());
					}
					return;
				}
				if (logger.isEnabledFor(Level.FATAL)) {
					String message = new StringBuilder("Max: ").append(config.getMax())
						.append(" Threshold; ").append(threshold)
						.append(" Usage; ").append(usage).toString();
					logger.fatal(new StringBuilder("RS0102-E ").append(message).toString());
				}
				try {
					// An interrupt during the sleep ends the thread through the catch.
					Thread.sleep(config.getRecheckInterval());
				} catch (InterruptedException e) {
					return;
				}
			}
		} finally {
			// Runs on every exit, including unchecked exceptions, so a later threshold
			// notification can start a new watchdog.
			synchronized (this) {
				memWatchDog = null;
			}
			if (logger.isEnabledFor(Level.DEBUG)) logger.debug("Memory watch dog thread terminated.");
		}		
	}

}
