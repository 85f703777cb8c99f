/*
 * Links this process's MBeanServer to a remote manager over a Netty client channel, so the manager
 * can call MBeanServer methods here and receive MBean notifications. start() builds the bootstrap
 * and tries the first manager address; when that fails, or a live connection drops, a Reconnector
 * thread walks the address list until one accepts. After logon, requests reach invoke(), which
 * runs Invoker tasks on a two-thread pool, and each reply is written back on whatever channel is
 * current; NotificationListenerProxy forwards notifications the same way. The monitor of this
 * object guards channel, reconnector, bootstrap and the status notifier, while the listeners map
 * has its own lock. An inner MXBean exposes connection control and periodic status notifications.
 */
package com.vallevex.management.client;

import com.vallevex.management.server.MethodCode;
import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

/**
 * start() only runs while bootstrap is null, which holds before the first start and again after
 * shutdown() has cleared it.
 */
public class MBeanServerProxy {

    private static final Logger logger = Logger.getLogger(MBeanServerProxy.class);

    /**
     * Manager addresses in priority order; the constructor rejects an empty array, start() dials
     * only index 0, and the Reconnector walks them all.
     */
    private final InetSocketAddress[] managers;
    private final String name;
    private final MBeanServer server;
    /**
     * In milliseconds; 0 makes every connect attempt wait with no limit.
     */
    private long connectTimeout;
    /**
     * In milliseconds; 0 makes connect() do a single pass over the managers and keeps onClosed()
     * from starting a reconnector.
     */
    private long reconnectInterval;
    /**
     * Created anew by start() and shut down by shutdown(); its two threads run Invoker tasks, so
     * at most two requests execute at once and the rest queue.
     */
    private ExecutorService serviceExecutors;
    // connection
    private volatile Channel channel;
    private ClientBootstrap bootstrap;
    /**
     * Non-null while a reconnect thread is live; connect() and onClosed() check it under the
     * monitor, so they start at most one at a time.
     */
    private volatile Thread reconnector;
    // listener
    private final NotificationListenerProxy listenerProxy = new NotificationListenerProxy();
    /**
     * Per MBean name, how many listener registrations the manager has asked for; the shared
     * listenerProxy is registered with the server once per name, on the first add.
     */
    private final HashMap<ObjectName, Integer> listeners = new HashMap<ObjectName, Integer>();
    // status notification
    private final MBeanServerProxyMxBeanImpl mxbean;
    private Thread statusNotifier;
    /**
     * Status notification period in milliseconds, 0 meaning off; onClosed() keeps it so a later
     * reconnect resumes notification.
     */
    private long statusCollectionInterval;
    // status collector for status notifier
    private final StatusCollector statusCollector;

