/*
 * Runs a tcp-connector server. startup binds the socket, maps protocol versions to surrogates,
 * builds the executor pool and starts an acceptor thread. Each accepted socket gets a Connection
 * with its own reader thread. The reader does the version handshake, then hands each request to
 * the pool and waits on its own monitor until the task ends, fails or is cancelled. The
 * connections set is shared by acceptor, readers and shutdown under its own lock.
 */
package com.vallevex.innorulesj.tcpconnector.server;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.tcpconnector.Messages;
import com.vallevex.innorulesj.tcpconnector.Wire;
import com.vallevex.innorulesj.tcpconnector.threadpool.Executor;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorFactory;
import com.vallevex.innorulesj.tcpconnector.threadpool.ExecutorManager;
import com.vallevex.innorulesj.tcpconnector.threadpool.Task;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RulesException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A tcp-connector: listens on the configured address and port, and runs the requests of its
 * connections on its executors, each through a connection of the configured cluster. A connection
 * first sends its protocol version (an int), which picks the surrogate that serves it; then its
 * requests follow one at a time (README.md, "The connectors' wire formats").
 */
public class Server {

	private static final Logger logger = Logger.getLogger(Server.class);

	private static final int PENDING = 0, DONE = 1, FAILED = 2, CANCELLED = 3;

	private final String name;
	private final ServerConfig config;
	private final HashMap<Integer, Surrogate> handlers = new HashMap<Integer, Surrogate>();
	private final Set<Connection> connections = new HashSet<Connection>();
	private ExecutorManager executorManager;
	private Timer writeTimer;
	private ServerSocket serverSocket;
	private Thread acceptor;
	private volatile boolean stopping;

	public Server(String name, ServerConfig config) {
		this.name = name;
		this.config = config;
	}

