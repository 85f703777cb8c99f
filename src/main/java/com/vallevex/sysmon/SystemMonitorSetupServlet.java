/*
 * Servlet that only configures monitoring at startup and tears it down at shutdown, using a Setup
 * shared through a static field, and service rejects every request. init reads the config-file
 * parameter or defaults to WEB-INF/conf/system-monitor.xml inside the web application, and skips
 * configuration when the file does not exist.
 */
package com.vallevex.sysmon;

import com.vallevex.common.util.SystemPropertyConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SystemMonitorSetupServlet extends GenericServlet {
	private static final long serialVersionUID = -3342143295440885873L;

	private static final Logger logger = Logger.getLogger(SystemMonitorSetupServlet.class);

	private static final Setup setup = new Setup();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		try {
			String configFile = config.getInitParameter("config-file");

			if (configFile == null) {
				// getRealPath returns null when the application is not on a file system, and new
				// File(null) then throws NullPointerException, which is logged and rethrown.
				configFile = config.getServletContext().getRealPath("/WEB-INF/conf/system-monitor.xml");
			} else {
				configFile = SystemPropertyConverter.convert(configFile);
			}

			File f = new File(configFile);

			if (f.exists()) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));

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
		} catch (Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);

			throw new ServletException(e.getMessage(), e);
		} catch (Error e) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);

			throw e;
		}
	}

	public void service(ServletRequest req, ServletResponse resp) throws ServletException {
		throw new ServletException("Not for service.");
	}

	@Override
	public void destroy() {
		setup.destroy();

		super.destroy();
	}
}
