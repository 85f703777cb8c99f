/*
 * Accepts TCP connections from remote MBean servers through Netty, keeps the list of registered
 * servers, tells registration handlers about them, and exposes all of this as an MXBean. startup
 * builds a bootstrap whose per-connection pipeline holds an IdentifyHandler bound to this manager,
 * binds the listening channel, and creates one daemon thread that runs onRegister calls away from
 * the caller. shutdown closes every channel, stops that thread and clears the handlers. register
 * and unregister update the server list, send "on-register" or "on-unregister" notifications and
 * notify the handlers. The inner MXBean delegates to the manager and turns servers and pending
 * calls into CompositeData of the two static types.
 */
package com.vallevex.management.server;

import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Remote MBean server connection manager. It can accept request from many
 * remote MBean server side.
 * 
 */
public class RemoteMBeanServerManager {
	
	private static final Logger logger = Logger.getLogger(RemoteMBeanServerManager.class);
	
	private final String name;
	private ServerBootstrap bootstrap;
	private final String address;
	private final int port;
	/**
	 * Never negative: the constructor and the setter both reject values below zero, while zero is
	 * accepted.
	 */
	private long requestTimeoutMillis;
	/**
	 * Guarded by its own monitor rather than the manager's, so register and unregister never wait
	 * on startup or shutdown; readers copy it under that lock.
	 */
	private final ArrayList<RemoteMBeanServer> servers = new ArrayList<RemoteMBeanServer>();
	/**
	 * Notification loops iterate a toArray snapshot, so a handler added or removed during a
	 * notification does not disturb the loop.
	 */
	private final List<MBeanServerRegistrationHandler> handlers = Collections.synchronizedList(new ArrayList<MBeanServerRegistrationHandler>());
	/**
	 * Holds the listening channel plus channels passed to addChannel, so shutdown can close all of
	 * them with one call.
	 */
	private final DefaultChannelGroup channels = new DefaultChannelGroup();
	private final RemoteMBeanServerManagerMxBeanImpl mxbean;
	/**
	 * Volatile because register reads it without a lock while startup and shutdown write it under
	 * the manager's monitor; null whenever the manager is stopped.
	 */
	private volatile ExecutorService eventProcessor;
	
