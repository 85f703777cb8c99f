package com.vallevex.rulesclient.old;

import com.vallevex.rulesclient.RulesException;

import java.util.Properties;

/**
 * The pool that SimpleInitializer makes for use-old-pool; it behaves as the current one.
 */
public class ConnectionPoolImpl extends com.vallevex.rulesclient.ConnectionPoolImpl {

	public ConnectionPoolImpl(String clusterName, Properties props, ClassLoader loader, Properties env)
			throws RulesException {
		super(clusterName, props, loader, env);
	}
}
