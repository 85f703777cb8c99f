/*
 * Accepts monitor connections over MINA, runs a login and sync handshake for each on a separate
 * executor thread, and keeps the registered clients grouped by class ID so pings and reload
 * requests can be sent to every client of a class ID. The acceptor hands each opened session's
 * streams to processStreamIo, which queues a task whose handshake ends by adding a MonitorClient
 * to the clusters map. A server lock, taken by lockServer and released by unlockServer, serializes
 * the sync step, ping broadcasts, snapshot and requestReload, so requests and responses on one
 * client's streams never interleave. A separate read-write lock guards the map and lists for
 * outside readers. Callers of snapshot and requestReload must hold the server lock, and
 * unlockServer purges sessions that closed in the meantime.
 */
package com.vallevex.innorulesj.builder.hive.ex;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.RuleChangeEntry;
import com.vallevex.innorulesj.builder.hive.ex.mina.StreamIoHandler;
import com.vallevex.innorulesj.repository.tcpmonitor.LoginReq;
import com.vallevex.innorulesj.repository.tcpmonitor.LoginRes;
import com.vallevex.innorulesj.repository.tcpmonitor.PingReq;
import com.vallevex.innorulesj.repository.tcpmonitor.PingRes;
import com.vallevex.innorulesj.repository.tcpmonitor.SyncReq;
import com.vallevex.innorulesj.repository.tcpmonitor.SyncRes;
import com.vallevex.innorulesj.tcpconnector.threadpool.Executor;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorFactory;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorManager;
import com.vallevex.innorulesj.tcpconnector.threadpool.Task;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * Extends StreamIoHandler so each session is exposed as blocking input and output streams; the
 * blocking protocol work is moved off the I/O thread onto the executorManager.
 */
