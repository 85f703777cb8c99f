package com.vallevex.innorulesj.runtime;

import com.vallevex.innorulesj.abstractcompiler.Type;

import java.util.ArrayList;

/**
 * A multi-row value: the results of a rule as one column per return.
 */
public class MOValue {

	private final ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Adds a column of the type: 1 number, 2 string, 3 boolean.
	 */
	public void mergeTypeToTail(byte type) {
		columns.add(type == Type.NUMBER ? new NumColumn() : type == Type.BOOLEAN ? (Column) new BoolColumn() : new StrColumn());
	}

	/**
	 * @param index
	 *            from 0
	 */
	public Column getColumn(int index) {
		return columns.get(index);
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @return the number of rows, that of the first column
	 */
	public int getRowCount() {
		return columns.isEmpty() ? 0 : columns.get(0).size();
	}
}
