/*
 * Keeps one process-wide registry of user-defined functions keyed by name. get() returns the
 * single instance; add() refuses a second function under a name already used; lookup by an unknown
 * name returns null.
 */
package com.vallevex.innorulesj.suite.udf;

import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user-defined functions of this process, by name.
 */
public final class UserDefinedFunctionManager {

	private static final UserDefinedFunctionManager theOne = new UserDefinedFunctionManager();

	private final Map<String, UserDefinedFunction> functions = new ConcurrentHashMap<String, UserDefinedFunction>();

	private UserDefinedFunctionManager() {
	}

	public static UserDefinedFunctionManager get() {
		return theOne;
	}

	/**
	 * @throws RuleRuntimeException
	 *             when a function of that name is already added
	 */
	public synchronized void add(UserDefinedFunction udf) throws RuleRuntimeException {
		// add is synchronized so the check and the put cannot interleave with another add; lookups
		// read the concurrent map without the lock.
		if (functions.containsKey(udf.getName()))
			throw new ConfigurationException("User defined function '" + udf.getName() + "' is already registered.");
		functions.put(udf.getName(), udf);
	}

	public UserDefinedFunction get(String name) {
		return functions.get(name);
	}
}
