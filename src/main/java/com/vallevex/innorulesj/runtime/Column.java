package com.vallevex.innorulesj.runtime;

import java.util.ArrayList;

/**
 * A column of values of one type in a MOValue.
 */
public abstract class Column {

	protected final ArrayList<Object> values = new ArrayList<Object>();

	public int size() {
		return values.size();
	}

	/**
	 * @return the value in the row as a Double, String or Boolean
	 */
	public Object get(int row) {
		return values.get(row);
	}
}
