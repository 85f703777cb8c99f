/*
 * Keeps one MonitorServer2, configured from a "monitor-server" element, under the key
 * "monitor-server" in RuleChangeListenerManager. configure refuses a second one while that key is
 * present, and destroy removes the entry.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.builder.hive.ex.MonitorServer2;
import com.vallevex.utility.initializer.Initializer;

import java.util.Properties;

import org.apache.axiom.om.OMElement;

public class MonitorServerInitializer implements Initializer {

	@Override
	public boolean acceptsTag(final String tag) {
		return tag.equals("monitor-server");
	}

	@Override
	public void configure(final OMElement node, final Properties env) throws Exception {
		if (RuleChangeListenerManager.get("monitor-server") != null) {
			throw new Exception("Monitor server already has been configured.");
		}
		MonitorServer2 server = new MonitorServer2();
		server.configure(node);
		RuleChangeListenerManager.put("monitor-server", server);
	}

	@Override
	public void destroy() {
		RuleChangeListenerManager.remove("monitor-server");
	}
}
