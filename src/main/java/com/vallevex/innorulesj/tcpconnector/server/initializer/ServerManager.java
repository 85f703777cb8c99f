/*
 * Keeps one process-wide table from names to tcp-connector servers. Every access locks the single
 * instance, and put replaces any server already held under the same name.
 */
package com.vallevex.innorulesj.tcpconnector.server.initializer;

import com.vallevex.innorulesj.tcpconnector.server.Server;

import java.util.HashMap;

/**
 * The tcp-connector servers of this process by name.
 */
public class ServerManager {

	private static final ServerManager instance = new ServerManager();

	private final HashMap<String, Server> servers = new HashMap<String, Server>();

	public static ServerManager get() {
		return instance;
	}

	/**
	 * Returns null when no server is held under the name.
	 */
	public synchronized Server get(String name) {
		return servers.get(name);
	}

	public synchronized void put(String name, Server server) {
		servers.put(name, server);
	}

	public synchronized Server remove(String name) {
		return servers.remove(name);
	}
}
