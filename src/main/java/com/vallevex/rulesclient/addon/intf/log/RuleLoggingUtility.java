/*
 * Swaps a null or empty string for one space; any other string, blanks included, returns
 * unchanged.
 */
package com.vallevex.rulesclient.addon.intf.log;

public class RuleLoggingUtility {

	/**
	 * default value ' '(space)
	 */
	public static String empty2space(String value) {
		if (value == null || value.length() == 0) {
			return " ";
		} 
		return value;
	}
}
