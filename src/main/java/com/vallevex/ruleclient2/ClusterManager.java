package com.vallevex.ruleclient2;

import com.vallevex.rulesclient.ConnectionPool;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;

import java.util.HashMap;

/**
 * The rule interface clusters of this process, each a ConnectionPool under its name.
 */
public class ClusterManager {

	private static final ClusterManager instance = new ClusterManager();

	private final HashMap<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();

	public static ClusterManager get() {
		return instance;
	}

	public synchronized ConnectionPool get(String name) throws RulesException {
		ConnectionPool pool = pools.get(name);
		if (pool == null) throw new RulesException(RulesException.CONNECTION, "Unknown rule interface cluster: " + name);
		return pool;
	}

	/**
	 * Adds a pool under its name. A pool whose name is taken is closed, as the initializers then
	 * drop it.
	 * 
	 * @param isolated
	 *            taken as the initializers give it; every pool of this process is kept alike
	 */
	public void put(ConnectionPool pool, boolean isolated) throws RulesException {
		synchronized (this) {
			if (!pools.containsKey(pool.getName())) {
				pools.put(pool.getName(), pool);
				return;
			}
		}
		pool.close();
		throw new RulesException(RulesException.CONNECTION, "The rule interface cluster already exists: " + pool.getName());
	}

	/**
	 * Removes the pool, closes its idle connections and destroys its factories.
	 */
	public void remove(String name) throws RulesException {
		ConnectionPool pool;
		synchronized (this) {
			pool = pools.remove(name);
		}
		if (pool == null) throw new RulesException(RulesException.CONNECTION, "Unknown rule interface cluster: " + name);
		pool.close();
	}

	public RulesInterface getConnection(String clusterName) throws RulesException {
		return get(clusterName).getConnection();
	}
}
