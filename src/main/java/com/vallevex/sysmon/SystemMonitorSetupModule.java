/*
 * Batch-initializer module that finds the monitor configuration file and feeds it to a Setup
 * shared by every instance of this class through a static field, and destroy delegates to that
 * same Setup. Checked exceptions from configure pass through unchanged, while runtime exceptions
 * and errors are logged before being rethrown.
 */
package com.vallevex.sysmon;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.innorulesj.batch.initializer.Module;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SystemMonitorSetupModule implements Module {
	private static final Logger logger = Logger.getLogger(SystemMonitorSetupModule.class);

	public static final String PARAM_CONFIGFILE = "config-file";

	private static final Setup setup = new Setup();

	public void init(Properties params) throws Exception {
		try {
			String configFile = params.getProperty(PARAM_CONFIGFILE);

			// Without a config-file parameter, falls back to log4j.xml under vallevex.home, or
			// the working directory. A missing file skips configuration silently.
			if (configFile == null) {
				configFile = new File(System.getProperty("vallevex.home", "."), "log4j.xml").getAbsolutePath();
			} else {
				configFile = SystemPropertyConverter.convert(configFile);
			}

			File f = new File(configFile);

			if (f.exists()) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));

				// The stream is closed whether or not configure throws, and a failing close is
				// ignored.
				try {
					setup.configure(in, null);
				} finally {
					try {
						in.close();
					} catch (IOException e) {}
				}
			}
		} catch (RuntimeException e) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);

			throw e;
		} catch (Error e) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);

			throw e;
		}
	}

	public void destroy() {
		setup.destroy();
	}
}
