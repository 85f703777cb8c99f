package com.vallevex.utility.log.log4j.management;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Base of the log4j MBean; the subclass says which loggers are configured.
 */
public abstract class Log4jMxBeanSkeleton extends StandardMBean implements Log4jMxBean {

	protected Log4jMxBeanSkeleton() throws NotCompliantMBeanException {
		super(Log4jMxBean.class);
	}

	public abstract String[] getLoggers();
}
