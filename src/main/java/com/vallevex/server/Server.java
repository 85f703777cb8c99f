package com.vallevex.server;

import com.vallevex.sysmon.SystemMonitorSetupModule;
import com.vallevex.utility.initializer.InitializerChainSingleton;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The standalone server: runs the initializer chain of ${vallevex.home}/&lt;name&gt;.xml, then the
 * system monitor, and stays up until the process is stopped, when it destroys both.
 */
public class Server {

	private static final Logger logger = Logger.getLogger(Server.class);

	/**
	 * The configuration name that InitializerChainSingleton uses by default.
	 */
	public static final String DEFAULT_NAME = "innorules";

	private static final CountDownLatch stopped = new CountDownLatch(1);

	/**
	 * @param args
	 *            args[0] is the configuration name (without ".xml"); absent, the default name
	 */
	public static void main(String[] args) throws Exception {
		String name = args.length > 0 && args[0].length() > 0 ? args[0] : DEFAULT_NAME;

		InitializerChainSingleton.initialize(name);
		final SystemMonitorSetupModule monitor = new SystemMonitorSetupModule();
		try {
			monitor.init(new Properties());
		} catch (Exception e) {
			InitializerChainSingleton.destroy();
			throw e;
		}

		Runtime.getRuntime().addShutdownHook(new Thread("server-shutdown") {
			public void run() {
				if (logger.isEnabledFor(Level.INFO)) logger.info("Stopping the server...");
				monitor.destroy();
				InitializerChainSingleton.destroy();
				stopped.countDown();
			}
		});
		if (logger.isEnabledFor(Level.INFO)) logger.info("The server has started with the configuration '" + name + "'.");

		stopped.await();
	}
}
