/*
 * Binds a MINA socket acceptor whose handler turns each session's streams into a Call task and
 * queues it on an ExecutorManager, so rules run on the manager's executors rather than on I/O
 * threads. startup must run before shutdown or any MBean getter, since it creates the manager, the
 * cached pool, the acceptor and the three MBeans those use. A Call the manager cancels, as
 * overloaded or after a stop, hands itself to the cached pool and is answered there as refused.
 * Session id, application id and rule live as session attributes, read back for task tags and for
 * the io-handler MBean.
 */
package com.vallevex.innorulesj.tpcallconnector.server;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.tcpconnector.Wire;
import com.vallevex.innorulesj.tcpconnector.threadpool.Executor;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorFactory;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorManager;
import com.vallevex.innorulesj.tcpconnector.threadpool.Task;
import com.vallevex.innorulesj.tpcallconnector.Messages;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.ioadaptor.map.MapItemProvider;
import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.handler.StreamIoHandler;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * A tpcall-connector: each session that connects is one call (its application id, the rule and
 * the input items; README.md, "The connectors' wire formats"), run on the executors through a
 * connection of the configured cluster, answered, and closed. Its MBean registers two more under
 * its name: subsystem=executor-manager, which sends waiting-task-exceeds and
 * waiting-task-excess-dissolved, and subsystem=io-handler, with the sessions.
 */
public class Server {

	private static final Logger logger = Logger.getLogger(Server.class);

	/**
	 * These attribute keys on each IoSession double as item names of TYPE_SESSION, so getSessions
	 * fills the type straight from the attributes.
	 */
	private static final String SESSION_ID = "sessionId", APPL_ID = "applId", RULE = "rule";

	private static final CompositeType TYPE_SESSION;

