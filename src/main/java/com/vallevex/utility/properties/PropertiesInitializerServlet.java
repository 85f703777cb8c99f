/*
 * Loads properties.xml into system properties during servlet init and serves no requests. The file
 * location comes from init parameters, and the disabled flag decides whether destroy calls
 * uninitialize.
 */
package com.vallevex.utility.properties;

import com.vallevex.common.util.SystemPropertyConverter;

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

/**
 * 내용은 Key Value 형태로 기타사항들에 환경을 쉽게 설정하기 위해 사용한다.
 * 사용자가 config-file : innorules/conf/properties.xml 파일의 위치를 입력할 수 있다.
 */
public class PropertiesInitializerServlet extends GenericServlet {
	private static final Logger logger = Logger.getLogger(PropertiesInitializerServlet.class);	
	
	private boolean disabled = false;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		try {
			String disabled = config.getInitParameter("disabled");
			// Only "true" or "yes", in any case, disables loading; any other value loads.
			if(disabled != null && (disabled.equalsIgnoreCase("true") || disabled.equalsIgnoreCase("yes"))) {
				this.disabled = true;
			}
			else {
				String configFile = config.getInitParameter("config-file");
				
				if(configFile == null) {
					// Without config-file the default path inside the web application is used;
					// values starting with /WEB-INF are resolved the same way, and others go
					// through SystemPropertyConverter.
					configFile = config.getServletContext().getRealPath("/WEB-INF/conf/properties.xml");
				}
				else if (configFile.startsWith("/WEB-INF")) {
					configFile = config.getServletContext().getRealPath(configFile);
				}
				else {
					configFile = SystemPropertyConverter.convert(configFile);
				}
			
				File file = new File(configFile);
				// A missing path or a directory stops init with a ServletException.
				if (!file.exists() || file.isDirectory())
					throw new ServletException("환경 파일을 찾을 수 없습니다. " + configFile);

				FileInputStream in = null;
				try {		
					in = new FileInputStream(file);
					PropertiesInitializer.initialize(in);
				}
				finally {
					if(in != null) {
						try { in.close(); } catch(IOException ignore) {}
					}
				}				
			}
		}
		catch(RuntimeException re) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error(re.getMessage(), re);
			}
			throw re;
		}
		catch(Error e) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
			throw e;
		}		
		catch(Exception e) {
			if(logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
			throw new ServletException(e.getMessage(), e);
		}
	}
	
	@Override
	public void destroy() {	
		if(!this.disabled) {
			PropertiesInitializer.uninitialize();
		}
		super.destroy();
		
	}
	
	/**
	 * Always throws, since the servlet exists only for its init step.
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		throw new ServletException("Not for service.");
	}
}