    /**
     * Does not connect; it validates, stores the settings and builds the MXBean, wrapping its
     * checked NotCompliantMBeanException in a RuntimeException.
     */
    public MBeanServerProxy(InetSocketAddress[] managers, String name, MBeanServer server, long connectTimeout, long reconnectInterval, StatusCollector statusCollector, long statusCollectionInterval) throws IllegalArgumentException {
        if (managers.length == 0) {
            throw new IllegalArgumentException("At least one manager server address required.");
        }
        if (statusCollectionInterval < 0) {
            throw new IllegalArgumentException("Status collection interval must not be less than 0.");
        }
        this.managers = managers;
        this.name = name;
        this.server = server;
        this.connectTimeout = connectTimeout;
        this.reconnectInterval = reconnectInterval;
        this.statusCollectionInterval = statusCollectionInterval;
        try {
            this.mxbean = new MBeanServerProxyMxBeanImpl();
        } catch (NotCompliantMBeanException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        this.statusCollector = statusCollector;
    }

    /**
     * Throws if already started; on a failed connect or logon it hands over to connect(), whose
     * Reconnector starts again from managers[0] without waiting first.
     */
    synchronized public void start() throws InterruptedException {
        if (bootstrap != null) {
            throw new IllegalStateException("Already started.");
        }
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(new ThreadFactoryImpl("innojmx-" + name + "-boss-")),
                Executors.newCachedThreadPool(new ThreadFactoryImpl("innojmx-" + name + "-worker-"))));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();
                // Length field at offset 0, 4 bytes long, no adjustment, and 4 bytes stripped, so
                // the handler sees only the payload; a frame 00 00 00 05 followed by five bytes
                // reaches it as those five bytes.
                pipeline.addLast("inbound-frame-resolver", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                pipeline.addLast("request-handler", new RequestHandler(MBeanServerProxy.this));
                return pipeline;
            }
        });
        // A linger time of 0 makes close reset the TCP connection at once instead of waiting for
        // unsent data; keepAlive lets the OS probe an idle connection.
        bootstrap.setOption("soLinger", 0);
        bootstrap.setOption("keepAlive", true);
        serviceExecutors = Executors.newFixedThreadPool(2, new ThreadFactoryImpl("innojmx-" + name + "-service-"));
        ChannelFuture future = bootstrap.connect(managers[0]);
        if (connectTimeout > 0) {
            future.await(connectTimeout);
        } else {
            future.await();
        }
        if (!future.isSuccess()) {
            // Cancels an attempt still pending after the timeout, so it cannot complete later
            // without being noticed.
            future.cancel();
            connect();
        } else {
            if (logon(future.getChannel())) {
                channel = future.getChannel();
                // Status notification starts only once a connection exists, and only if both an
                // interval and a collector are set.
                if ((statusCollectionInterval > 0) && (statusCollector != null)) {
                    startStatusNotification(statusCollectionInterval);
                }
            } else {
                future.getChannel().close();
                connect();
            }
        }
    }

    /**
     * Closes the channel, stops the reconnector and status notifier and detaches every listener
     * under the monitor, then frees Netty's threads and the service pool.
     */
    public void shutdown() {
        ClientBootstrap bootstrap;
        synchronized (this) {
            if (channel != null && channel.isOpen()) {
                try {
                    // If interrupted while waiting, the interrupt flag is restored and channel
                    // stays set.
                    channel.close().await();
                    channel = null;
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            }
            if (reconnector != null) {
                reconnector.interrupt();
                reconnector = null;
            }
            stopStatusNotification();
            // Copied to a local so that the release below can run after the monitor is left.
            bootstrap = this.bootstrap;
            this.bootstrap = null;
            removeListeners();
        }
        // outside the lock: it waits for the I/O worker, whose channelClosed calls onClosed()
        bootstrap.releaseExternalResources();
        // Queued Invoker tasks still run, but no new ones are accepted; their replies are dropped,
        // since channel is now null.
        serviceExecutors.shutdown();
    }

    public MBeanServerProxyMxBean getMxBean() {
        return mxbean;
    }

    /**
     * Interval is in milliseconds; a running notifier is stopped and replaced, and the new
     * interval is remembered for resumption after a reconnect.
     */
    synchronized private void startStatusNotification(long interval) throws IllegalArgumentException, IllegalStateException {
        if (interval <= 0) {
            throw new IllegalArgumentException("Invalid interval.");
        }
        if (statusCollector == null) {
            throw new IllegalStateException("Status collector is not set.");
        }
        if (statusNotifier != null) {
            stopStatusNotification();
        }
        statusCollectionInterval = interval;
        statusNotifier = new Thread(new StatusNotifier(interval), "innojmx-" + name + "-status-notifier");
        statusNotifier.setDaemon(true);
        statusNotifier.start();
    }

    /**
     * Interrupting ends the notifier's sleep loop; resetting the interval to 0 also keeps a later
     * reconnect from restarting it.
     */
    synchronized private void stopStatusNotification() {
        if (statusNotifier == null) {
            return;
        }
        statusNotifier.interrupt();
        statusNotifier = null;
        statusCollectionInterval = 0;
    }

    /**
     * Returns at once while the current channel is still open, so a close that does not leave it
     * closed changes nothing. Otherwise it stops notification but keeps its interval and detaches
     * listeners.
     */
    synchronized void onClosed() {
        if (channel != null && channel.isOpen()) {
            return;
        }
        // the interval stays set, so that the Reconnector resumes the status notification
        long interval = statusCollectionInterval;
        stopStatusNotification();
        statusCollectionInterval = interval;
        removeListeners();
        // channel is still set here only when the close was not requested through disconnect() or
        // shutdown(), since those clear it while holding this monitor; only then is a reconnect
        // started, sleeping one interval first.
        if (channel != null) {
            if ((reconnector == null) && (reconnectInterval > 0)) {
                reconnector = new Thread(new Reconnector(false, true), "innojmx-" + name + "-reconnector");
                reconnector.setDaemon(true);
                reconnector.start();
            }
            channel = null;
        }
    }

    /**
     * Removes the local listener from every MBean that the manager listened to and drops the counts.
     */
    private void removeListeners() {
        // Same lock the Invoker uses for listener add and remove, so the map and the server
        // registrations change together.
        synchronized (listeners) {
            for (ObjectName on : listeners.keySet()) {
                try {
                    server.removeNotificationListener(on, listenerProxy);
                } catch (Exception ignore) {
                    // the MBean is gone, and its listeners with it
                }
            }
            listeners.clear();
        }
    }

    public String getName() {
        return name;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Zero is allowed and means no limit; the new value applies from the next connect attempt.
     */
    public void setConnectTimeout(long connectTimeout) throws IllegalArgumentException {
        if (connectTimeout < 0) {
            throw new IllegalArgumentException("Negative connect-timeout value.");
        }
        this.connectTimeout = connectTimeout;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(long reconnectInterval) throws IllegalArgumentException {
        if (reconnectInterval < 0) {
            throw new IllegalArgumentException("Negative reconnect-interval value.");
        }
        this.reconnectInterval = reconnectInterval;
    }

    /**
     * Reads reconnector without the lock, so the answer may be stale by the time it is used.
     */
    public boolean isReconnecting() {
        if (reconnector != null) {
            return true;
        }
        return false;
    }

    public boolean isConnected() {
        Channel channel = this.channel;
        if (channel != null && channel.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Waits up to 3 seconds for the close and clears channel either way, so the following
     * onClosed() starts no reconnect; an interrupted reconnector is stopped as well.
     */
    synchronized public void disconnect() throws InterruptedException {
        removeListeners();
        if (channel != null) {
            ChannelFuture future = channel.close();
            future.await(3000L);
            channel = null;
        }
        Thread reconnector = this.reconnector;
        if (reconnector != null) {
            reconnector.interrupt();
            this.reconnector = null;
        }
    }

    /**
     * The unlocked check is a quick exit; the real guard is the null test under the monitor. With
     * reconnectInterval 0 the Reconnector makes one pass and gives up, otherwise it cycles until
     * connected or interrupted.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }
        synchronized (this) {
            if (reconnector == null) {
                reconnector = new Thread(new Reconnector(reconnectInterval == 0, false), "innojmx-" + name + "-reconnector");
                reconnector.setDaemon(true);
                reconnector.start();
            }
        }
    }

    /**
     * Writes the fixed marker unframed, then adds a LengthFieldPrepender so every later write
     * carries a 4-byte length that excludes itself. The name goes with writeUTF, a 2-byte length
     * plus modified UTF-8: "app1" becomes 00 04 and four bytes, framed as 00 00 00 06 ahead of
     * them. No answer is awaited; it returns true unless it throws.
     */
    private boolean logon(Channel channel) {
        try {
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer("INNOJMX".getBytes("ISO8859-1"));
            // The marker must be written before the prepender is added so it goes out without a
            // length prefix.
            channel.write(buffer);
            channel.getPipeline().addLast("outbound-frame-setter", new LengthFieldPrepender(4, false));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        try {
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(name);
            dout.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        ChannelBuffer buff = ChannelBuffers.wrappedBuffer(bout.toByteArray());
        channel.write(buff);
        return true;
    }

    /**
     * Returns immediately; the uuid is echoed in the reply so the manager can match it to its
     * request.
     */
    public void invoke(String uuid, int method, Object[] args) {
        serviceExecutors.submit(new Invoker(uuid, method, args));
    }

    private class Invoker implements Runnable {

        private final String uuid;
        private final int method;
        private final Object[] args;

        private Invoker(String uuid, int method, Object[] args) {
            this.uuid = uuid;
            this.method = method;
            this.args = args;
        }

        @Override
        public void run() {
            Object ret = null;
            boolean isException = false;
            try {
                // Each method code maps to one MBeanServer call with arguments cast by position; a
                // wrong type fails with ClassCastException, which the catch below sends back as
                // the result.
                switch (method) {
                    case MethodCode.METHOD_CREATEMBEAN_1:
                        ret = server.createMBean((String) args[0], (ObjectName) args[1]);
                        break;
                    case MethodCode.METHOD_CREATEMBEAN_2:
                        ret = server.createMBean((String) args[0], (ObjectName) args[1], (ObjectName) args[2]);
                        break;
                    case MethodCode.METHOD_CREATEMBEAN_3:
                        ret = server.createMBean((String) args[0], (ObjectName) args[1], (Object[]) args[2], (String[]) args[3]);
                        break;
                    case MethodCode.METHOD_CREATEMBEAN_4:
                        ret = server.createMBean((String) args[0], (ObjectName) args[1], (ObjectName) args[2], (Object[]) args[3], (String[]) args[4]);
                        break;
                    case MethodCode.METHOD_UNREGISTERMBEAN:
                        server.unregisterMBean((ObjectName) args[0]);
                        break;
                    case MethodCode.METHOD_GETOBJECTINSTANCE:
                        ret = server.getObjectInstance((ObjectName) args[0]);
                        break;
                    case MethodCode.METHOD_QUERYMBEANS:
                        ret = server.queryMBeans((ObjectName) args[0], (QueryExp) args[1]);
                        break;
                    case MethodCode.METHOD_QUERYNAMES:
                        ret = server.queryNames((ObjectName) args[0], (QueryExp) args[1]);
                        break;
                    case MethodCode.METHOD_ISREGISTERED:
                        ret = server.isRegistered((ObjectName) args[0]);
                        break;
                    case MethodCode.METHOD_GETMBEANCOUNT:
                        ret = server.getMBeanCount();
                        break;
                    case MethodCode.METHOD_GETATTRIBUTE:
                        ret = server.getAttribute((ObjectName) args[0], (String) args[1]);
                        break;
                    case MethodCode.METHOD_GETATTRIBUTES:
                        ret = server.getAttributes((ObjectName) args[0], (String[]) args[1]);
                        break;
                    case MethodCode.METHOD_SETATTRIBUTE:
                        server.setAttribute((ObjectName) args[0], (Attribute) args[1]);
                        break;
                    case MethodCode.METHOD_SETATTRIBUTES:
                        ret = server.setAttributes((ObjectName) args[0], (AttributeList) args[1]);
                        break;
                    case MethodCode.METHOD_INVOKE:
                        ret = server.invoke((ObjectName) args[0], (String) args[1], (Object[]) args[2], (String[]) args[3]);
                        break;
                    case MethodCode.METHOD_GETDEFAULTDOMAIN:
                        ret = server.getDefaultDomain();
                        break;
                    case MethodCode.METHOD_GETDOMAINS:
                        ret = server.getDomains();
                        break;
                    // Only the first add for a name registers listenerProxy with the server,
                    // passing the ObjectName as handback so each notification can be tagged with
                    // its source; later adds only raise the count.
                    case MethodCode.METHOD_ADDNOTIFICATIONLISTENER1: synchronized (listeners) {
                        ObjectName on = (ObjectName) args[0];
                        Integer ref = listeners.get(on);
                        if (ref == null) {
                            server.addNotificationListener(on, listenerProxy, null, on);
                            listeners.put(on, 1);
                        } else {
                            listeners.put(on, ref + 1);
                        }
                    }
                    break;
                    case MethodCode.METHOD_ADDNOTIFICATIONLISTENER2:
                        throw new UnsupportedOperationException("Not supported yet.");
                    case MethodCode.METHOD_REMOVENOTIFICATIONLISTENER1:
                    // args[1] is how many registrations to drop: with a count of 3, dropping 2
                    // leaves 1, and dropping 2 more reaches -1, which removes the entry and
                    // unregisters. An unknown name still calls the server, and any exception it
                    // throws becomes the reply.
                    case MethodCode.METHOD_REMOVENOTIFICATIONLISTENER2: synchronized (listeners) {
                        ObjectName on = (ObjectName) args[0];
                        Integer count = (Integer) args[1];
                        Integer ref = listeners.get(on);
                        if (ref != null) {
                            // remove listener
                            int _ref = ref - count;
                            if (_ref <= 0) {
                                listeners.remove(on);
                                server.removeNotificationListener(on, listenerProxy);
                            } else {
                                listeners.put(on, _ref);
                            }
                        } else {
                            server.removeNotificationListener(on, listenerProxy);
                        }
                    }
                    break;
                    case MethodCode.METHOD_REMOVENOTIFICATIONLISTENER3:
                        throw new UnsupportedOperationException("Not supported yet.");
                    case MethodCode.METHOD_GETMBEANINFO:
                        ret = server.getMBeanInfo((ObjectName) args[0]);
                        break;
                    case MethodCode.METHOD_ISINSTANCEOF:
                        ret = server.isInstanceOf((ObjectName) args[0], (String) args[1]);
                        break;
                    // An unknown code becomes an exception reply like any other failure.
                    default:
                        throw new IllegalArgumentException("Illegal method code.");
                }
            } catch (Exception e) {
                isException = true;
                ret = e;
            }
            try {
                // Reply layout: object stream header, uuid by writeUTF, the exception flag, then
                // the result object. A result that cannot be serialized raises an IOException,
                // which is logged, and no reply goes out.
                ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeUTF(uuid);
                oout.writeBoolean(isException);
                oout.writeObject(ret);
                oout.flush();
                ChannelBuffer buff = ChannelBuffers.wrappedBuffer(bout.toByteArray());
                // the connection may have closed meanwhile; then there is no one to answer
                Channel channel = MBeanServerProxy.this.channel;
                if (channel != null) {
                    channel.write(buff);
                }
            } catch (IOException ex) {
                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error("IOException while writing result: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * tryOnetime stops after one pass over the managers; sleepBeforeStart waits one interval
     * before the first attempt, as onClosed() asks after a dropped connection.
     */
    private class Reconnector implements Runnable {

        final private boolean tryOnetime;
        final private boolean sleepBeforeStart;

        private Reconnector(boolean tryOnetime, boolean sleepBeforeStart) {
            this.tryOnetime = tryOnetime;
            this.sleepBeforeStart = sleepBeforeStart;
        }

        @Override
        public void run() {
            try {
                if (sleepBeforeStart) {
                    Thread.sleep(reconnectInterval);
                }
                // With two managers and tryOnetime false the order is 0, sleep, 1, sleep, 0 and so
                // on.
                int i = 0;
                while (true) {
                    // all managers tried once; stop or start over from the first one
                    if (i >= managers.length) {
                        if (tryOnetime) {
                            return;
                        }
                        i = 0;
                    }
                    // Holds the monitor for the whole attempt, so start, shutdown, disconnect and
                    // onClosed wait until it finishes.
                    synchronized (MBeanServerProxy.this) {
                        // Another path has connected meanwhile, so this thread has nothing to do.
                        if (channel != null && channel.isOpen()) {
                            return;
                        }
                        ChannelFuture future = bootstrap.connect(managers[i]);
                        if (connectTimeout > 0) {
                            future.await(connectTimeout);
                        } else {
                            future.await();
                        }
                        if (future.isSuccess()) {
                            if (logon(future.getChannel())) {
                                channel = future.getChannel();
                                if ((statusCollectionInterval > 0) && (statusCollector != null)) {
                                    startStatusNotification(statusCollectionInterval);
                                }
                                return;
                            } else {
                                future.getChannel().close();
                            }
                        } else {
                            future.cancel();
                        }
                    }
                    // Sleeps outside the monitor so other callers can get in; an interrupt here
                    // ends the loop through the catch below.
                    Thread.sleep(reconnectInterval);
                    ++i;
                }
            } catch (InterruptedException ignore) {
                // do nothing
            } catch (Exception ex) {
                // Other failures, such as a bootstrap cleared by shutdown(), end the thread after
                // logging.
                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error(ex.getMessage(), ex);
                }
            } finally {
                // a later connect() may already have started another reconnector
                synchronized (MBeanServerProxy.this) {
                    if (reconnector == Thread.currentThread()) {
                        reconnector = null;
                    }
                }
            }
        }
    }

    /**
     * Names threads with the prefix and a counter starting at 0, such as a name ending in
     * "-worker-0", and marks them daemon so they do not keep the JVM running.
     */
    private static class ThreadFactoryImpl implements ThreadFactory {

        final private String prefix;
        /**
         * Atomic because the thread pools may create threads from several threads at once.
         */
        private AtomicInteger id = new AtomicInteger(0);

        private ThreadFactoryImpl(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, prefix + id.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * One shared instance serves every MBean; it runs on whatever thread emits the notification
     * and writes the tag "notification" where replies carry a uuid, so the two kinds of message
     * can be told apart.
     */
    class NotificationListenerProxy implements NotificationListener {

        @Override
        public void handleNotification(Notification notification, Object handback) {
            ObjectName on = (ObjectName) handback;
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeUTF("notification");
                oout.writeObject(on);
                oout.writeObject(notification);
                oout.flush();
                ChannelBuffer buff = ChannelBuffers.wrappedBuffer(bout.toByteArray());
                // the connection may have closed meanwhile; then there is no one to tell
                Channel channel = MBeanServerProxy.this.channel;
                if (channel != null) {
                    channel.write(buff);
                }
            } catch (IOException ex) {
                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error("IOException while writing result: " + ex.getMessage(), ex);
                }
            }
        }
    }
    /**
     * The single notification type this MXBean declares; its type string matches what
     * StatusNotifier sends.
     */
    final private static MBeanNotificationInfo[] notis = new MBeanNotificationInfo[]{
        new MBeanNotificationInfo(
        new String[]{"status-summary"},
        "StatusEvent",
        "Event related to the status of an InnoRules runtime system")
    };

    /**
     * Every operation delegates to the outer proxy; the getDescription, getImpact and
     * getParameterName overrides only supply metadata text for the MBeanInfo.
     */
    private class MBeanServerProxyMxBeanImpl extends NotificationEmitterStandardMBean implements MBeanServerProxyMxBean {

        protected MBeanServerProxyMxBeanImpl() throws NotCompliantMBeanException {
            super(MBeanServerProxyMxBean.class);
        }

        @Override
        public void connect() {
            MBeanServerProxy.this.connect();
        }

        @Override
        public void disconnect() throws InterruptedException {
            MBeanServerProxy.this.disconnect();
        }

        @Override
        public String getName() {
            return MBeanServerProxy.this.getName();
        }

        @Override
        public boolean isConnected() {
            return MBeanServerProxy.this.isConnected();
        }

        @Override
        public String[] getManagerAddresses() {
            // One toString per address, in the same priority order as managers.
            InetSocketAddress[] addresses = managers;
            final int length = addresses.length;
            String[] results = new String[length];
            for (int i = 0; i < length; ++i) {
                results[i] = addresses[i].toString();
            }
            return results;
        }

        @Override
        public String getConnectedManagerAddress() {
            // Copies the volatile field once so the open check and the address read use the same
            // channel.
            Channel channel = MBeanServerProxy.this.channel;
            if (channel != null && channel.isOpen()) {
                return channel.getRemoteAddress().toString();
            }
            return null;
        }

        @Override
        public boolean isReconnecting() {
            return MBeanServerProxy.this.isReconnecting();
        }

        @Override
        public long getConnectTimeout() {
            return MBeanServerProxy.this.getConnectTimeout();
        }

        @Override
        public void setConnectTimeout(long timeout) throws IllegalArgumentException {
            MBeanServerProxy.this.setConnectTimeout(timeout);
        }

        @Override
        public long getReconnectInterval() {
            return MBeanServerProxy.this.getReconnectInterval();
        }

        @Override
        public void setReconnectInterval(long interval) throws IllegalArgumentException {
            MBeanServerProxy.this.setReconnectInterval(interval);
        }

        @Override
        public void startStatusNotification(long interval) throws IllegalArgumentException, IllegalStateException {
            MBeanServerProxy.this.startStatusNotification(interval);
        }

        @Override
        public void stopStatusNotification() throws IllegalStateException {
            MBeanServerProxy.this.stopStatusNotification();
        }

        @Override
        public boolean isStatusNotifying() {
            // Reads statusNotifier without the lock, so the answer may be stale.
            if (MBeanServerProxy.this.statusNotifier != null) {
                return true;
            }
            return false;
        }

        @Override
        public String collectStatus() {
            // Returns null when no collector is set; otherwise it collects on the calling thread,
            // independent of any running notifier.
            return MBeanServerProxy.this.statusCollector != null ? MBeanServerProxy.this.statusCollector.collectStatus(MBeanServerProxy.this.server) : null;
        }

        @Override
        public MBeanNotificationInfo[] getNotificationInfo() {
            return notis;
        }

        @Override
        protected String getDescription(MBeanInfo info) {
            return "MXBean which manages com.vallevex.management.client.MBeanServerProxy object.";
        }

        @Override
        protected String getDescription(MBeanAttributeInfo info) {

            // Matches by attribute name; any unmatched name falls back to the superclass text.
            final String name = info.getName();
            if ("Name".equals(name)) {
                return "The name of mbean server.";
            } else if ("Connected".equals(name)) {
                return "The flag whether this proxy is connected to the manager server.";
            } else if ("ManagerAddresses".equals(name)) {
                return "The address list of manager servers in priority order.";
            } else if ("ConnectedManagerAddress".equals(name)) {
                return "The address of the manager server currently connected to.";
            } else if ("Reconnecting".equals(name)) {
                return "The flag whether this proxy is reconnecting to the manager server.";
            } else if ("ConnectTimeout".equals(name)) {
                return "Timeout value in milli-seconds when connecting to the manager server.";
            } else if ("ReconnectInterval".equals(name)) {
                return "The interval between each reconnection try in milli-seconds.";
            } else if ("StatusNotifying".equals(name)) {
                return "Flag whether this proxy collects the status of runtime system periodically.";
            }
            return super.getDescription(info);
        }

        @Override
        protected String getDescription(MBeanOperationInfo info) {
            final String name = info.getName();
            if ("connect".equals(name)) {
                return "Connect to the manager server. If already connected, do nothing.";
            } else if ("disconnect".equals(name)) {
                return "Disconnect from the manager server. If connection is already closed, stops trying connection.";
            } else if ("startStatusNotification".equals(name)) {
                return "Starts a periodical status collection of InnoRules runtime system.";
            } else if ("stopStatusNotification".equals(name)) {
                return "Stops the periodical status collection of InnoRules runtime system.";
            } else if ("collectStatus".equals(name)) {
                return "Collect a snapshot of InnoRules runtime system status.";
            }
            return super.getDescription(info);
        }

        @Override
        protected int getImpact(MBeanOperationInfo info) {
            final String name = info.getName();
            // Operations that change state are ACTION and collectStatus is INFO; any other name
            // takes the superclass value.
            if ("connect".equals(name) || "disconnect".equals(name) || "startStatusNotification".equals(name) || "stopStatusNotification".equals(name)) {
                return MBeanOperationInfo.ACTION;
            } else if ("collectStatus".equals(name)) {
                return MBeanOperationInfo.INFO;
            }
            return super.getImpact(info);
        }

        @Override
        protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
            final String name = op.getName();
            // startStatusNotification has one parameter, so its name is returned whatever the
            // sequence.
            if ("startStatusNotification".equals(name)) {
                return "interval";
            }
            return super.getParameterName(op, param, sequence);
        }

        @Override
        protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
            final String name = op.getName();
            if ("startStatusNotification".equals(name)) {
                return "The interval between each status collection.";
            }
            return super.getDescription(op, param, sequence);
        }
    }

    /**
     * Sleeps before each round, so the first notification comes one interval after start.
     * Interrupt ends it quietly, while a runtime exception from the collector or the send ends the
     * thread.
     */
    class StatusNotifier implements Runnable {

        private final long interval;

        StatusNotifier(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(interval);
                    String result = statusCollector.collectStatus(server);
                    // The type string must match the one declared in notis.
                    mxbean.sendNotification("status-summary", result);
                }
            } catch (InterruptedException ignore) {
                // do nothing
            }
        }
    }
}
