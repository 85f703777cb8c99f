/*
 * Runs a reconnecting client session on a daemon thread: run opens a socket, and serve sends the
 * tag and login, then answers request numbers one at a time until the session fails or the monitor
 * stops. The running flag and the socket field are shared between that thread and stop; stop
 * clears the flag and closes the socket so a blocked read ends, and run registers each new socket
 * under the same lock. An I/O or runtime failure ends only the session, and run sleeps the
 * reconnect interval before trying again.
 */
package com.vallevex.innorulesj.repository.tcpmonitor;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.MonitorEventHandler;
import com.vallevex.innorulesj.repository.RepositoryProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The engine's client of the rule builder's monitor server. It connects to the server, sends its
 * tag and logs in with the system of its repository (the SYSTEM property) and its engine ID; then it
 * answers the server's requests: a sync (the repository is reloaded when its TIMESTAMP differs from
 * the server's), a ping, and a reload of the entries that a rule change touched. While the server
 * cannot be reached, it tries again every reconnect interval.
 */
public class TcpMonitor implements Runnable {

	private static final Logger logger = Logger.getLogger(TcpMonitor.class);

	private static final String PREFIX = "com.vallevex.innorulesj.repository.tcpmonitor.";

	/** The tag by which the monitor server knows a Java engine. */
	private static final byte[] TAG = { 'I', 'N', 'N', 'O', 'R', 'U', 'L', 'E', 'S', 'J' };

	/**
	 * Request numbers read from the stream in serve; any other value ends the session.
	 */
	static final int REQNO_RELOAD = 14;
	static final int REQNO_SYNC = 15;
	static final int REQNO_PING = 16;
	static final int REQNO_ROLLBACK = 0x102;

	private final String engineID;
	private final String connectString;
	private final String host;
	private final int port;
	private final int sockTimeout;
	private final int reconInterval;

	private RepositoryProvider provider;
	private Thread thread;
	private Socket socket;
	/**
	 * Volatile because stop writes it from another thread while run and serve poll it.
	 */
	private volatile boolean running;

