package com.vallevex.rulesclient;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The callback services of a pool: service name to the class that serves it, from the pool's
 * CALLBACK.&lt;service&gt; properties.
 */
public class CallbackRegistry {

	private final Map<String, String> services = new HashMap<String, String>();

	public CallbackRegistry(Properties props) {
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("CALLBACK.")) services.put(key.substring("CALLBACK.".length()), props.getProperty(key));
		}
	}

	/**
	 * @return the class name that serves the service, or null
	 */
	public String getServiceClass(String service) {
		return services.get(service);
	}
}