	/**
	 * Binds the address, makes the surrogates and starts accepting.
	 * 
	 * @throws IOException
	 *             the address cannot be bound
	 */
	public void startup() throws IOException {
		final ServerConfig.Tcp tcp = config.getTcpConfig();
		InetSocketAddress address = tcp.getSocketAddress();
		ServerSocket ss = new ServerSocket();
		try {
			// A failed bind closes the unbound socket and reports the server name and address.
			ss.bind(address);
		} catch (IOException e) {
			ss.close();
			throw new IOException(Messages.message("m11", new Object[] { name, address, e.getMessage() }), e);
		}

		// The built-in handler is put first, so a configured surrogate listing the same version
		// replaces it.
		handlers.put(Integer.valueOf(Wire.VERSION), new RequestHandler());
		List<ServerConfig.Surrogates.Entry> entries = config.getSurrogates().getList();
		for (int i = 0; i < entries.size(); i++) {
			ServerConfig.Surrogates.Entry entry = entries.get(i);
			// A surrogate that cannot be loaded or initialized is logged and skipped; startup goes
			// on with the rest.
			try {
				Surrogate surrogate = (Surrogate) Class.forName(entry.getClassName()).getDeclaredConstructor().newInstance();
				surrogate.init(entry.getProperties());
				for (int v = 0; v < entry.getVersions().size(); v++)
					handlers.put(entry.getVersions().get(v), surrogate);
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.ERROR))
					logger.error(Messages.message("m13", new Object[] { entry.getClassName(), name, e }), e);
			}
		}

		ServerConfig.Thread thread = config.getThreadConfig();
		executorManager = new ExecutorManager(new ExecutorFactory() {
			public Executor createExecutor() {
				Executor executor = new Executor() {
					// Every task given to this pool is a Connection, so the cast holds.
					protected void doTask(Task task) {
						((Connection) task).serve();
					}
				};
				executor.setName("tcp-connector-" + name + "-executor");
				executor.setDaemon(true);
				return executor;
			}
		}) {
			protected void waitingTaskExceeds() {
				if (logger.isEnabledFor(Level.WARN))
					logger.warn(Messages.message("m16", new Object[] { name, Integer.valueOf(getWaitingTaskThreshold()) }));
			}

			protected void waitingTaskExcessDissolved() {
				if (logger.isEnabledFor(Level.INFO))
					logger.info(Messages.message("m17", new Object[] { name, Integer.valueOf(getWaitingTaskThreshold()) }));
			}
		};
		executorManager.init(thread.getMaxActive(), thread.getMaxIdle());
		executorManager.setWaitingTaskThreshold(thread.getWaitingTaskThreshold(), thread.isCancelOverloadedTask());
		// The timer exists only with a positive write timeout; TimedOutputStream checks it for
		// null.
		if (tcp.getWriteTimeout() > 0) writeTimer = new Timer("tcp-connector-" + name + "-write-timeout", true);

		serverSocket = ss;
		acceptor = new Thread("tcp-connector-" + name) {
			public void run() {
				accept();
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		if (logger.isEnabledFor(Level.INFO)) logger.info(Messages.message("m12", new Object[] { name, ss.getLocalSocketAddress() }));
	}

	private void accept() {
		while (true) {
			Socket socket;
			try {
				// Any accept error ends the loop, including the close done by shutdown, which is
				// not logged since stopping is set by then.
				socket = serverSocket.accept();
			} catch (IOException e) {
				if (!stopping && logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
				return;
			}
			Connection conn = new Connection(socket);
			synchronized (connections) {
				// Checked under the lock that shutdown's copy also takes, so a connection accepted
				// during shutdown is either closed here or in that copy.
				if (stopping) {
					conn.close();
					return;
				}
				connections.add(conn);
			}
			Thread reader = new Thread(conn, "tcp-connector-" + name + "-" + socket.getRemoteSocketAddress());
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Stops accepting, cancels the requests that wait, gives those in execution the term-wait-time
	 * to end, and closes the connections.
	 */
	public void shutdown() {
		stopping = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closed already
		}
		// Executors stop before sockets close, so running requests get the term-wait time to end.
		executorManager.stop(config.getThreadConfig().getTermWaitTime());
		List<Connection> open;
		synchronized (connections) {
			// A copy is closed because readers remove themselves from the set as they end.
			open = new ArrayList<Connection>(connections);
		}
		for (int i = 0; i < open.size(); i++)
			open.get(i).close();
		if (writeTimer != null) writeTimer.cancel();
		try {
			acceptor.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A client connection. Its reader thread waits for each request to begin, and has it run on
	 * an executor as a task; a task cancelled as overloaded is answered as refused.
	 */
	private final class Connection implements Runnable, Task {
		private final Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private int version;
		private Surrogate handler;
		private int outcome;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			ServerConfig.Tcp tcp = config.getTcpConfig();
			try {
				// The read timeout bounds the wait for the version and for each next request; a
				// timeout ends the connection as an I/O error.
				socket.setSoTimeout(tcp.getReadTimeout());
				if (tcp.getSendBufferSize() > 0) socket.setSendBufferSize(tcp.getSendBufferSize());
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()), tcp.getEncoding());
				// The buffer sits above TimedOutputStream, so the write timer covers flushed
				// chunks, not single bytes.
				out = new DataOutputStream(new BufferedOutputStream(new TimedOutputStream(socket.getOutputStream())), tcp.getEncoding());
				version = in.readInt();
				// An unknown version gets an ERROR answer naming it in hex, and the connection
				// ends.
				handler = handlers.get(Integer.valueOf(version));
				if (handler == null) {
					Wire.writeError(out, RulesException.CONNECTION, Messages.message("m14", new Object[] { Integer.toHexString(version) }));
					out.flush();
					return;
				}
				// An empty RESULT acknowledges the version, as the client's handshake expects.
				Wire.writeResult(out, new ResultSet(new String[0], new int[0]));
				out.flush();
				while (true) {
					// Peeking one byte blocks the reader until a request begins or the client
					// closes; reset puts the byte back for the handler.
					in.mark(1);
					if (in.read() < 0) break;
					in.reset();
					// outcome is reset under the lock before the task is queued, so an end() from
					// the executor cannot be lost.
					synchronized (this) {
						outcome = PENDING;
					}
					executorManager.execute(this);
					int result;
					synchronized (this) {
						while (outcome == PENDING)
							wait();
						result = outcome;
					}
					// A failed request, or a cancel during shutdown, ends the connection; a cancel
					// from overload has the surrogate refuse the request, and the loop goes on.
					if (result == FAILED || result == CANCELLED && stopping) break;
					if (result == CANCELLED) {
						handler.refuse(version, in, out, Messages.get("m15"));
						out.flush();
					}
				}
			} catch (IOException e) {
				if (logger.isEnabledFor(Level.DEBUG)) logger.debug(socket.getRemoteSocketAddress() + ": " + e.getMessage());
			} catch (InterruptedException e) {
				// ends the connection
			} finally {
				// Runs on every exit path, so the socket closes and the connection leaves the set.
				close();
				synchronized (connections) {
					connections.remove(this);
				}
			}
		}

		/**
		 * Runs on an executor: serves the request.
		 */
		void serve() {
			try {
				// Runs on an executor thread while the reader waits, so in and out are never used
				// by both at once.
				handler.serve(version, in, out, config.getClusterConfig().getName());
				out.flush();
			} catch (IOException e) {
				if (logger.isEnabledFor(Level.DEBUG)) logger.debug(socket.getRemoteSocketAddress() + ": " + e.getMessage());
				// end() keeps only the first outcome, so FAILED set here is not replaced by a
				// later DONE.
				end(FAILED);
			}
		}

		private synchronized void end(int result) {
			if (outcome == PENDING) outcome = result;
			notifyAll();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}

		public Object getTag() {
			return socket.getRemoteSocketAddress().toString();
		}

		public void onStart() {
		}

		/**
		 * Marks the request cancelled; the reader then refuses it, or ends the connection when
		 * stopping.
		 */
		public void cancel() {
			end(CANCELLED);
		}

		public void onEnd() {
			end(DONE);
		}

		public void onFail(Throwable t) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(t.getMessage(), t);
			end(FAILED);
		}

		/**
		 * Closes the socket when a write takes longer than the write timeout.
		 */
		private final class TimedOutputStream extends FilterOutputStream {
			TimedOutputStream(OutputStream out) {
				super(out);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				TimerTask closer = null;
				// Each array write arms a one-shot task that closes the whole connection if the
				// write is still blocked when the write timeout passes; the finally cancels it
				// once the write returns or throws.
				if (writeTimer != null) {
					closer = new TimerTask() {
						public void run() {
							Connection.this.close();
						}
					};
					writeTimer.schedule(closer, config.getTcpConfig().getWriteTimeout());
				}
				try {
					out.write(b, off, len);
				} finally {
					if (closer != null) closer.cancel();
				}
			}
		}
	}
}