	/**
	 * @param props
	 *            engineID, connectstring (host:port), sockTimeout (seconds, 0 = none) and
	 *            reconInterval (seconds), each prefixed with this package's name
	 */
	public TcpMonitor(Properties props) {
		// Unset settings default to ENGINE, no socket timeout and a 60-second reconnect interval.
		engineID = props.getProperty(PREFIX + "engineID", "ENGINE");
		connectString = props.getProperty(PREFIX + "connectstring");
		// The port follows the last colon; colon <= 0 rejects a null string, one without a colon,
		// and an empty host such as ':9000'.
		int colon = connectString == null ? -1 : connectString.lastIndexOf(':');
		if (colon <= 0) throw new ConfigurationException("Monitor connect string must be host:port: " + connectString);
		host = connectString.substring(0, colon).trim();
		try {
			// For 'rules-host:9000' this gives host 'rules-host' and port 9000; a non-numeric port
			// or setting becomes a ConfigurationException.
			port = Integer.parseInt(connectString.substring(colon + 1).trim());
			sockTimeout = Integer.parseInt(props.getProperty(PREFIX + "sockTimeout", "0").trim());
			reconInterval = Integer.parseInt(props.getProperty(PREFIX + "reconInterval", "60").trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Invalid monitor setting: " + e.getMessage(), e);
		}
	}

	public String getConnectString() {
		return connectString;
	}

	/**
	 * Starts talking to the monitor server for the provider's repository.
	 */
	public synchronized void start(RepositoryProvider provider) {
		this.provider = provider;
		running = true;
		thread = new Thread(this, "tcp-monitor-" + engineID);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			running = false;
			t = thread;
			thread = null;
			// Closing the socket under the lock makes a read blocked in serve fail at once.
			closeSocket();
		}
		// Interrupt and join happen outside the lock, because the thread's final closeSocket needs
		// it; waiting while holding it would stall the join for its full 10 seconds.
		if (t != null) {
			t.interrupt();
			try {
				t.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			socket = null;
		}
	}

	public void run() {
		while (running) {
			try {
				Socket s = new Socket();
				synchronized (this) {
					// Checked under the lock so a stop that ran before this point is not followed
					// by a registered socket that nothing would close.
					if (!running) break;
					socket = s;
				}
				// sockTimeout is in seconds; 0 means no timeout for both the connect and later
				// reads.
				s.connect(new InetSocketAddress(host, port), sockTimeout * 1000);
				s.setSoTimeout(sockTimeout * 1000);
				s.setKeepAlive(true);
				if (logger.isEnabledFor(Level.INFO)) logger.info("Connected to the monitor server " + connectString + ".");
				serve(new DataInputStream(new BufferedInputStream(s.getInputStream())),
						new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
			} catch (IOException e) {
				// Failures after stop come from the closed socket and are not logged.
				if (running && logger.isEnabledFor(Level.WARN))
					logger.warn("Monitor server " + connectString + " is not available (" + e.getMessage() + "); retrying in "
							+ reconInterval + " seconds.");
			} catch (RuntimeException e) {
				if (running && logger.isEnabledFor(Level.ERROR)) logger.error("Monitor session failed: " + e.getMessage(), e);
			} finally {
				closeSocket();
			}
			if (!running) break;
			try {
				// An interrupt from stop ends the loop instead of waiting out the interval.
				Thread.sleep(reconInterval * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException {
		out.write(TAG);
		LoginReq login = new LoginReq();
		login.classID = provider.getManageableRepository().getProperty("SYSTEM");
		login.engineID = engineID;
		login.write(out);
		out.flush();
		LoginRes loginRes = new LoginRes();
		loginRes.read(in);
		// A refusal surfaces as an IOException, so run retries after the reconnect interval.
		if (loginRes.code != 0) throw new IOException("Login refused: " + loginRes.error);

		while (running) {
			int reqno = in.readInt();
			switch (reqno) {
			case REQNO_SYNC: {
				SyncReq req = new SyncReq();
				req.read(in);
				SyncRes res = new SyncRes();
				try {
					String timestamp = provider.getManageableRepository().getProperty("TIMESTAMP");
					// Null-safe compare: reloads when exactly one side is null or the texts
					// differ; equal timestamps answer success without reloading.
					if (req.timeStamp == null ? timestamp != null : !req.timeStamp.equals(timestamp)) provider.reload();
				} catch (RuntimeException e) {
					// A failed reload is reported back with code -1 rather than ending the
					// session.
					res.code = -1;
					res.error = e.getMessage();
					if (logger.isEnabledFor(Level.ERROR)) logger.error("Sync failed: " + e.getMessage(), e);
				}
				res.write(out);
				break;
			}
			case REQNO_PING: {
				new PingReq().read(in);
				new PingRes().write(out);
				break;
			}
			case REQNO_RELOAD: {
				in.readString();
				String newTimestamp = in.readString();
				ArrayList<MonitorEventHandler.ReloadEntry> entries = new ArrayList<MonitorEventHandler.ReloadEntry>();
				// A count, then that many type and name string pairs.
				for (int n = in.readInt(); n > 0; n--) {
					String type = in.readString();
					entries.add(new MonitorEventHandler.ReloadEntry(type, in.readString()));
				}
				Response res = new Response();
				try {
					provider.reload(entries);
					IManageableRepository repo = provider.getManageableRepository();
					// Set only after the reload succeeded, so a failed reload leaves the old
					// timestamp in place.
					if (newTimestamp != null) repo.setProperty("TIMESTAMP", newTimestamp);
				} catch (RuntimeException e) {
					if (logger.isEnabledFor(Level.ERROR)) logger.error("Reload failed: " + e.getMessage(), e);
					res.code = -1;
					res.error = String.valueOf(e.getMessage());
				}
				res.write(out);
				break;
			}
			case REQNO_ROLLBACK:
				// Nothing is held back for a rollback.
				new Response().write(out);
				break;
			default:
				throw new IOException("Unknown request from the monitor server: " + reqno);
			}
			// Each answer is flushed before the next request is read.
			out.flush();
		}
	}
}
