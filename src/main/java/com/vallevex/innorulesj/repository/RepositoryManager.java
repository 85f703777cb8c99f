/*
 * Keeps one process-wide, thread-safe map from name to RepositoryProvider; put replaces any
 * provider already held under that name, and get and remove return null when the name is absent.
 */
package com.vallevex.innorulesj.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository providers of this process, by name.
 */
public final class RepositoryManager {

	/**
	 * ConcurrentHashMap rejects null, so a null name or provider throws NullPointerException.
	 */
	private static final Map<String, RepositoryProvider> providers = new ConcurrentHashMap<String, RepositoryProvider>();

	private RepositoryManager() {
	}

	public static RepositoryProvider get(String name) {
		return providers.get(name);
	}

	public static void put(String name, RepositoryProvider provider) {
		providers.put(name, provider);
	}

	public static RepositoryProvider remove(String name) {
		return providers.remove(name);
	}
}