	/**
	 * Create the remote MBean server connection manager.
	 * 
	 * @param address address which the server is running
	 * @param port listening port
	 * @param requestTimeoutMillis timeout value for request in milliseconds.
	 * @throws IllegalArgumentException Negative timeout value specified.
	 */
	public RemoteMBeanServerManager(String name, String address, int port, long requestTimeoutMillis)
		throws IllegalArgumentException {
		if (requestTimeoutMillis < 0) {
			throw new IllegalArgumentException("Negative request timeout value.");
		}
		this.name = name;
		this.address = address;
		this.port = port;
		this.requestTimeoutMillis = requestTimeoutMillis;
		try {
			// The constructor declares only IllegalArgumentException, so the checked MBean
			// exception is rethrown unchecked; mxbean is therefore set whenever construction
			// returns.
			mxbean = new RemoteMBeanServerManagerMxBeanImpl();
		} catch (NotCompliantMBeanException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Start the service.
	 * 
	 * @exception ChannelException Cannot bind the address.
	 * @exception IllegalStateException Already started.
	 */
	public synchronized void startup() throws IllegalStateException, ChannelException {
		// A non-null bootstrap is the started flag; it is assigned only after a successful bind,
		// so a failed startup leaves the manager stopped and startup may be called again.
		if (bootstrap != null) {
			throw new IllegalStateException();
		}
		// The local variable shadows the field until the bind succeeds; the two cached pools
		// supply the NIO boss and worker threads.
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				// Called once per accepted connection, so each connection gets its own
				// IdentifyHandler tied to this manager.
				return Channels.pipeline(new IdentifyHandler(
						RemoteMBeanServerManager.this));
			}
		});
		// A single thread runs onRegister tasks one at a time in the order register queued them;
		// being a daemon, it does not keep the JVM alive.
		this.eventProcessor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "remote-mbean-server-event-processor");
				t.setDaemon(true);
				return t;
			}
		});

		try {
			InetSocketAddress bindAddress;
			// A null or empty address binds the wildcard address on the given port, for example
			// port 9000 on all interfaces.
			if (address == null || address.length() == 0) {
				bindAddress = new InetSocketAddress(port);
			} else {
				bindAddress = new InetSocketAddress(address, port);
			}
			// The bound server channel joins the group so shutdown closes it together with the
			// accepted connections.
			channels.add(bootstrap.bind(bindAddress));
            this.bootstrap = bootstrap;
		} catch (ChannelException e) {
			// Bind failed: stop the executor and the bootstrap's pools just created so a retry can
			// create new ones and no thread is left behind.
			eventProcessor.shutdownNow();
			eventProcessor = null;
			bootstrap.releaseExternalResources();
			throw e;
		} catch (RuntimeException e) {
			// Any other runtime failure gets the same cleanup as a bind failure before it is
			// rethrown.
			eventProcessor.shutdownNow();
			eventProcessor = null;
			bootstrap.releaseExternalResources();
			throw e;
		}
	}
	
	/**
	 * Shutdown the service.
	 * 
	 * @exception InterruptedException Thrown when interrupted during processing.
	 */
	public synchronized void shutdown() throws InterruptedException {
		// Calling shutdown on a stopped manager does nothing.
		if (bootstrap == null) {
			return;
		}
		// shutdownNow drops onRegister tasks still queued. Clearing the field first makes later
		// register calls skip handler notification.
		eventProcessor.shutdownNow();
		eventProcessor = null;
		// Handlers do not survive a restart and must be added again before the next startup.
		handlers.clear();

		try {
			ChannelGroupFuture future = channels.close();
			// Waits at most 3 seconds; isDone stays false when some channel has not closed by
			// then. An interrupt throws InterruptedException, and the finally block still runs.
			future.await(3000L);
			if (future.isDone()) {
				if (future.isCompleteSuccess()) {
					// channels ok
				} else {
					// channel close failed
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn("Close failure occured for some sessions.");
					}
				}
			} else {
				// close timeout
				if (logger.isEnabledFor(Level.WARN)) {
					logger.warn("Some sessions were not closed until timeout.");
				}
			}
		} finally {
			// Runs even when the wait is interrupted, so isStarted turns false and the Netty
			// thread pools are released in every case.
			ServerBootstrap bootstrap = this.bootstrap;
			this.bootstrap = null;
			bootstrap.shutdown();
			bootstrap.releaseExternalResources();
		}
	}
	
	/**
	 * Get the name of this manager.
	 * 
	 * @return the name of this manager.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get the timeout milliseconds of connecting requests from remote MBean servers.
	 * 
	 * @return the timeout milliseconds
	 */
	public long getRequestTimeoutMillis() {
		return requestTimeoutMillis;
	}
	
	/**
	 * Check whether started.
	 * 
	 * @return true if started
	 */
	public boolean isStarted() {
		if (bootstrap != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get the address which this manager binds.
	 * 
	 * @return the address or {@code null} if it binds as a wildcard
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Get the port which this manager binds.
	 * 
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Set timeout value of connecting requests from remote MBean servers.
	 * 
	 * @param requestTimeoutMillis timeout value in milliseconds.
	 * @throws IllegalArgumentException negative request timeout value specified.
	 */
	public void setRequestTimeoutMillis(long requestTimeoutMillis) throws IllegalArgumentException {
		if (requestTimeoutMillis < 0) {
			throw new IllegalArgumentException("Negative request timeout value.");
		}
		this.requestTimeoutMillis = requestTimeoutMillis;
	}
	
	/**
	 * Package-private entry for accepted connections, so that shutdown's channels.close() also
	 * closes them.
	 */
	void addChannel(Channel channel) {
		channels.add(channel);
	}
	
	/**
	 * Handlers are told only while started. eventProcessor is null before startup and after
	 * shutdown, which also clears the handlers.
	 */
	void register(RemoteMBeanServer server) {
		// The server is listed before any notification goes out, so getRemoteMBeanServers already
		// includes it when listeners react.
		synchronized (servers) {
			servers.add(server);
		}
		if (mxbean != null) {
			mxbean.sendNotification("on-register", server.getRemoteAddress());
		}
		// Reads the volatile field once, so a concurrent shutdown cannot null it between the check
		// and execute; a rejection from an executor shut down meanwhile is swallowed.
		ExecutorService eventProcessor = this.eventProcessor;
		if (eventProcessor != null) {
			try {
				eventProcessor.execute(new EventProcessor(server));
			} catch (RejectedExecutionException e) {
				// shut down meanwhile
			}
		}
	}
	
	/**
	 * Unlike register, handlers run synchronously on the caller's thread and see the server still
	 * listed. A RuntimeException from onUnregister propagates, skipping the remaining handlers and
	 * the removal.
	 */
	void unregister(RemoteMBeanServer server) {
		if (mxbean != null) {
			mxbean.sendNotification("on-unregister", server.getRemoteAddress());
		}
		for (MBeanServerRegistrationHandler handler : handlers.toArray(new MBeanServerRegistrationHandler[0])) {
			handler.onUnregister(server);
		}
		synchronized (servers) {
			servers.remove(server);
		}
	}
	
	/**
	 * Add a register handler.
	 * 
	 * @param handler the handler to be added
	 */
	public void addMBeanServerRegistrationHandler(MBeanServerRegistrationHandler handler) {
		// Duplicates are allowed: a handler added twice is notified twice, and each remove takes
		// away one occurrence.
		handlers.add(handler);
	}
	
	/**
	 * Remove a register handler.
	 * 
	 * @param handler the handler to be removed
	 */
	public void removeMBeanServerRegistrationHandler(MBeanServerRegistrationHandler handler) {
		handlers.remove(handler);
	}
	
	/**
	 * Get the list of registered handlers. The returned object is immutable.
	 * 
	 * @return list of the handlers
	 */
	public List<MBeanServerRegistrationHandler> getMBeanServerRegistrationHandlers() {
		// A live read-only view, not a copy: later additions, removals and the clearing done by
		// shutdown show through it.
		return Collections.unmodifiableList(handlers);
	}

	/**
	 * Get the list of remote MBean servers.
	 * 
	 * @return array of RemoteMBeanServer objects.
	 */
	public RemoteMBeanServer[] getRemoteMBeanServers() {
		RemoteMBeanServer[] servers;
		synchronized (this.servers) {
			// Copies under the list lock, so the caller gets a fixed snapshot that later register
			// or unregister calls do not change.
			servers = this.servers.toArray(new RemoteMBeanServer[this.servers.size()]);
		}
		return servers;
	}
	
	/**
	 * Get the MXBean object of this server manager.
	 * 
	 * @return the MXBean object
	 */
	public RemoteMBeanServerManagerMxBean getMxBean() {
		return mxbean;
	}
	
	/**
	 * Takes the handler snapshot when it runs, not when queued, so a handler added between
	 * register and run is also called. One handler's RuntimeException is logged, and the remaining
	 * handlers still run.
	 */
	private class EventProcessor implements Runnable {
		private final RemoteMBeanServer server;
		private EventProcessor(RemoteMBeanServer server) {
			this.server = server;
		}
		@Override public void run() {
			for (MBeanServerRegistrationHandler handler : handlers.toArray(new MBeanServerRegistrationHandler[0])) {
				try {
					handler.onRegister(server);
				} catch (RuntimeException e) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error("RuntimeException from a handler's onRegister: " + e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Describes the two notification types that register and unregister send; the MXBean returns
	 * it from getNotificationInfo.
	 */
	private static final MBeanNotificationInfo[] notis = new MBeanNotificationInfo[] {
			new MBeanNotificationInfo(new String[] {
					"on-register", "on-unregister"
			}, "registration-event", "Events about the registration of remote MBean servers.")
	};

	/**
	 * Item names must match the map keys built in getRemoteMBeanServers; CompositeDataSupport
	 * throws OpenDataException on any mismatch.
	 */
	private static final CompositeType typeRemoteServer;

	/**
	 * Item names must match the map keys built in getPendingCalls: threadId as a Long and id as a
	 * String.
	 */
	private static final CompositeType typePendingCalls;
	
	static {
		try {
			typeRemoteServer = new CompositeType(
					"RemoteMBeanServer",
					"Detail information of a remote MBean server.",
					new String[] {
						"remoteAddress", "name", "noPendingCalls"
					},
					new String[] {
						"String notation of the remote address of this MBean server.",
						"The name of the remote MBean server.",
						"The number of pending calls."
					}, new OpenType[] {
						SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER
					}
					);
			typePendingCalls = new CompositeType(
					"PendingCall",
					"Detail information of a pending call to the remote MBean server.",
					new String[] {
						"threadId", "id"
					},
					new String[] {
						"The id of the thread which made that this call.",
						"The id of this call."
					}, new OpenType[] {
						SimpleType.LONG, SimpleType.STRING
					}
					);
		} catch (OpenDataException e) {
			// Turns a type-construction failure into a class initialization failure, so the class
			// cannot load without both types.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Inner class, so every management operation acts on the enclosing manager; the
	 * getDescription, getImpact and getParameterName overrides fill in the text and impact of the
	 * published MBeanInfo.
	 */
	private class RemoteMBeanServerManagerMxBeanImpl extends NotificationEmitterStandardMBean
		implements RemoteMBeanServerManagerMxBean {

		protected RemoteMBeanServerManagerMxBeanImpl() throws NotCompliantMBeanException {
			super(RemoteMBeanServerManagerMxBean.class);
		}
		
		@Override
		public void startup() throws Exception {
			RemoteMBeanServerManager.this.startup();
		}

		@Override
		public void shutdown() throws InterruptedException {
			RemoteMBeanServerManager.this.shutdown();
		}

		public MBeanNotificationInfo[] getNotificationInfo() {
			return notis;
		}
		
		public long getRequestTimeoutMillis() {
			return RemoteMBeanServerManager.this.getRequestTimeoutMillis();
		}

		@Override
		public boolean isStarted() {
			return RemoteMBeanServerManager.this.isStarted();
		}

		@Override
		public String getAddress() {
			return RemoteMBeanServerManager.this.getAddress();
		}

		@Override
		public int getPort() {
			return RemoteMBeanServerManager.this.getPort();
		}

		@Override
		public void setRequestTimeoutMillis(long requestTimeoutMillis) throws IllegalArgumentException {
			RemoteMBeanServerManager.this.setRequestTimeoutMillis(requestTimeoutMillis);
		}

		@Override
		protected String getDescription(MBeanInfo info) {
			return "MXBean which manages com.vallevex.management.server.RemoteMBeanServerManager object.";
		}
		
		@Override
		protected String getDescription(MBeanAttributeInfo info) {
			// Attribute names come from the getters without their is or get prefix, e.g. isStarted
			// gives Started; names with no case here, such as Address, fall back to the
			// superclass.
			String name = info.getName();
			if ("Started".equals(name)) {
				return "Indicates whether server manager stared or not.";
			} else if ("Port".equals(name)) {
				return "The service port of this server manager.";
			} else if ("RequestTimeoutMillis".equals(name)) {
				return "Communication timeout value between this manager and a remote MBean server.";
			} else if ("RemoteMBeanServers".equals(name)) {
				return "The list of remote MBean servers and it's properties.";
			} else {
				return super.getDescription(info);
			}
		}
		
		@Override
		protected String getDescription(MBeanOperationInfo info) {
			String name = info.getName();
			if ("startup".equals(name)) {
				return "Start up this server manager. Exception thrown when it already stared.";
			} else if ("shutdown".equals(name)) {
				return "Shutdown this server manager.";
			} else if ("disconnectRemoteMBeanServer".equals(name)) {
				return "Disconnect the specified remote server.";
			} else if ("getPendingCalls".equals(name)) {
				return "Get the list of pending calls of specified remote server.";
			} else if ("cancelPendingCall".equals(name)) {
				return "Cancel the specified call to the specified remote server.";
			} else {
				return super.getDescription(info);
			}
		}
		
		@Override
		protected int getImpact(MBeanOperationInfo info) {
			String name = info.getName();
			// Operations that change state report ACTION; getPendingCalls only reads, so it
			// reports INFO.
			if ("startup".equals(name) || "shutdown".equals(name)
					|| "disconnectRemoteMBeanServer".equals(name) || "cancelPendingCall".equals(name)) {
				return MBeanOperationInfo.ACTION;
			} else if ("getPendingCalls".equals(name)){
				return MBeanOperationInfo.INFO;
			} else {
				return super.getImpact(info);
			}
		}
		
		@Override
		protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
			String opname = op.getName();
			if ("disconnectRemoteMBeanServer".equals(opname)) {
				return "remoteAddress";
			} else if ("getPendingCalls".equals(opname)) {
				return "remoteAddress";
			} else if ("cancelPendingCall".equals(opname)) {
				// cancelPendingCall has two parameters: index 0 is the remote address, and any
				// other index is the call's uuid.
				if (sequence == 0) {
					return "remoteAddress";
				} else {
					return "uuid";
				}
			} else {
				return super.getParameterName(op, param, sequence);
			}
		}
		
		@Override
		protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
			String opname = op.getName();
			if ("disconnectRemoteMBeanServer".equals(opname)) {
				return "The string notation of the remote MBean server to be disconnected.";
			} else if ("getPendingCalls".equals(opname)) {
				return "The string notation of the remote MBean server.";
			} else if ("cancelPendingCall".equals(opname)) {
				if (sequence == 0) {
					return "The string notation of the remote MBean server.";
				} else {
					return "The UUID of the call.";
				}
			} else {
				return super.getDescription(op, param, sequence);
			}
		}

		@Override
		public void disconnectRemoteMBeanServer(String remoteAddress) throws InterruptedException {
			RemoteMBeanServer server = null;
			// Exact string match on the remote address; the first match wins, and an unknown
			// address makes the operation do nothing.
			synchronized (RemoteMBeanServerManager.this.servers) {
				for (RemoteMBeanServer _server: RemoteMBeanServerManager.this.servers) {
					if (_server.getRemoteAddress().equals(remoteAddress)) {
						server = _server;
						break;
					}
				}
			}
			// disconnect is called after the list lock is released, so that lock is not held
			// during the disconnect.
			if (server != null) {
				server.disconnect();
			}
		}

		@Override
		public CompositeData[] getPendingCalls(String remoteAddress) throws OpenDataException {
			RemoteMBeanServer server = null;
			synchronized (RemoteMBeanServerManager.this.servers) {
				for (RemoteMBeanServer _server: RemoteMBeanServerManager.this.servers) {
					if (_server.getRemoteAddress().equals(remoteAddress)) {
						server = _server;
						break;
					}
				}
			}
			// An unknown address yields an empty array. Otherwise each pending call becomes one
			// entry, e.g. two calls give two entries, each holding the id of the thread that made
			// the call and the call's uuid.
			if (server != null) {
				RemoteMBeanServer.Call[] calls = server.getPendingCalls();
				int length = calls.length;
				CompositeData[] results = new CompositeData[length];
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> items = new HashMap<String, Object>();
					items.put("threadId", Long.valueOf(calls[i].getThread().getId()));
					items.put("id", calls[i].getUuid());
					results[i] = new CompositeDataSupport(typePendingCalls, items);
				}
				return results;
			} else {
				return new CompositeData[0];
			}
		}
		@Override
		public void cancelPendingCall(String remoteAddress, String uuid) {
			RemoteMBeanServer server = null;
			synchronized (RemoteMBeanServerManager.this.servers) {
				for (RemoteMBeanServer _server: RemoteMBeanServerManager.this.servers) {
					if (_server.getRemoteAddress().equals(remoteAddress)) {
						server = _server;
						break;
					}
				}
			}
			// An unknown address or uuid is passed over without an error at this level.
			if (server != null) {
				server.cancelPendingCall(uuid);
			}
		}

		@Override
		public CompositeData[] getRemoteMBeanServers() throws OpenDataException {
			// Works on a snapshot, so servers registered or removed during the conversion do not
			// affect the result.
			RemoteMBeanServer[] servers = RemoteMBeanServerManager.this.getRemoteMBeanServers();
			int length = servers.length;
			CompositeData[] results = new CompositeData[length];
			
			for (int i = 0; i < length; i++) {
				HashMap<String, Object> items = new HashMap<String, Object>();
				items.put("remoteAddress", servers[i].getRemoteAddress());
				items.put("name", servers[i].getName());
				// Reports the server's pending call count under the noPendingCalls item.
				items.put("noPendingCalls", Integer.valueOf(servers[i].getPendingCallCount()));
				results[i] = new CompositeDataSupport(typeRemoteServer, items);
			}
			return results;
		}
		
	}
	
}
