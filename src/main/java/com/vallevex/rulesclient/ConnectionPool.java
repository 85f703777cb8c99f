package com.vallevex.rulesclient;

/**
 * A named pool of connections; a connection's close() gives it back.
 */
public interface ConnectionPool {

	String getName();

	RulesInterface getConnection() throws RulesException;

	/**
	 * Closes the pool's connections and destroys its factories.
	 */
	void close();
}
