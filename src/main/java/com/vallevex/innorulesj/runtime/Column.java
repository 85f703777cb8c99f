package com.vallevex.innorulesj.runtime;

/**
 * A column of values of one type in a MOValue.
 */
public abstract class Column {

	public abstract int size();

	/**
	 * @return the value in the row as a Double, String or Boolean
	 */
	public abstract Object get(int row);
}
