package com.vallevex.ruleclient2.ex;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.ruleclient2.Messages;
import com.vallevex.rulesclient.RulesException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Initializer for servlet container.
 * 
 * <p>
 * The servlet container automatically initialize the connection pools using this
 * class when servlet container initialized the WAR file.
 * </p>
 * 
 */
public class ServletInitializer extends GenericServlet {

	private static final long serialVersionUID = 3396962079175724836L;

	private static final Logger logger = Logger.getLogger(ServletInitializer.class);

	/**
	 * Specifies a file name for the XML configuration file which contains the
	 * settings of the connection pool.
	 * <p>
	 * The file name is specified a servlet init parameter
	 * <code>config-file</code> in <code>WEB-INF/web.xml</code> of the WAR
	 * archive.
	 * </p>
	 * <p>
	 * A path that starts with <code>/WEB-INF</code> is resolved against the web
	 * application root; any other path has its system property references
	 * expanded and names a file.
	 * </p>
	 * <p>
	 * <b>Example:</b>&nbsp;<code>/WEB-INF/conf/irclient-clusters.xml</code>
	 * </p>
	 */
	public static final String PARAM_CONFIGFILE = "config-file";

	private boolean disabled = false;

	private List pools;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		try {
			String disabled = servletConfig.getInitParameter("disabled");
			// "true" or "yes", in any case, turns the servlet off. No pools are created, and
			// destroy then skips uninitialization.
			if (disabled != null && (disabled.equalsIgnoreCase("true") || disabled.equalsIgnoreCase("yes"))) {
				this.disabled = true;
				return;
			}
			ServletContext ctx = servletConfig.getServletContext();
			Properties env = new Properties();
			// The web application root is passed as an environment property. SimpleInitializer
			// lays these entries over the system properties.
			env.setProperty("innorules.webhome", ctx.getRealPath("/"));
			String configFile = servletConfig.getInitParameter(PARAM_CONFIGFILE);
			// With no init parameter, the default file under WEB-INF/conf is used.
			if (configFile == null) {
				configFile = servletConfig.getServletContext().getRealPath("/WEB-INF/conf/irclient-clusters.xml");
			} else if (configFile.startsWith("/WEB-INF")) {
				configFile = servletConfig.getServletContext().getRealPath(configFile);
			} else {
				configFile = SystemPropertyConverter.convert(configFile);
			}
			if (logger.isEnabledFor(Level.INFO)) {
				logger.info(new MessageFormat(Messages.get("m5")).format(new Object[] { configFile }));
			}
			try {
				pools = SimpleInitializer.initialize(configFile, env);
			} catch (RulesException re) {
				if (logger.isEnabledFor(Level.ERROR)) {
					logger.error(re.getMessage(), re);
				}
				throw new ServletException(re.getMessage(), re);
			}
		} catch (RuntimeException re) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(re.getMessage(), re);
			}
			throw re;
		} catch (Error e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
			throw e;
		}
	}

	@Override
	public void destroy() {
		// pools holds the cluster names returned by initialize. A failure to uninitialize one
		// cluster is logged as a warning, and the loop goes on to the next.
		if (!disabled) {
			Iterator itr = pools.iterator();
			while (itr.hasNext()) {
				try {
					String clusterName = (String) itr.next();
					if (logger.isEnabledFor(Level.INFO)) {
						logger.info(new MessageFormat(Messages.get("m9")).format(new Object[] { clusterName }));
					}
					SimpleInitializer.uninitialize(clusterName);
				} catch (RulesException re) {
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn(new MessageFormat(Messages.get("m3")).format(new Object[] { re.getMessage() }), re);
					}
				}
			}
		}
		super.destroy();
	}

	/**
	 * This servlet exists only for its lifecycle, so every request fails.
	 */
	public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		throw new ServletException("Not for service");
	}

}
