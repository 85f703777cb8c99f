package com.vallevex.rulesclient;

import java.util.Properties;

/**
 * Makes the connections of a pool's server entry.
 */
public interface InterfaceFactory {

	/**
	 * @param propPrefix
	 *            "SVR&lt;n&gt;"; the factory's own properties are propPrefix + "." + name
	 */
	void initialize(String propPrefix, Properties props) throws RulesException;

	RulesInterface createInterface(CallbackRegistry cbr) throws RulesException;

	void destroy();
}