	static {
		try {
			// Built once when the class loads; an OpenDataException here becomes a
			// RuntimeException, so the class fails to initialize.
			TYPE_SESSION = new CompositeType("Session", "A session of the tpcall-connector.",
					new String[] { SESSION_ID, "peer", APPL_ID, RULE },
					new String[] { "Session id", "Remote address", "Application id", "Rule of the call" },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING });
		} catch (OpenDataException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private final String name;
	private final ServerConfig config;
	/**
	 * incrementAndGet makes the first session's id "1", the next "2", and so on, across the
	 * server's life.
	 */
	private final AtomicLong nextSessionId = new AtomicLong();
	/**
	 * These fields are assigned only in startup and stay null until it runs.
	 */
	private InetSocketAddress address;
	private ExecutorService executorService;
	private SocketAcceptor acceptor;
	private ExecutorManager executorManager;
	private ServerMxBeanImpl mxBean;
	private ExecutorManagerMxBeanImpl executorMxBean;
	private IoHandlerMxBeanImpl ioHandlerMxBean;

	public Server(String name, ServerConfig config) {
		this.name = name;
		this.config = config;
	}

	public void startup() throws IOException, NotCompliantMBeanException {
		ServerConfig.Tcp tcp = (ServerConfig.Tcp) config.getTcpConfig();
		address = tcp.getSocketAddress();

		ServerConfig.Thread thread = config.getThreadConfig();
		// Every executor runs its Call with refused false, so the request really executes against
		// the cluster; all executors of one server share the same thread name.
		executorManager = new ExecutorManager(new ExecutorFactory() {
			public Executor createExecutor() {
				Executor executor = new Executor() {
					protected void doTask(Task task) {
						((Call) task).answer(false);
					}
				};
				executor.setName("tpcall-connector-" + name + "-executor");
				executor.setDaemon(true);
				return executor;
			}
		}) {
			// The manager calls this with its lock held, so both task lists are read at one
			// instant; the notification carries the session ids in execution and in the queue.
			protected void waitingTaskExceeds() {
				HashMap<String, List<String>> status = new HashMap<String, List<String>>();
				status.put("in-execution", tags(getTasksInExecution()));
				status.put("in-queue", tags(getTasksInQueue()));
				executorMxBean.sendNotification("waiting-task-exceeds", Messages.message("m108", new Object[] { name,
						Integer.valueOf(getWaitingTaskThreshold()) }), status);
			}

			protected void waitingTaskExcessDissolved() {
				executorMxBean.sendNotification("waiting-task-excess-dissolved", Messages.message("m109", new Object[] { name,
						Integer.valueOf(getWaitingTaskThreshold()) }));
			}
		};
		// With maxActive 2 and threshold 1, once two calls run and one waits, a new call counts 1
		// + 1 - (2 - 2) = 2 waiting, over 1: the exceeds notification goes out once, and with
		// cancel-overloaded-task that call is refused.
		executorManager.init(thread.getMaxActive(), thread.getMaxIdle());
		executorManager.setWaitingTaskThreshold(thread.getWaitingTaskThreshold(), thread.isCancelOverloadedTask());
		// The MBeans are created before the acceptor binds, so no session can reach
		// waitingTaskExceeds while executorMxBean is still null.
		mxBean = new ServerMxBeanImpl();
		executorMxBean = new ExecutorManagerMxBeanImpl();
		ioHandlerMxBean = new IoHandlerMxBeanImpl();

		// Threads for MINA's acceptor and I/O work and for answering cancelled calls; daemons,
		// numbered per server from 1.
		executorService = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicLong count = new AtomicLong();

			public java.lang.Thread newThread(Runnable r) {
				java.lang.Thread t = new java.lang.Thread(r, "tpcall-connector-" + name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		// A configured count of zero or less still gets one processor.
		acceptor = new SocketAcceptor(Math.max(1, tcp.getNoAcceptors()), executorService);
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		// the calls run on the executors, not on MINA's threads
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		SocketSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
		// Buffer sizes are set only when positive; otherwise the system's sizes stay.
		if (tcp.getSendBufferSize() > 0) sessionConfig.setSendBufferSize(tcp.getSendBufferSize());
		if (tcp.getRecvBufferSize() > 0) sessionConfig.setReceiveBufferSize(tcp.getRecvBufferSize());
		acceptor.setDefaultConfig(acceptorConfig);
		try {
			acceptor.bind(address, new IoHandler());
		} catch (IOException e) {
			// On a failed bind the pool is shut down and the error is rethrown with the server
			// name, the address and the cause's message, keeping the cause.
			executorService.shutdown();
			throw new IOException(Messages.message("m106", new Object[] { name, address, e.getMessage() }), e);
		}
		if (logger.isEnabledFor(Level.INFO)) logger.info(Messages.message("m107", new Object[] { name, address }));
	}

	/**
	 * Turns tasks into their tags as strings; a task whose tag is null gives "null".
	 */
	private static ArrayList<String> tags(List<Task> tasks) {
		ArrayList<String> tags = new ArrayList<String>();
		for (int i = 0; i < tasks.size(); i++)
			tags.add(String.valueOf(tasks.get(i).getTag()));
		return tags;
	}

	/**
	 * Cancels the calls that wait, gives those in execution the term-wait-time to end, then closes
	 * the sessions and stops listening.
	 */
	public void shutdown() {
		// The manager stops before the pool shuts down: the calls it cancels submit themselves to
		// executorService and, submitted before shutdown, still run and answer as refused; once
		// the pool is shut down they are rejected and their sessions just closed.
		executorManager.stop(config.getThreadConfig().getTermWaitTime());
		acceptor.unbindAll();
		executorService.shutdown();
		try {
			// Waits at most one second for the pool, including refused answers still being
			// written; an interrupt here is kept by setting the flag again.
			executorService.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			java.lang.Thread.currentThread().interrupt();
		}
	}

	/**
	 * The MBean of the server; registered, it registers the executor-manager and io-handler MBeans
	 * under its name.
	 */
	public Object getMxBean() {
		return mxBean;
	}

	private final class IoHandler extends StreamIoHandler {
		public void sessionCreated(IoSession session) throws Exception {
			super.sessionCreated(session);
			// Each new session gets its id before any call is queued, so getTag and getSessions
			// can rely on it.
			session.setAttribute(SESSION_ID, Long.toString(nextSessionId.incrementAndGet()));
		}

		protected void processStreamIo(IoSession session, InputStream in, OutputStream out) {
			// StreamIoHandler hands over the session's streams here; the output is buffered, so
			// nothing reaches the peer until answer flushes it.
			String encoding = config.getTcpConfig().getEncoding();
			executorManager.execute(new Call(session, new DataInputStream(in, encoding), new DataOutputStream(new BufferedOutputStream(out),
					encoding)));
		}
	}

	/**
	 * The call of a session. A call cancelled as overloaded is read and answered as refused on a
	 * thread of MINA's pool.
	 */
	private final class Call implements Task, Runnable {
		private final IoSession session;
		private final DataInputStream in;
		private final DataOutputStream out;

		Call(IoSession session, DataInputStream in, DataOutputStream out) {
			this.session = session;
			this.in = in;
			this.out = out;
		}

		/**
		 * Reads the request in order: application id, rule, code type, date, item count, then that
		 * many name and value pairs; a count of zero or less gives no items, and a repeated name
		 * keeps its last value.
		 */
		void answer(boolean refused) {
			try {
				session.setAttribute(APPL_ID, in.readString());
				String rule = in.readString();
				session.setAttribute(RULE, rule);
				int codetype = in.readInt();
				String date = in.readString();
				Map<String, Object> items = new HashMap<String, Object>();
				for (int n = in.readInt(); n > 0; n--)
					items.put(in.readString(), Wire.readValue(in));
				RulesInterface conn = null;
				try {
					// A refused call has still read the whole request; it answers with a
					// CONNECTION error carrying message m110 and takes no cluster connection, so
					// conn stays null and nothing is closed.
					if (refused) throw new RulesException(RulesException.CONNECTION, Messages.get("m110"));
					// Any RulesException from getting the connection or executing the rule is
					// written back as an error with its code and message; the connection is closed
					// however execution ends.
					conn = ClusterManager.get().getConnection(config.getClusterConfig().getName());
					Wire.writeResult(out, conn.execute(rule, new MapItemProvider(items), codetype, date, null));
				} catch (RulesException e) {
					Wire.writeError(out, e.getErrorCode(), e.getMessage());
				} finally {
					if (conn != null) conn.close();
				}
				// Flushing sends the buffered answer; an IOException while reading or writing is
				// only logged at debug level with the peer's address.
				out.flush();
			} catch (IOException e) {
				if (logger.isEnabledFor(Level.DEBUG)) logger.debug(session.getRemoteAddress() + ": " + e.getMessage());
			} finally {
				// The session is closed whatever happens, so a connection serves a single call.
				session.close();
			}
		}

		public void run() {
			// Runs on the cached pool after cancel, answering the request as refused.
			answer(true);
		}

		public Object getTag() {
			// The id set in sessionCreated labels this call in the MBean lists and notifications.
			return session.getAttribute(SESSION_ID);
		}

		public void onStart() {
		}

		/**
		 * The manager calls this when the call is refused as overloaded or the manager is stopped;
		 * if the pool is shut down and rejects it, the session is closed with no answer.
		 */
		public void cancel() {
			try {
				executorService.execute(this);
			} catch (RejectedExecutionException e) {
				session.close();
			}
		}

		public void onEnd() {
		}

		/**
		 * Reached when answer throws something other than an IOException, such as a runtime
		 * exception from the rule; the error is logged and the session closed.
		 */
		public void onFail(Throwable t) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(t.getMessage(), t);
			session.close();
		}
	}

	public interface ServerMxBean {
		String getName();

		String getAddress();

		String getCluster();
	}

	public interface ExecutorManagerMxBean {
		int getMaxActive();

		int getMaxIdle();

		int getWaitingTaskThreshold();

		boolean isCancelOverloadedTask();

		/** the session ids of the calls in execution */
		String[] getInExecution();

		/** the session ids of the calls that wait */
		String[] getInQueue();
	}

	public interface IoHandlerMxBean {
		CompositeData[] getSessions();
	}

	/**
	 * Keeps the MBean server and the subsystem names from registration so preDeregister removes
	 * the same two MBeans.
	 */
	private final class ServerMxBeanImpl extends NotificationEmitterStandardMBean implements ServerMxBean {
		private MBeanServer mbs;
		private ObjectName[] subsystems;

		ServerMxBeanImpl() throws NotCompliantMBeanException {
			super(ServerMxBean.class);
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address.toString();
		}

		public String getCluster() {
			return config.getClusterConfig().getName();
		}

		public MBeanNotificationInfo[] getNotificationInfo() {
			// The server MBean sends no notifications; those come from the executor-manager MBean.
			return new MBeanNotificationInfo[0];
		}

		public ObjectName preRegister(MBeanServer server, ObjectName on) throws Exception {
			mbs = server;
			// The subsystem names extend the server's own, so d:name=s gives
			// d:name=s,subsystem=executor-manager and d:name=s,subsystem=io-handler.
			subsystems = new ObjectName[] { new ObjectName(on + ",subsystem=executor-manager"), new ObjectName(on + ",subsystem=io-handler") };
			server.registerMBean(executorMxBean, subsystems[0]);
			server.registerMBean(ioHandlerMxBean, subsystems[1]);
			return on;
		}

		public void preDeregister() throws Exception {
			// Only names still registered are removed, so a subsystem MBean already unregistered
			// does not make deregistration fail.
			for (int i = 0; i < subsystems.length; i++)
				if (mbs.isRegistered(subsystems[i])) mbs.unregisterMBean(subsystems[i]);
		}
	}

	/**
	 * Reads every value live from executorManager, so each call sees the manager's current
	 * settings and task lists.
	 */
	private final class ExecutorManagerMxBeanImpl extends NotificationEmitterStandardMBean implements ExecutorManagerMxBean {
		ExecutorManagerMxBeanImpl() throws NotCompliantMBeanException {
			super(ExecutorManagerMxBean.class);
		}

		public int getMaxActive() {
			return executorManager.getMaxActive();
		}

		public int getMaxIdle() {
			return executorManager.getMaxIdle();
		}

		public int getWaitingTaskThreshold() {
			return executorManager.getWaitingTaskThreshold();
		}

		public boolean isCancelOverloadedTask() {
			return executorManager.isCancelOverloadedTask();
		}

		public String[] getInExecution() {
			return tags(executorManager.getTasksInExecution()).toArray(new String[0]);
		}

		public String[] getInQueue() {
			return tags(executorManager.getTasksInQueue()).toArray(new String[0]);
		}

		public MBeanNotificationInfo[] getNotificationInfo() {
			return new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { "waiting-task-exceeds",
					"waiting-task-excess-dissolved" }, "waiting-tasks", "More calls wait than the threshold, or no more") };
		}
	}

