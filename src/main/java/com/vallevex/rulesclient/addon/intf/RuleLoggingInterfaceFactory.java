/*
 * Builds logging wrappers from prefixed properties: initialize requires POOLNAME, reads the
 * LOGGING and SUBRULE flags and looks up the named pool, and createInterface then wraps a
 * connection from that pool in a RuleLoggingInterface with those flags.
 */
package com.vallevex.rulesclient.addon.intf;

import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.CallbackRegistry;
import com.vallevex.rulesclient.ConnectionPool;
import com.vallevex.rulesclient.InterfaceFactory;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;

import java.util.Properties;

public class RuleLoggingInterfaceFactory implements InterfaceFactory {

	private ConnectionPool pool;
	private boolean doLogging = true;	
	private boolean doSubRule = false;

	/**
	 * Uses the pool set by initialize, so initialize has to run first.
	 */
	public RulesInterface createInterface(CallbackRegistry cbr) throws RulesException {
		return new RuleLoggingInterface(pool.getConnection(), doLogging, doSubRule);
	}

	public void destroy() {
	}

	public void initialize(String propPrefix, Properties props) throws RulesException {
		String poolName = props.getProperty(propPrefix+".POOLNAME");
		if(poolName == null)
			throw new RulesException("POOLNAME not define!");

		String logging = props.getProperty(propPrefix+".LOGGING");
		// Only a case-insensitive YES turns a flag on: "yes" gives true, while "Y" or an absent
		// key gives false, overriding the field's default of true.
		doLogging = (logging == null) ? false : "YES".equalsIgnoreCase(logging);

		String subRule = props.getProperty(propPrefix+".SUBRULE");
		doSubRule = (subRule == null) ? false : "YES".equalsIgnoreCase(subRule);

		pool = ClusterManager.get().get(poolName);
	}
}
