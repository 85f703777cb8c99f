package com.vallevex.innorulesj.builder;

import java.util.HashMap;

/**
 * The builder services of this JVM by name (their option's name).
 */
public class BuilderServiceManager {

	private static final BuilderServiceManager instance = new BuilderServiceManager();

	private final HashMap<String, BuilderService> services = new HashMap<String, BuilderService>();

	public static BuilderServiceManager get() {
		return instance;
	}

	public synchronized BuilderService getService(String name) {
		return services.get(name);
	}

	public synchronized void add(BuilderService service) {
		services.put(service.getOption().getName(), service);
	}

	/**
	 * Removes the service if it is the one kept under its name.
	 */
	public synchronized void remove(BuilderService service) {
		if (services.get(service.getOption().getName()) == service) {
			services.remove(service.getOption().getName());
		}
	}
}
