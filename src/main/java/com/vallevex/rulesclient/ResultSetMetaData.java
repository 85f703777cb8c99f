package com.vallevex.rulesclient;

/**
 * The columns of a ResultSet: names and types (1 number, 2 string, 3 boolean), counted from 1.
 */
public class ResultSetMetaData {

	private final String[] names;
	private final int[] types;

	ResultSetMetaData(String[] names, int[] types) {
		this.names = names;
		this.types = types;
	}

	public int getColumnCount() {
		return names.length;
	}

	public String getColumnName(int column) {
		return names[column - 1];
	}

	public int getColumnType(int column) {
		return types[column - 1];
	}
}
