/*
 * Exposes a BuilderService over JMX as a StandardMBean of BuilderMxBean. Each getter reads the
 * service on every call, and the overrides supply the descriptions and impact that JMX clients
 * see.
 */
package com.vallevex.innorulesj.builder.management;

import com.vallevex.innorulesj.builder.BuilderService;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * MBean of a rule builder service: its name, its systems and their TIMESTAMPs.
 */
public class BuilderMBean extends StandardMBean implements BuilderMxBean {

	private final BuilderService builder;

	public BuilderMBean(BuilderService builder) throws NotCompliantMBeanException {
		super(BuilderMxBean.class);
		this.builder = builder;
	}

	public String getName() {
		return builder.getOption().getName();
	}

	public String[] getSystems() {
		ArrayList<String> names = new ArrayList<String>();
		// A system the service lacks is skipped, so the array holds zero, one or two names.
		if (builder.getDevSystem() != null) names.add(builder.getDevSystem().getName());
		if (builder.getProdSystem() != null) names.add(builder.getProdSystem().getName());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Null for a name that matches neither system.
	 */
	public String getTimestamp(String system) {
		return builder.getTimestamp(system);
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		return "This bean shows a rule builder service.";
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		if (info.getName().equals("Name")) return "The name of the builder service.";
		if (info.getName().equals("Systems")) return "The rule systems: development, then production.";
		// Other attributes keep StandardMBean's default description.
		return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		if (info.getName().equals("getTimestamp")) return "The TIMESTAMP of a rule system.";
		return super.getDescription(info);
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		// Every operation is reported as INFO, meaning it only returns information, as
		// getTimestamp does.
		return MBeanOperationInfo.INFO;
	}
}