	private final class IoHandlerMxBeanImpl extends NotificationEmitterStandardMBean implements IoHandlerMxBean {
		IoHandlerMxBeanImpl() throws NotCompliantMBeanException {
			super(IoHandlerMxBean.class);
		}

		/**
		 * Lists the acceptor's sessions on the bound address; application id and rule stay null
		 * until that session's call has read them.
		 */
		public CompositeData[] getSessions() {
			List<CompositeData> list = new ArrayList<CompositeData>();
			try {
				for (Iterator<IoSession> itr = acceptor.getManagedSessions(address).iterator(); itr.hasNext();) {
					IoSession s = itr.next();
					list.add(new CompositeDataSupport(TYPE_SESSION, new String[] { SESSION_ID, "peer", APPL_ID, RULE }, new Object[] {
							s.getAttribute(SESSION_ID), String.valueOf(s.getRemoteAddress()), s.getAttribute(APPL_ID), s.getAttribute(RULE) }));
				}
			} catch (OpenDataException e) {
				// An OpenDataException here means the values did not fit TYPE_SESSION; it is
				// rethrown unchecked.
				throw new RuntimeException(e.getMessage(), e);
			}
			return list.toArray(new CompositeData[list.size()]);
		}

		public MBeanNotificationInfo[] getNotificationInfo() {
			return new MBeanNotificationInfo[0];
		}
	}
}
