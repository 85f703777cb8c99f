/*
 * Implements MBeanServerConnection over a Netty channel: each JMX call is serialized into one
 * request frame tagged with a fresh UUID, and the calling thread blocks until a reply with that
 * UUID reaches onReceiveResponse or the timeout ends. Pending requests live in the calls map,
 * keyed by UUID and guarded by the map's own monitor. sendRequest removes its entry in a finally
 * block, so a late reply finds nothing and is only logged. Listener registration goes to the
 * remote side by name only, while listeners, filters and handbacks stay in notiHandlers, and
 * incoming notifications are filtered and delivered here on one daemon thread. cleanupResources
 * fails every waiting call, drops all listeners and stops that thread.
 */
package com.vallevex.management.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;

/**
 * Each public MBeanServerConnection method sends its METHOD_ code from MethodCode with its
 * arguments. It returns the reply cast to the declared type, or rethrows a remote exception as the
 * first matching declared type. Any other checked exception is wrapped in a RuntimeException that
 * names its class.
 */
public class RemoteMBeanServer implements MBeanServerConnection, MethodCode {

	// Logger.
	private static final Logger logger = Logger
			.getLogger(RemoteMBeanServer.class);

	/**
	 * Also forms the delivery thread's name; for a name of node1 the thread is called
	 * mbs-node1-notification-handler.
	 */
	private final String name;
	private final ChannelHandlerContext ctx;
	/**
	 * Captured once in the constructor, so it can still be reported after the channel has closed.
	 */
	private final String remoteAddress;
	// Request timeout - if a request is not completed within this timeout, the request 
	// aborts with an IOException.
	private final long requestTimeoutMillis;

	/**
	 * Requests awaiting a reply, keyed by UUID. Access synchronizes on this map, and
	 * cleanupResources relies on that to iterate while interrupted callers are trying to remove
	 * their entries.
	 */
	private HashMap<String, Call> calls = new HashMap<String, Call>();
	// Executor to invoke callbacks asynchronously.
	private ExecutorService executors = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// The executor creates its thread lazily on the first submitted task, after
					// the constructor has set name. So this read sees the final name even though
					// this field is initialized before the constructor body runs.
					Thread t = new Thread(r, new StringBuilder("mbs-")
							.append(RemoteMBeanServer.this.name)
							.append("-notification-handler").toString());
					// Daemon, so the delivery thread does not keep the JVM from exiting.
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * The channel must already report a remote address. A requestTimeoutMillis of zero or less
	 * makes sendRequest wait without limit for both the write and the reply.
	 */
	RemoteMBeanServer(String name, ChannelHandlerContext ctx,
			long requestTimeoutMillis) {
		this.name = name;
		this.ctx = ctx;
		this.remoteAddress = ctx.getChannel().getRemoteAddress().toString();
		this.requestTimeoutMillis = requestTimeoutMillis;
	}

