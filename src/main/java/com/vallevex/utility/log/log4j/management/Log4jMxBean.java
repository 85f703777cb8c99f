package com.vallevex.utility.log.log4j.management;

/**
 * MBean of the log4j configuration.
 */
public interface Log4jMxBean {

	/**
	 * @return the names of the configured loggers
	 */
	String[] getLoggers();
}
