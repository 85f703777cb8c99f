/*
 * Runs one XMLLoader per provider URL over a single XML configuration file, each against its own
 * InitialContext built with IrInitialContextFactory and that URL, so the same file can populate
 * several naming providers. Loaders that load successfully are collected in order, and destroy
 * walks them to unload each one and close its root context. A disabled parameter of true or yes
 * skips both loading and unloading, and requests are always refused.
 */
package com.vallevex.utility.jndi.loader.ex;

import com.vallevex.common.util.SystemPropertyConverter;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MUXIInitializer extends GenericServlet {

	private static final long serialVersionUID = -2004715428954269379L;
	private static final Logger logger = Logger.getLogger(MUXIInitializer.class);
	
	private static final String PARAM_URLS = "provider-urls";
	
	private boolean disabled = false;
	/**
	 * Holds only loaders whose load returned normally, so each one already has a root context when
	 * destroy calls getRootContext.
	 */
	private ArrayList loaders = new ArrayList();
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		try {
			String disabled = config.getInitParameter("disabled");
			if ( disabled != null && ( disabled.equalsIgnoreCase("true") || disabled.equalsIgnoreCase("yes") ) ) {
				this.disabled = true;
				return;
			}
			
			String configFile = config.getInitParameter("config-file");
			if ( configFile == null ) {
				// The default path is used as returned, while an explicit config-file value is
				// passed through SystemPropertyConverter first.
				configFile = config.getServletContext().getRealPath("/WEB-INF/conf/jndi.xml");
			} else {
				configFile = SystemPropertyConverter.convert(configFile);
			}
			
			String urls = config.getInitParameter(PARAM_URLS);
			if ( urls != null ) {
				// Splits on commas and trims each token, so a value such as "a, ,b" yields a and
				// b. Blank tokens are skipped, and without a provider-urls parameter nothing is
				// loaded.
				StringTokenizer tok = new StringTokenizer(urls, ",");
				while ( tok.hasMoreTokens() ) {
					String url = tok.nextToken().trim();
					if ( url.length() == 0 ) continue;
					Properties props = new Properties();
					props.put(XMLLoader.FILENAME, configFile);
					
					Properties jndiProviderEnv = new Properties();
					jndiProviderEnv.setProperty(JNDIInitializerServlet.PARAM_INITIALCONTEXTFACTORY, IrInitialContextFactory.class.getName());
					jndiProviderEnv.setProperty(JNDIInitializerServlet.PARAM_PROVIDERURL, url);
					
					Context ctx = null;
					try {
						ctx = new InitialContext(jndiProviderEnv);
						XMLLoader loader = new XMLLoader();
						// A null environment makes XMLLoader use the file name unconverted. Its
						// Resource filtering compares each provider-url attribute with the
						// provider URL that this context reports in its environment.
						loader.load(ctx, props, null);
						this.loaders.add(loader);
					} catch (Exception e1) {
						if (logger.isEnabledFor(Level.ERROR)) logger.error(e1.getMessage(), e1);
						// A failure for any one URL fails the whole init. No destroy follows a failed
						// init, so the failing context is closed and the earlier URLs unloaded here.
						if ( ctx != null ) try { ctx.close(); } catch ( NamingException ignored ) {}
						destroy();
						throw new ServletException(e1.getMessage(), e1);
					}
				}
			}
		} catch ( RuntimeException re ) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(re.getMessage(), re);
			throw re;
		} catch ( Error e ) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	public void destroy() {
		if ( !this.disabled ) {
			Iterator itr = this.loaders.iterator();
			while ( itr.hasNext() ) {
				// Each loader has its own try, so a failing unload or close is logged and the
				// remaining loaders are still processed.
				try {
					XMLLoader loader = (XMLLoader)itr.next();
					loader.unload();
					loader.getRootContext().close();
				} catch (Exception e) {
					if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
				}
			}
		}
		super.destroy();
	}
	
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		throw new ServletException("not for service");
	}

}