final class SessionManager extends StreamIoHandler {
    private static final Logger logger=Logger.getLogger(SessionManager.class);
    /**
     * Request numbers are written as an int ahead of each request body so the client can tell
     * which request follows; 14 precedes a ReloadReq, 15 a SyncReq and 16 a PingReq.
     */
    private static final int RSMAN_REQNO_RELOAD=14;
    private static final int RSMAN_REQNO_SYNC=15;
    private static final int RSMAN_REQNO_PING=16;
    /**
     * Milliseconds; it only picks which trace message a reload round trip is logged with, e.g. a
     * 45000 ms round trip is over it and logs after-reload-timeover.
     */
    private static final int RELOAD_THRESHOLD_TIME=30000;
    /**
     * Builds threads named pool-N-thread-M with normal priority, but as daemons so the acceptor's
     * pool never keeps the JVM alive. poolNumber is static, so each new factory instance gets the
     * next N.
     */
    private static final class ThreadFactoryImpl implements ThreadFactory {
        static final AtomicInteger poolNumber=new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber=new AtomicInteger(1);
        final String namePrefix;
        ThreadFactoryImpl() {
            SecurityManager s=System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group=(s!=null)? s.getThreadGroup(): Thread.currentThread().getThreadGroup();
            namePrefix="pool-"+poolNumber.getAndIncrement()+"-thread-";
        }
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM choose its default.
            Thread t=new Thread(group,r,namePrefix+threadNumber.getAndIncrement(),0);
            t.setDaemon(true);
            if (t.getPriority()!=Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
    /**
     * One registered connection: the session, the same buffered streams the handshake used, the
     * engine id sent at login and the class ID list it was added to. Keeping the list reference
     * lets sessionClosed remove the client without looking it up in the map.
     */
    static final class MonitorClient {
        private final IoSession session;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final String id;
        private final ArrayList<MonitorClient> cluster;
        private final String desc;
        MonitorClient(IoSession session,DataInputStream in,DataOutputStream out,String classID,String id,ArrayList<MonitorClient> cluster)  {
            this.session=session;
            this.in=in;
            this.out=out;
            this.id=id;
            this.cluster=cluster;
            // The description is built once at construction from address, engine id and class ID,
            // and toString reuses it in every log and notification.
            this.desc=Messages.message(
                "m8",
                new Object[] {session.getRemoteAddress().toString(),id,classID}
            );
        }
        private IoSession getSession() {
            return this.session;
        }
        String getId() {
            return this.id;
        }
        SocketAddress getAddress() {
            return this.session.getRemoteAddress();
        }
        /**
         * Clearing the attachment first makes sessionClosed find null and skip its own cluster
         * removal, so whoever closes a client must take it out of its list or leave it for
         * unlockServer to purge. close is not called again on a session already closing.
         */
        void close() {
            this.session.setAttachment(null);
            if (!this.session.isClosing()) this.session.close();
        }
        @Override
        public String toString() {
            return this.desc;
        }
    }
    private final ExecutorManager executorManager;
    /**
     * Source of the builder service used at login and target of every monitor-connected,
     * monitor-closed and monitor-error notification.
     */
    private final MonitorServer ms;
    /**
     * Guards structural changes to the cluster map and lists. Outside readers get only the read
     * lock; registration in the handshake and removals in unlockServer, sessionClosed and
     * broadcastPing take the write lock.
     */
    private final ReentrantReadWriteLock clusterLock=new ReentrantReadWriteLock();
    /**
     * Maps the class ID from LoginReq to the clients registered under it; a list is created on the
     * first login for its class ID and stays in the map even once empty.
     */
    private final HashMap<String,ArrayList<MonitorClient>> clusters=new HashMap<String,ArrayList<MonitorClient>>();
    private final ExecutorService executorService;
    private final SocketAcceptor acceptor;
    /**
     * Server lock, held for a whole exchange with clients, so the handshake's sync, broadcastPing,
     * snapshot and requestReload never use the same streams at once. It is reentrant, so
     * sessionClosed's tryLock succeeds on a thread that already holds it.
     */
    private final ReentrantLock lock=new ReentrantLock();
    /**
     * Set only when startup starts the ping thread, and cleared by shutdown.
     */
    private Thread thrPing=null;
    SessionManager(final MonitorServer ms) {
        // The executor manager runs each handshake task on an ExecutorImpl daemon thread, so a
        // blocking read never stalls MINA's I/O processing.
        final ExecutorManager executorManager=new ExecutorManager(
            new ExecutorFactory() {
                public Executor createExecutor() {
                    return new ExecutorImpl();
                }
            }
        );
        executorManager.init(1,1);
        // threadPool
        final ExecutorService executorService=Executors.newCachedThreadPool(new ThreadFactoryImpl());
        // SocketAcceptor
        final SocketAcceptor acceptor=new SocketAcceptor(1,executorService);
        final SocketAcceptorConfig acceptorConfig=new SocketAcceptorConfig();
        // With the MANUAL model MINA adds no executor filter of its own; work leaves the I/O
        // thread only through processStreamIo.
        acceptorConfig.setThreadModel(ThreadModel.MANUAL);
            final SocketSessionConfig sessionConfig=acceptorConfig.getSessionConfig();
            sessionConfig.setReuseAddress(true);
            sessionConfig.setKeepAlive(true);
            // SO_LINGER 0 makes close drop unsent data and reset the connection at once instead of
            // lingering.
            sessionConfig.setSoLinger(0);
        acceptor.setDefaultConfig(acceptorConfig);
        this.executorManager=executorManager;
        this.ms=ms;
        this.executorService=executorService;
        this.acceptor=acceptor;
    }
    /**
     * Only the read lock is handed out; outside code must hold it while reading the map from
     * getClusters, because that map and its lists are the live ones, not copies.
     */
    ReentrantReadWriteLock.ReadLock getClusterLock() {
        return clusterLock.readLock();
    }
    HashMap<String,ArrayList<MonitorClient>> getClusters() {
        return this.clusters;
    }
    /**
     * Both timeouts take the configured seconds, and binding registers this object as the handler
     * for every accepted session. A bind IOException becomes a MonitorException naming the
     * address.
     */
    void startup(ServerConfig config) throws MonitorException {
        try {
            this.setReadTimeout(config.getTimeoutInSecs());
            this.setWriteTimeout(config.getTimeoutInSecs());
            this.acceptor.bind(config.getAddress(),this);
            // The ping thread starts only for a positive interval; with 0, its wait(0) would block
            // forever.
            if (config.getBroadcastPingInterval()>0) {
                final Thread thr=new Thread(new PingBroadcaster(config),"MonitorPing");
                thr.setDaemon(true);
                thr.start();
                this.thrPing=thr;
            }
        } catch (IOException ioe) {
            throw new MonitorException(Messages.message("irme-01100",new Object[]{config.getAddress().toString()}));
        }
    }
    /**
     * Unbinding first stops new connections before the pools go down. The acceptor threads are
     * not interrupted while they close the sessions; they end by themselves. Interrupting thrPing
     * ends its wait loop.
     */
    void shutdown() {
        this.acceptor.unbindAll();
        this.executorService.shutdown();
        try {
            // Waits at most 5 seconds; if interrupted, the flag is restored and shutdown still
            // goes on.
            this.executorService.awaitTermination(5,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.executorManager.stop();
        if (this.thrPing!=null) {
            this.thrPing.interrupt();
            this.thrPing=null;
        }
    }
    /**
     * Blocks until the server lock is free; an interrupt while waiting throws InterruptedException
     * without taking the lock. Every successful call must be paired with unlockServer on the same
     * thread.
     */
    void lockServer() throws InterruptedException {
        this.lock.lockInterruptibly();
        if (logger.isEnabledFor(Level.TRACE)) logger.trace(Messages.get("m1"));
    }
    /**
     * Before releasing the server lock, drops every client whose session is closing. That includes
     * clients closed by snapshot or requestReload, and remote closes that sessionClosed skipped
     * because the lock was busy.
     */
    void unlockServer() {
        final ReentrantReadWriteLock.WriteLock wl=clusterLock.writeLock();
        wl.lock();
        try {  // remove closed sessions
            for (ArrayList<MonitorClient> cluster: this.clusters.values()) {
                final Iterator<MonitorClient> itr=cluster.iterator();
                while (itr.hasNext()) {
                    final MonitorClient cl=itr.next();
                    if (cl.getSession().isClosing()) itr.remove();
                }
            }
        } finally {
            wl.unlock();
        }
        // Calling this without holding the server lock makes unlock throw
        // IllegalMonitorStateException, after the purge above has already run.
        this.lock.unlock();
        if (logger.isEnabledFor(Level.TRACE)) logger.trace(Messages.get("m2"));
    }
    /**
     * Lets snapshot and requestReload refuse to run unless the calling thread holds the server
     * lock from lockServer.
     */
    private void checkServerLock() throws MonitorException {
        if (!this.lock.isHeldByCurrentThread()) throw new MonitorException(Messages.get("irme-01109"));
    }
    @Override
    protected void processStreamIo(IoSession session, final InputStream in, final OutputStream out) {
        this.executorManager.execute(new TaskImpl(session,new DataInputStream(in),new DataOutputStream(new BufferedOutputStream(out))));
    }
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // The attachment is set only after a successful handshake and cleared by
        // MonitorClient.close, so null means there is nothing to remove here.
        final MonitorClient cl=(MonitorClient)session.getAttachment();
        // tryLock is used instead of lock: if another thread is mid-exchange with the clients,
        // this returns at once and leaves the closing session for unlockServer to purge, rather
        // than blocking an I/O thread behind a long ping or reload.
        if (cl!=null && this.lock.tryLock()) {  // remove session from the cluster
            try {
                if (logger.isEnabledFor(Level.TRACE)) logger.trace(Messages.get("m1"));
                final ReentrantReadWriteLock.WriteLock wl=this.clusterLock.writeLock();
                wl.lock();
                try {
                    final Iterator<MonitorClient> itr=cl.cluster.iterator();
                    while (itr.hasNext()) {
                        // Compares by identity, so only this exact client leaves the list.
                        if (itr.next()==cl) {
                            itr.remove();
                            final String message=Messages.message("m10",new Object[] {cl.toString()});
                            if (logger.isEnabledFor(Level.INFO)) logger.info(message);
                            this.ms.sendNotification("monitor-closed",message);
                            break;
                        }
                    }
                } finally {
                    wl.unlock();
                }
                if (logger.isEnabledFor(Level.TRACE)) logger.trace(Messages.get("m2"));
            } finally {
                this.lock.unlock();
            }
        }
        // Passed on to StreamIoHandler in every case, whether or not the removal ran.
        super.sessionClosed(session);
    }
    /**
     * Carries a session and its wrapped streams from processStreamIo to ExecutorImpl.doTask; its
     * callbacks do nothing.
     */
    private static final class TaskImpl implements Task {
        private final IoSession session;
        private final DataInputStream in;
        private final DataOutputStream out;
        TaskImpl(IoSession session,DataInputStream in,DataOutputStream out) {
            this.session=session;
            this.in=in;
            this.out=out;
        }
        public Object getTag() {return null;}
        public void onStart() {}
        public void cancel() {}
        public void onEnd() {}
        public void onFail(Throwable t) {}
    }
    /**
     * Daemon worker that runs the handshake for each queued task.
     */
    private final class ExecutorImpl extends Executor {
        ExecutorImpl() {
            this.setDaemon(true);
        }
        /**
         * Handshake, in order: a 10-byte connection type, a login answered with LoginRes, then,
         * under the server lock, a sync request whose SyncRes must carry code 0, and last the
         * registration. Any IOException or MonitorException closes the session and sends a
         * monitor-error notification; an interruption is rethrown with its cause kept.
         */
        protected void doTask(Task taskArg) throws InterruptedException {
            final TaskImpl task=(TaskImpl)taskArg;
            try {
                final DataInputStream in=task.in;
                final DataOutputStream out=task.out;
                // type
                final byte[] connTypeBytes=new byte[10];
                    connTypeBytes[0]=in.readByte();
                    connTypeBytes[1]=in.readByte();
                    connTypeBytes[2]=in.readByte();
                    connTypeBytes[3]=in.readByte();
                    connTypeBytes[4]=in.readByte();
                    connTypeBytes[5]=in.readByte();
                    connTypeBytes[6]=in.readByte();
                    connTypeBytes[7]=in.readByte();
                    connTypeBytes[8]=in.readByte();
                    connTypeBytes[9]=in.readByte();
                final String conntype=new String(connTypeBytes);
                if (!conntype.equals("INNORULESJ") && !conntype.equals("INNORULESC")) {
                    throw new MonitorException(Messages.message("irme-01110",new Object[]{task.session.getRemoteAddress().toString()}));
                }
                // login
                final LoginReq loginReq=new LoginReq();
                final LoginRes loginRes=new LoginRes();
                loginReq.read(in);
                    // The class ID sent at login must name a system known to the builder service.
                    BuilderService.System system=SessionManager.this.ms.getBuilderService().getSystem(loginReq.classID);
                    // An unknown class ID still gets a LoginRes with code -1 and the error text
                    // before the session is closed, so the client learns why.
                    if (system==null) {
                        final String message=Messages.message("irme-01111",new Object[]{task.session.getRemoteAddress().toString(),loginReq.engineID,loginReq.classID});
                        loginRes.code=-1;
                        loginRes.error=message;
                        loginRes.write(out);
                        out.flush();
                        throw new MonitorException(message);
                    }
                loginRes.code=0;
                loginRes.write(out);
                out.flush();
                // synchronize
                lockServer();
                try {
                    final SyncReq syncReq=new SyncReq();
                    final SyncRes syncRes=new SyncRes();
                        // The sync request carries the system's current timestamp.
                        syncReq.timeStamp=system.getTimestamp();
                        out.writeInt(RSMAN_REQNO_SYNC);
                        syncReq.write(out);
                    out.flush();
                        syncRes.read(in);
                    // A nonzero code aborts before registration, so a client that failed sync is
                    // never in a cluster.
                    if (syncRes.code!=0) {
                        throw new MonitorException(Messages.message("irme-01112",new Object[]{task.session.getRemoteAddress().toString(),loginReq.engineID,loginReq.classID,syncRes.error}));
                    }
                    // register
                    final ReentrantReadWriteLock.WriteLock wl=SessionManager.this.clusterLock.writeLock();
                    final MonitorClient cl;
                    wl.lock();
                    try {
                        ArrayList<MonitorClient> cluster=SessionManager.this.clusters.get(loginReq.classID);
                        if (cluster==null) {
                            cluster=new ArrayList<MonitorClient>();
                            SessionManager.this.clusters.put(loginReq.classID,cluster);
                        }
                        cl=new MonitorClient(task.session,task.in,task.out,loginReq.classID,loginReq.engineID,cluster);
                        cluster.add(cl);
                    } finally {
                        wl.unlock();
                    }
                    // Setting the attachment is what lets sessionClosed later find and remove this
                    // client.
                    task.session.setAttachment(cl);
                    final String message=Messages.message("m9",new Object[]{cl.toString()});
                    if (logger.isEnabledFor(Level.INFO)) logger.info(message);
                    SessionManager.this.ms.sendNotification("monitor-connected",message);
                } finally {
                    // unlockServer also purges closing sessions, which covers a client whose
                    // session closed between registration and here.
                    unlockServer();
                }
            } catch (InterruptedException e) {
                // Wraps the interruption in a new exception with a message, keeping the original
                // as its cause, and rethrows it to the executor.
                final InterruptedException e1=new InterruptedException(Messages.get("irmw-01100")+e.toString());
                e1.initCause(e);
                throw e1;
            } catch (IOException ioe) {
                // The session is closed first, so the connection ends before the failure is logged
                // and notified.
                task.session.close();
                final String message=Messages.message("irme-01113",new Object[]{task.session.getRemoteAddress().toString()})+ioe.toString();
                if (logger.isEnabledFor(Level.ERROR)) logger.error(message,ioe);
                SessionManager.this.ms.sendNotification("monitor-error",message);
            } catch (MonitorException me) {
                task.session.close();
                if (logger.isEnabledFor(Level.ERROR)) logger.error(me.getMessage(),me);
                SessionManager.this.ms.sendNotification("monitor-error",me.getMessage());
            }
        }
    }
    /**
     * Pings every registered client in two passes: first a request goes to all of them, then each
     * response is read in list order, so clients answer in parallel rather than one round trip at
     * a time. The whole run holds the server lock. A client whose write or read fails is taken out
     * of its list through remove and closed, and so is one whose PingRes code is nonzero; closing
     * clears its attachment, so sessionClosed will not try to remove it again.
     */
    void broadcastPing() throws InterruptedException {
        lockServer();
        try {
            final PingReq req=new PingReq();
            // send ping requests
            for (ArrayList<MonitorClient> cluster: this.clusters.values()) {
                final Iterator<MonitorClient> itr=cluster.iterator();
                while (itr.hasNext()) {
                    final MonitorClient cl=itr.next();
                    if (logger.isEnabledFor(Level.TRACE)) logger.trace(
                        Messages.message(
                            "before-ping",
                            new Object[] {cl.getId(),cl.session.getRemoteAddress().toString()}
                        )
                    );
                    try {
                        cl.out.writeInt(RSMAN_REQNO_PING);
                        req.write(cl.out);
                        cl.out.flush();
                    } catch (IOException e) {
                        // Removal comes before close, so the list never keeps a client whose
                        // session is closing.
                        remove(itr);
                        cl.close();
                        final String s=Messages.message("irme-01103",new Object[]{cl.toString()})+e.toString();
                        if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                        this.ms.sendNotification("monitor-error",s);
                    } catch (RuntimeException e) {
                        remove(itr);
                        cl.close();
                        final String s=Messages.message("irme-01104",new Object[]{cl.toString()})+e.toString();
                        if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                        this.ms.sendNotification("monitor-error",s);
                    }
                }
            }
            // receive ping response
            for (ArrayList<MonitorClient> cluster: this.clusters.values()) {
                final Iterator<MonitorClient> itr=cluster.iterator();
                while (itr.hasNext()) {
                    // A fresh PingRes for each client, so no code or error from an earlier read
                    // carries over.
                    final PingRes res=new PingRes();
                    final MonitorClient cl=itr.next();
                    try {
                        res.read(cl.in);
                        if (res.code!=0) {
                            final String s=Messages.message("irme-01105",new Object[]{cl.toString(),res.error});
                            remove(itr);
                            cl.close();
                            if (logger.isEnabledFor(Level.ERROR)) logger.error(s);
                            continue;
                        }
                    } catch (IOException e) {
                        remove(itr);
                        cl.close();
                        final String s=Messages.message("irme-01103",new Object[]{cl.toString()})+e.toString();
                        if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                        this.ms.sendNotification("monitor-error",s);
                    } catch (RuntimeException e) {
                        remove(itr);
                        cl.close();
                        final String s=Messages.message("irme-01104",new Object[]{cl.toString()})+e.toString();
                        if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                        this.ms.sendNotification("monitor-error",s);
                    }
                    if (logger.isEnabledFor(Level.TRACE)) logger.trace(
                        Messages.message(
                            "after-ping",
                            new Object[] {cl.getId(),cl.session.getRemoteAddress().toString()}
                        )
                    );
                }
            }
        } finally {
            unlockServer();
        }
    }
    /**
     * Removes the iterator's current client under the write lock, so that an outside reader holding
     * the read lock never sees its list change.
     */
    private void remove(Iterator<MonitorClient> itr) {
        final ReentrantReadWriteLock.WriteLock wl=this.clusterLock.writeLock();
        wl.lock();
        try {
            // The iterator must come from one of the lists in clusters and be positioned on the
            // client just returned by next.
            itr.remove();
        } finally {
            wl.unlock();
        }
    }
    /**
     * Pings every client of one class ID in the same two-pass way as broadcastPing and returns a
     * Snapshot holding, in list order, only the clients that answered with code 0. The caller must
     * already hold the server lock, or a MonitorException is thrown. Failing clients are closed
     * but left in the cluster list for unlockServer to purge. A class ID with no cluster gives an
     * empty snapshot.
     */
    Snapshot snapshot(String system) throws MonitorException {
        checkServerLock();
        final Snapshot snapshot=new Snapshot(system);
        final ArrayList<MonitorClient> cluster=this.clusters.get(system);
        if (cluster!=null) {
            final PingReq req=new PingReq();
            // send ping requests
            for (MonitorClient cl: cluster) {
                if (cl.getSession().isClosing()) continue;
                if (logger.isEnabledFor(Level.TRACE)) logger.trace(
                    Messages.message(
                        "before-ping",
                        new Object[] {cl.getId(),cl.session.getRemoteAddress().toString()}
                    )
                );
                try {
                    cl.out.writeInt(RSMAN_REQNO_PING);
                    req.write(cl.out);
                    cl.out.flush();
                } catch (IOException e) {
                    cl.close();
                    final String s=Messages.message("irme-01103",new Object[]{cl.toString()})+e.toString();
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                    this.ms.sendNotification("monitor-error",s);
                } catch (RuntimeException e) {
                    cl.close();
                    final String s=Messages.message("irme-01104",new Object[]{cl.toString()})+e.toString();
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                    this.ms.sendNotification("monitor-error",s);
                }
            }
            // receive ping response
            for (MonitorClient cl: cluster) {
                // A client closed in the send pass is skipped here, so no read is tried on it.
                if (cl.getSession().isClosing()) continue;
                try {
                    final PingRes res=new PingRes();
                    res.read(cl.in);
                    if (res.code!=0) {
                        final String s=Messages.message("irme-01105",new Object[]{cl.toString(),res.error});
                        cl.close();
                        if (logger.isEnabledFor(Level.ERROR)) logger.error(s);
                        this.ms.sendNotification("monitor-error",s);
                        continue;
                    } else {
                        // Only clients that answered with code 0 take part in a following
                        // requestReload.
                        snapshot.clients.add(cl);
                    }
                    if (logger.isEnabledFor(Level.TRACE)) logger.trace(
                        Messages.message(
                            "after-ping",
                            new Object[] {cl.getId(),cl.session.getRemoteAddress().toString()}
                        )
                    );
                } catch (IOException e) {
                    cl.close();
                    final String s=Messages.message("irme-01103",new Object[]{cl.toString()})+e.toString();
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                    this.ms.sendNotification("monitor-error",s);
                } catch (RuntimeException e) {
                    cl.close();
                    final String s=Messages.message("irme-01104",new Object[]{cl.toString()})+e.toString();
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                    this.ms.sendNotification("monitor-error",s);
                }
            }
        }
        return snapshot;
    }
    /**
     * Sends the reload request to every client in the snapshot, then reads each ReloadRes. Returns
     * false if any client failed to take the request or answered with a nonzero code. Each
     * failure's text is added to messages, and the client is removed from snapshot.clients and
     * closed; the cluster lists are left for unlockServer to purge. Requires the server lock, as
     * snapshot does.
     */
    boolean requestReload(ReloadReq req,Snapshot snapshot,Collection<String> messages) throws MonitorException {
        checkServerLock();
        boolean isOK=true;
        // send reload request
        final long[] sendTimes=new long[snapshot.clients.size()];
        int idx=0;
        if (logger.isEnabledFor(Level.TRACE)) {
            logger.trace(Messages.get("start-reload"));
            final Iterator<RuleChangeEntry> itr=req.entries.iterator();
            while (itr.hasNext()) {
                final RuleChangeEntry entry=itr.next();
                logger.trace(Messages.message("reload-entry",new Object[] {entry.getType(),entry.getID()}));
            }
        }
        final Iterator<MonitorClient> itr=snapshot.clients.iterator();
        while (itr.hasNext()) {
            final MonitorClient cl=itr.next();
            if (cl.getSession().isClosing()) {
                itr.remove();
                continue;
            }
            if (logger.isEnabledFor(Level.TRACE)) logger.trace(
                Messages.message(
                    "before-reload",
                    new Object[] {cl.getId(),cl.session.getRemoteAddress().toString()}
                )
            );
            try {
                cl.out.writeInt(RSMAN_REQNO_RELOAD);
                req.write(cl.out);
                cl.out.flush();
                // The index advances only on a successful send, and a failed client is removed
                // from the list, so sendTimes stays aligned with the clients still there. Example:
                // for A, B and C with B failing, A gets sendTimes[0] and C gets sendTimes[1].
                sendTimes[idx++]=System.currentTimeMillis();
            } catch (IOException e) {
                isOK=false;
                final String s=Messages.message("irme-01106",new Object[]{cl.toString()})+e.toString();
                messages.add(s);
                itr.remove();
                cl.close();
                if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                this.ms.sendNotification("monitor-error",s);
            } catch (RuntimeException e) {
                isOK=false;
                final String s=Messages.message("irme-01107",new Object[]{cl.toString()})+e.toString();
                messages.add(s);
                itr.remove();
                cl.close();
                if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                this.ms.sendNotification("monitor-error",s);
            }
        }
        // receive reload result
        idx=0;
        final Iterator<MonitorClient> itr1=snapshot.clients.iterator();
        while (itr1.hasNext()) {
            final MonitorClient cl=itr1.next();
            // A client whose session closed after its send still used a slot, so the index is
            // advanced to keep the next client on its own send time.
            if (cl.getSession().isClosing()) {
                itr1.remove();
                idx++;
                continue;
            }
            try {
                final ReloadRes res=new ReloadRes();
                res.read(cl.in);
                // A nonzero code drops the client, but the round trip is still measured below and
                // uses this client's slot.
                if (res.code!=0) {
                    isOK=false;
                    final String s=Messages.message("irme-01108",new Object[]{cl.toString(),res.message});
                    itr1.remove();
                    cl.close();
                    messages.add(s);
                    if (logger.isEnabledFor(Level.ERROR)) logger.error(s);
                    this.ms.sendNotification("monitor-error",s);
                }
                // Round trip in ms from this client's send to reading its result; e.g. sent at
                // 1000 and read at 46000 gives 45000, which is over RELOAD_THRESHOLD_TIME.
                final long recvtime=System.currentTimeMillis()-sendTimes[idx++];
                if (logger.isEnabledFor(Level.TRACE)) {
                    if (RELOAD_THRESHOLD_TIME<recvtime) {
                        logger.trace(Messages.message("after-reload-timeover",new Object[] {
                            cl.getId(),
                            cl.session.getRemoteAddress().toString(),
                            recvtime,
                            RELOAD_THRESHOLD_TIME
                        }));
                    } else {
                        logger.trace(Messages.message("after-reload",new Object[] {
                            cl.getId(),
                            cl.session.getRemoteAddress().toString(),
                            recvtime
                        }));
                    }
                }
            } catch (IOException e) {
                isOK=false;
                // The failure text includes the time elapsed since this client's send, which also
                // consumes its slot.
                final String s=Messages.message(
                    "irme-01106",
                    new Object[] {cl.toString(),Long.valueOf(System.currentTimeMillis()-sendTimes[idx++])}
                )+e.toString();
                itr1.remove();
                cl.close();
                messages.add(s);
                if (logger.isEnabledFor(Level.ERROR)) logger.error(s,e);
                this.ms.sendNotification("monitor-error",s);
            } catch (Exception e) {
                isOK=false;
                final String s=Messages.message(
                    "irme-01107",
                    new Object[] {cl.toString(),Long.valueOf(System.currentTimeMillis()-sendTimes[idx++])}
                )+e.toString();
                itr1.remove();
                cl.close();
                messages.add(s);
                if (logger.isEnabledFor(Level.ERROR)) logger.error(s);
                this.ms.sendNotification("monitor-error",s);
            }
        }
        if (logger.isEnabledFor(Level.TRACE)) logger.trace(Messages.get("end-reload"));
        return isOK;
    }
    /**
     * Calls broadcastPing once per configured interval until it is interrupted or an exception
     * ends it.
     */
    private final class PingBroadcaster implements Runnable {
        private final ServerConfig config;
        PingBroadcaster(ServerConfig config) {
            this.config=config;
        }
        public void run() {
            try {
                while (true) {
                    synchronized (this) {
                        // Nothing in this class notifies this object, so wait acts as a sleep of
                        // the interval in seconds, e.g. 60 becomes 60000 ms; shutdown's interrupt
                        // ends it with InterruptedException.
                        wait(this.config.getBroadcastPingInterval()*1000);
                        SessionManager.this.broadcastPing();
                    }
                }
            } catch (InterruptedException e) {
                if (logger.isEnabledFor(Level.WARN)) logger.warn(Messages.get("irmw-01100"));
            } catch (Exception e) {
                if (logger.isEnabledFor(Level.ERROR)) logger.error(Messages.get("irms-01101")+e.getMessage(),e);
            }
        }
    }
}
