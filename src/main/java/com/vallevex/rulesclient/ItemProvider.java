package com.vallevex.rulesclient;

/**
 * Gives a rule call its inputs.
 */
public interface ItemProvider {

	/**
	 * @return the value of the item (Double, String or Boolean, or an array of them), or null when
	 *         it is not given
	 */
	Object getItem(String code) throws RulesException;
}
