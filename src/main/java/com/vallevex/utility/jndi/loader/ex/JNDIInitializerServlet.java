/*
 * Turns servlet init parameters into a one-time JNDI setup: init builds an InitialContext from the
 * optional factory and provider URL parameters, creates the Loader class named by loader-class and
 * lets it load into that context. It keeps both so destroy can unload and then close. A disabled
 * parameter of true or yes skips setup and teardown, and requests are always refused.
 */
package com.vallevex.utility.jndi.loader.ex;

import com.vallevex.utility.jndi.loader.Loader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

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

public class JNDIInitializerServlet extends GenericServlet {
	private static final long serialVersionUID = 5073638397811055882L;
	private static final Logger logger = Logger.getLogger(JNDIInitializerServlet.class);
	
	private boolean disabled = false;
	
	public static final String PARAM_LOADERCLASS = "loader-class";
	public static final String PARAM_LOADERPARAM_PREFIX = "loader-param.";
	public static final String PARAM_INITIALCONTEXTFACTORY = "java.naming.factory.initial";
	public static final String PARAM_PROVIDERURL = "java.naming.provider.url";
	public static final String ENV_WEBHOME = JNDIInitializerServlet.class.getName() + ".webhome";
	
	private Context root;
	private Loader loader;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		try {
			String disabled = config.getInitParameter("disabled");
			if ( disabled != null && ( disabled.equalsIgnoreCase("true") || disabled.equalsIgnoreCase("yes") ) ) {
				this.disabled = true;
				return;
			}
			
			String loaderClassName = config.getInitParameter(PARAM_LOADERCLASS);
			if ( loaderClassName == null ) {
				throw new ServletException("JNDI 설정 로더 클래스가 지정되지 않았습니다.");
			}
			
			Properties props = new Properties();
			Enumeration e = config.getInitParameterNames();
			while ( e.hasMoreElements() ) {
				String paramName = (String)e.nextElement();
				if ( paramName.startsWith(PARAM_LOADERPARAM_PREFIX) ) {
					// The prefix is stripped, so an init parameter loader-param.filename reaches
					// the loader as key filename, which is the key XMLLoader reads its file name
					// from.
					props.put(paramName.substring(PARAM_LOADERPARAM_PREFIX.length()), config.getInitParameter(paramName));
				}
			}
			
			Properties loaderEnv = new Properties();
			loaderEnv.putAll(System.getProperties());
			// Properties rejects a null value, so if the container gives no real path this throws
			// NullPointerException, which the outer RuntimeException handler logs and rethrows.
			loaderEnv.setProperty(ENV_WEBHOME, config.getServletContext().getRealPath("/"));
			
			Properties jndiProviderEnv = new Properties();
			String initCtxFactory = config.getInitParameter(PARAM_INITIALCONTEXTFACTORY);
			if ( initCtxFactory != null ) jndiProviderEnv.setProperty(PARAM_INITIALCONTEXTFACTORY, initCtxFactory);
			
			String providerURL = config.getInitParameter(PARAM_PROVIDERURL);
			if ( providerURL != null ) jndiProviderEnv.setProperty(PARAM_PROVIDERURL, providerURL);
			
			Context ctx = null;
			try {
				ctx = new InitialContext(jndiProviderEnv);
				// The class needs an accessible no-argument constructor and must be a Loader
				// subtype; a missing class, failed construction or wrong type is handled like a
				// failed load, including closing the context.
				Loader loader = (Loader)Class.forName(loaderClassName).newInstance();
				loader.load(ctx, props, loaderEnv);
				// The fields are assigned only after load returns, so a failed init leaves them
				// null.
				this.root = ctx;
				this.loader = loader;
			} catch (Exception e1) {
				if (logger.isEnabledFor(Level.ERROR)) logger.error(e1.getMessage(), e1);
				// No destroy follows a failed init, so the new context is closed here.
				if ( ctx != null ) try { ctx.close(); } catch ( NamingException ignored ) {}
				throw new ServletException(e1.getMessage(), e1);
			}
		} catch ( RuntimeException re ) {
			// RuntimeExceptions inside the inner try are already wrapped as ServletException, so
			// this only sees those raised while reading parameters.
			if (logger.isEnabledFor(Level.ERROR)) logger.error(re.getMessage(), re);
			throw re;
		} catch ( Error e ) {
			if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	public void destroy() {
		if ( !disabled ) {
			try {
				// Unload runs while the context is still open. One try covers both calls, so any
				// failure is only logged and super.destroy still runs.
				loader.unload();
				root.close();
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
			}
		}
		super.destroy();
	}
	
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		throw new ServletException("not for service");
	}
	
}