	public String getName() {
		return name;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getPendingCallCount() {
		return calls.size();
	}

	/**
	 * Returns a snapshot taken under the map's lock; the array does not change as calls complete
	 * later.
	 */
	public Call[] getPendingCalls() {
		synchronized (calls) {
			Call[] arr = new Call[calls.size()];
			int i = 0;
			for (Iterator<Call> itr = calls.values().iterator(); itr.hasNext();) {
				arr[i] = itr.next();
				i++;
			}
			return arr;
		}
	}

	public void cancelPendingCall(String uuid) {
		Call call = null;
		synchronized (calls) {
			call = calls.get(uuid);
		}
		if (call != null) {
			// The failure result is set before the interrupt, so sendRequest's
			// InterruptedException handler sees isException and rethrows this message naming the
			// cancelling thread's id. An unknown or already finished UUID is ignored.
			call.setResult(true, new IOException(new StringBuilder(
					"Interruped by the thread ").append(
					Thread.currentThread().getId()).toString()));
			call.getThread().interrupt();
		}
	}

	/**
	 * Disconnects from the remote MBeanServer.
	 * 
	 * @throws InterruptedException
	 *             the interruption occurs when the channel closing for
	 *             transmitting the remaining buffer.
	 */
	public void disconnect() throws InterruptedException {
		// Waits at most 3000 ms for the close to complete; an interrupt during that wait
		// propagates as InterruptedException.
		ctx.getChannel().close().await(3000);
	}

	/**
	 * Cleans up resources allocated. When the remote MBeanServer is
	 * disconnected, all pending calls are interrupted and notifications are
	 * cleared.
	 */
	void cleanupResources() {
		// While this lock is held, the interrupted callers' finally blocks cannot remove their
		// entries, so the iterator is not disturbed. Each call gets its result before its thread
		// is interrupted, so the waiter rethrows "Connection closed.".
		synchronized (calls) {
			for (Iterator<Call> itr = calls.values().iterator(); itr.hasNext();) {
				Call call = itr.next();
				call.setResult(true, new IOException("Connection closed."));
				call.thread.interrupt();
			}
		}
		// The write lock waits for any listener the delivery thread is running under the read
		// lock.
		notiLock.writeLock().lock();
		try {
			notiHandlers.clear();
		} finally {
			notiLock.writeLock().unlock();
		}
		// shutdownNow interrupts the delivery thread and drops queued notifications. A task
		// blocked in lockInterruptibly logs the interruption and ends.
		executors.shutdownNow();
	}

	/**
	 * Handles the response received and wakes up the thread waiting for it.
	 */
	void onReceiveResponse(String uuid, boolean isException, Object result) {
		Call call = null;
		synchronized (calls) {
			call = calls.get(uuid);
		}
		if (call != null) {
			// setResult runs before the monitor is taken. notify must hold the call's monitor, and
			// the requester holds it from the write until it waits, so a reply that arrives before
			// wait is reached is still not lost.
			call.setResult(isException, result);
			synchronized (call) {
				call.notify();
			}
		} else {
			// Reached for a reply that comes after sendRequest has already removed the entry, for
			// example after a timeout or a cancellation, or for a UUID never issued.
			if (logger.isEnabledFor(Level.WARN)) {
				logger.warn(new StringBuilder("Missing call object. UUID: ")
						.append(uuid).toString());
			}
		}
	}

	/**
	 * Frame layout, in order: the ObjectOutputStream header, the method code as an int, the
	 * parameter count as one byte, each parameter via writeObject, then the UUID via writeUTF; the
	 * reader must follow the same order. writeByte keeps only the low 8 bits of the count, and the
	 * callers here pass at most five. The returned Call always has its result set, and a remote
	 * failure stays inside it. Local send failures, timeouts and interrupts are thrown as
	 * IOException.
	 */
	private Call sendRequest(int method, Object... params) throws IOException,
			RuntimeException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeInt(method);
		oout.writeByte(params.length);
		for (Object o : params) {
			// A parameter that is not Serializable throws here, before any Call is registered, so
			// there is nothing to remove.
			oout.writeObject(o);
		}
		String uuid = UUID.randomUUID().toString();
		Call call = null;
		synchronized (calls) {
			// Regenerates on a clash with a pending UUID, so each key maps to exactly one waiting
			// caller.
			while (calls.containsKey(uuid)) {
				uuid = UUID.randomUUID().toString();
			}
			// The Call captures the current thread, which is the one cancelPendingCall and
			// cleanupResources will interrupt.
			calls.put(uuid, call = new Call(uuid));
		}
		try {
			// Written only after registration, so a reply can never arrive before its map entry
			// exists.
			oout.writeUTF(uuid);
			oout.flush();
			ChannelBuffer buff = ChannelBuffers.wrappedBuffer(bout.toByteArray());

			// Writes the request and waits until the response comes.
			synchronized (call) {
				try {
					ChannelFuture future = Channels.write(ctx.getChannel(), buff);
					if (requestTimeoutMillis > 0) {
						// The write and the reply each get the full timeout, so one request can
						// block for nearly twice it. With 5000 ms, a write that completes in 4000
						// ms still leaves 5000 ms for the reply, about 9000 ms in all.
						future.await(requestTimeoutMillis);
					} else {
						future.await();
					}
					// A timed await returns when the timeout ends whether or not the write
					// finished. isDone separates a timeout from a completed write, and isSuccess
					// then separates a failed write from a successful one.
					if (!future.isDone()) {
						throw new IOException("Request timed out.");
					} else if (!future.isSuccess()) {
						Throwable t = future.getCause();
						if (t != null) {
							throw new IOException("I/O operation failed during sending a request.", t);	
						} else {
							throw new IOException("I/O operation failed during sending a request.");
						}
					}
					if (requestTimeoutMillis > 0) {
						call.wait(requestTimeoutMillis);
						// The timed wait gives up when no result arrived. The untimed wait below
						// waits again after a wakeup that brought no result.
						if (!call.isResultSet()) {
							throw new IOException("Request timed out.");
						}
					} else {
						while (!call.isResultSet()) {
							call.wait();
						}
					}
				} catch (InterruptedException e) {
					// cancelPendingCall and cleanupResources set an exception result before
					// interrupting, so their message is rethrown. Any other interrupt becomes
					// "Interrupted.".
					if (call.isException()) {
                        throw new IOException(call.getException().getMessage(), call.getException());
					} else {
						throw new IOException("Interrupted.", e);
					}
				}
			}
		} finally {
			// Runs on every exit, including timeouts and interrupts, so a reply that arrives later
			// finds no entry.
			synchronized (calls) {
				calls.remove(uuid);
			}
		}
		return call;
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, IOException {
		Call call = sendRequest(METHOD_CREATEMBEAN_1, className, name);
		if (!call.isException()) {
			return (ObjectInstance) call.getResult();
		} else {
			Exception e = call.getException();
			// MBeanRegistrationException is tested before MBeanException because it is a subclass
			// of it; in the reverse order it would be rethrown under the broader type. The same
			// ordering holds in every overload below.
			if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof InstanceAlreadyExistsException) {
				throw (InstanceAlreadyExistsException) e;
			} else if (e instanceof MBeanRegistrationException) {
				throw (MBeanRegistrationException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof NotCompliantMBeanException) {
				throw (NotCompliantMBeanException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException,
			InstanceNotFoundException, IOException {
		// Sends the loader name as a third parameter and adds InstanceNotFoundException to the
		// exceptions rethrown as declared.
		Call call = sendRequest(METHOD_CREATEMBEAN_2, className, name, loaderName);
		if (!call.isException()) {
			return (ObjectInstance) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof InstanceAlreadyExistsException) {
				throw (InstanceAlreadyExistsException) e;
			} else if (e instanceof MBeanRegistrationException) {
				throw (MBeanRegistrationException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof NotCompliantMBeanException) {
				throw (NotCompliantMBeanException) e;
			} else if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name,
			Object[] params, String[] signature) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, IOException {
		// params and signature travel as two serialized arrays, so every argument must be
		// Serializable for the write to succeed.
		Call call = sendRequest(METHOD_CREATEMBEAN_3, className, name, params,
				signature);
		if (!call.isException()) {
			return (ObjectInstance) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof InstanceAlreadyExistsException) {
				throw (InstanceAlreadyExistsException) e;
			} else if (e instanceof MBeanRegistrationException) {
				throw (MBeanRegistrationException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof NotCompliantMBeanException) {
				throw (NotCompliantMBeanException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name,
			ObjectName loaderName, Object[] params, String[] signature)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException, IOException {
		Call call = sendRequest(METHOD_CREATEMBEAN_4, className, name, loaderName,
				params, signature);
		if (!call.isException()) {
			return (ObjectInstance) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof InstanceAlreadyExistsException) {
				throw (InstanceAlreadyExistsException) e;
			} else if (e instanceof MBeanRegistrationException) {
				throw (MBeanRegistrationException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof NotCompliantMBeanException) {
				throw (NotCompliantMBeanException) e;
			} else if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public void unregisterMBean(ObjectName name)
			throws InstanceNotFoundException, MBeanRegistrationException,
			IOException {
		Call call = sendRequest(METHOD_UNREGISTERMBEAN, name);
		// A normal reply carries no value; only its exception flag matters.
		if (!call.isException()) {
			return;
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof MBeanRegistrationException) {
				throw (MBeanRegistrationException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public ObjectInstance getObjectInstance(ObjectName name)
			throws InstanceNotFoundException, IOException {
		Call call = sendRequest(METHOD_GETOBJECTINSTANCE, name);
		if (!call.isException()) {
			return (ObjectInstance) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query)
			throws IOException {
		Call call = sendRequest(METHOD_QUERYMBEANS, name, query);
		if (!call.isException()) {
			// Unchecked cast: the element type is not verified, so a wrong element type fails only
			// where an element is used.
			return (Set<ObjectInstance>) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public Set<ObjectName> queryNames(ObjectName name, QueryExp query)
			throws IOException {
		Call call = sendRequest(METHOD_QUERYNAMES, name, query);
		if (!call.isException()) {
			return (Set<ObjectName>) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public boolean isRegistered(ObjectName name) throws IOException {
		Call call = sendRequest(METHOD_ISREGISTERED, name);
		if (!call.isException()) {
			// Unboxing needs a non-null Boolean in the reply; a null reply would throw
			// NullPointerException here.
			return (Boolean) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public Integer getMBeanCount() throws IOException {
		Call call = sendRequest(METHOD_GETMBEANCOUNT);
		if (!call.isException()) {
			return (Integer) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public Object getAttribute(ObjectName name, String attribute)
			throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException, IOException {
		Call call = sendRequest(METHOD_GETATTRIBUTE, name, attribute);
		if (!call.isException()) {
			// Returned uncast, because the value's type depends on the attribute.
			return call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof AttributeNotFoundException) {
				throw (AttributeNotFoundException) e;
			} else if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException, IOException {
		// The names travel as one serialized String array parameter.
		Call call = sendRequest(METHOD_GETATTRIBUTES, name, attributes);
		if (!call.isException()) {
			return (AttributeList) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public void setAttribute(ObjectName name, Attribute attribute)
			throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException,
			ReflectionException, IOException {
		Call call = sendRequest(METHOD_SETATTRIBUTE, name, attribute);
		if (!call.isException()) {
			return;
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof AttributeNotFoundException) {
				throw (AttributeNotFoundException) e;
			} else if (e instanceof InvalidAttributeValueException) {
				throw (InvalidAttributeValueException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public AttributeList setAttributes(ObjectName name,
			AttributeList attributes) throws InstanceNotFoundException,
			ReflectionException, IOException {
		Call call = sendRequest(METHOD_SETATTRIBUTES, name, attributes);
		if (!call.isException()) {
			return (AttributeList) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public Object invoke(ObjectName name, String operationName,
			Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException,
			ReflectionException, IOException {
		Call call = sendRequest(METHOD_INVOKE, name, operationName, params, signature);
		if (!call.isException()) {
			// Returned uncast, because the type depends on the remote operation.
			return call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof MBeanException) {
				throw (MBeanException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public String getDefaultDomain() throws IOException {
		Call call = sendRequest(METHOD_GETDEFAULTDOMAIN);
		if (!call.isException()) {
			return (String) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public String[] getDomains() throws IOException {
		Call call = sendRequest(METHOD_GETDOMAINS);
		if (!call.isException()) {
			return (String[]) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	/**
	 * One local registration. addNotificationListener adds a new entry on every call, so a
	 * listener added twice with passing filters receives each notification twice.
	 */
	private static class NotificationHandler {
		private final NotificationListener listener;
		private final NotificationFilter filter;
		private final Object handback;

		private NotificationHandler(NotificationListener listener,
				NotificationFilter filter, Object handback) {
			this.listener = listener;
			this.filter = filter;
			this.handback = handback;
		}

		public NotificationListener getListener() {
			return listener;
		}

		public NotificationFilter getFilter() {
			return filter;
		}

		public Object getHandback() {
			return handback;
		}

	}

	/**
	 * Dispatches a received notification to the registered listeners
	 * asynchronously.
	 */
	void onReceiveNotification(final ObjectName on,
			final Notification notification) {
		// Delivery runs on the single-thread executor, never on the thread that calls this method,
		// and notifications are handled one at a time in submission order.
		executors.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// lockInterruptibly lets shutdownNow end a task that is waiting behind a
					// writer; that notification is then dropped and the interruption is logged.
					notiLock.readLock().lockInterruptibly();
					try {
						ArrayList<NotificationHandler> handlers = notiHandlers
								.get(on);
						// An empty list left behind by removals skips delivery without the warning
						// below.
						if (handlers != null) {
							// Listeners run while the read lock is held, so they must not call the
							// add or remove methods: their write lock cannot be taken while this
							// thread holds the read lock.
							for (NotificationHandler handler : handlers) {
								// A null filter accepts every notification.
								NotificationFilter filter = handler.getFilter();
								if (filter == null
										|| filter
												.isNotificationEnabled(notification)) {
									handler.getListener()
											.handleNotification(notification,
													handler.getHandback());
								}
							}
						} else {
							if (logger.isEnabledFor(Level.WARN)) {
								logger.warn(new StringBuilder(
										"Cannot find the object name: ").append(
										on.getCanonicalName()).toString());
							}
						}
					} finally {
						notiLock.readLock().unlock();
					}
				} catch (InterruptedException e) {
					if (logger.isEnabledFor(Level.ERROR)) {
						logger.error(
								"Interruption while waiting notification lock.",
								e);
					}
				}
			}
		});
	}

	/**
	 * Local listeners per MBean name, guarded by notiLock. The delivery thread reads them; the add
	 * and remove methods and cleanupResources change them.
	 */
	private HashMap<ObjectName, ArrayList<NotificationHandler>> notiHandlers = new HashMap<ObjectName, ArrayList<NotificationHandler>>();
	private ReentrantReadWriteLock notiLock = new ReentrantReadWriteLock();

	@Override
	public void addNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, IOException {
		// Only the name is sent; the listener, filter and handback stay here, and filtering
		// happens in onReceiveNotification. The local entry is added only after the remote side
		// reports success.
		Call call = sendRequest(METHOD_ADDNOTIFICATIONLISTENER1, name);
		if (call.isException()) {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		} else {
			try {
				notiLock.writeLock().lockInterruptibly();
				try {
					ArrayList<NotificationHandler> handlers = notiHandlers
							.get(name);
					if (handlers == null) {
						notiHandlers.put(name,
								handlers = new ArrayList<NotificationHandler>());
					}
					handlers.add(new NotificationHandler(listener, filter,
							handback));
				} finally {
					notiLock.writeLock().unlock();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then reports the interruption as the IOException
				// this interface allows.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted.", e);
			}
		}
	}

	@Override
	public void addNotificationListener(ObjectName name, ObjectName listener,
			NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, IOException {
		// Listeners given as ObjectNames are rejected by each overload that takes them.
		throw new UnsupportedOperationException("Unsupported.");
	}

	@Override
	public void removeNotificationListener(ObjectName name,
			NotificationListener listener) throws InstanceNotFoundException,
			ListenerNotFoundException, IOException {
		// Local entries are removed first. The number removed, possibly zero, is then sent as the
		// second request parameter.
		int count = 0;
		try {
			notiLock.writeLock().lockInterruptibly();
			try {
				ArrayList<NotificationHandler> handlers = notiHandlers
						.get(name);
				if (handlers != null) {
					// Walks backward so that removing index i does not shift entries not yet
					// visited. For example, [A, B, A] with listener A removes index 2, skips B and
					// removes index 0, leaving [B] with count 2.
					for (int i = handlers.size() - 1; i >= 0; i--) {
						NotificationHandler handler = handlers.get(i);
						// Matches by reference rather than equals, for every entry with this
						// listener, whatever its filter or handback.
						if ((handler.listener == listener)) {
							handlers.remove(i);
							count++;
						}
					}
				}
			} finally {
				notiLock.writeLock().unlock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted.", e);
		}
		Call call = sendRequest(METHOD_REMOVENOTIFICATIONLISTENER1, name, count);
		if (call.isException()) {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof ListenerNotFoundException) {
				throw (ListenerNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name,
			NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException,
			ListenerNotFoundException, IOException {
		int count = 0;
		try {
			notiLock.writeLock().lockInterruptibly();
			try {
				ArrayList<NotificationHandler> handlers = notiHandlers
						.get(name);
				if (handlers != null) {
					// Only the first entry whose listener, filter and handback are the same
					// references is removed, so count ends at 0 or 1. The break stops the loop
					// before the cached size could run past the shortened list.
					for (int size = handlers.size(), i = 0; i < size; i++) {
						NotificationHandler handler = handlers.get(i);
						if ((handler.listener == listener)
								&& (handler.filter == filter)
								&& (handler.handback == handback)) {
							handlers.remove(i);
							count++;
							break;
						}
					}
				}
			} finally {
				notiLock.writeLock().unlock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted.", e);
		}
		Call call = sendRequest(METHOD_REMOVENOTIFICATIONLISTENER2, name, count);
		if (call.isException()) {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof ListenerNotFoundException) {
				throw (ListenerNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener)
			throws InstanceNotFoundException, ListenerNotFoundException,
			IOException {
		throw new UnsupportedOperationException("Unsupported.");
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener,
			NotificationFilter filter, Object handback)
			throws InstanceNotFoundException, ListenerNotFoundException,
			IOException {
		throw new UnsupportedOperationException("Unsupported.");
	}

	@Override
	public MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException, IOException {
		Call call = sendRequest(METHOD_GETMBEANINFO, name);
		if (!call.isException()) {
			return (MBeanInfo) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IntrospectionException) {
				throw (IntrospectionException) e;
			} else if (e instanceof ReflectionException) {
				throw (ReflectionException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	@Override
	public boolean isInstanceOf(ObjectName name, String className)
			throws InstanceNotFoundException, IOException {
		Call call = sendRequest(METHOD_ISINSTANCEOF, name, className);
		if (!call.isException()) {
			return (Boolean) call.getResult();
		} else {
			Exception e = call.getException();
			if (e instanceof InstanceNotFoundException) {
				throw (InstanceNotFoundException) e;
			} else if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected exception: ").append(e.getClass().getName())
						.toString(), e);
			}
		}
	}

	// Used to hold call info.
	static class Call {
		/**
		 * sendRequest builds the Call on the requesting thread, so this field holds the thread
		 * that cancelPendingCall and cleanupResources interrupt.
		 */
		private final Thread thread = Thread.currentThread();
		private final String uuid;
		/**
		 * Tells a real reply apart from a wakeup without one, since result may legitimately be
		 * null.
		 */
		private boolean resultSet;
		private boolean isException;
		/**
		 * Holds the reply value, or the Exception when isException is true; getException only
		 * casts it.
		 */
		private Object result;

		public Call(String uuid) {
			this.uuid = uuid;
		}

		public Thread getThread() {
			return thread;
		}

		public String getUuid() {
			return uuid;
		}

		public boolean isException() {
			return isException;
		}

		public boolean isResultSet() {
			return resultSet;
		}

		public Object getResult() {
			return result;
		}

		public Exception getException() {
			return (Exception) result;
		}

		/**
		 * onReceiveResponse, cancelPendingCall and cleanupResources call this before notifying or
		 * interrupting the waiter, which reads the fields only after it wakes.
		 */
		public void setResult(boolean isException, Object result) {
			this.resultSet = true;
			this.isException = isException;
			this.result = result;
		}
	}

}
