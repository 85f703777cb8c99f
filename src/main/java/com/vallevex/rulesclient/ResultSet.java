package com.vallevex.rulesclient;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a rule call, held in memory: one column per return (or per field of a listing)
 * and one row per result. Columns count from 1. The cursor starts before the first row.
 */
public class ResultSet {

	private final ResultSetMetaData metaData;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int cursor = -1;

	/**
	 * @param types
	 *            1 number, 2 string, 3 boolean
	 */
	public ResultSet(String[] names, int[] types) {
		this.metaData = new ResultSetMetaData(names, types);
	}

	/**
	 * A copy of the columns and rows of another result, with a cursor of its own before the first
	 * row.
	 */
	public ResultSet(ResultSet other) {
		this.metaData = other.metaData;
		rows.addAll(other.rows);
	}

	/**
	 * Adds a row of values (Double, String or Boolean) in column order.
	 */
	public void addRow(Object[] row) {
		rows.add(row);
	}

	public ResultSetMetaData getMetaData() {
		return metaData;
	}

	public int getRowCount() {
		return rows.size();
	}

	public boolean first() {
		cursor = 0;
		return !rows.isEmpty();
	}

	public boolean next() {
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}

	/**
	 * A result held in memory is always complete, so the rows from first() on are all of it.
	 */
	public boolean isLast() {
		return true;
	}

	public Object getObject(int column) {
		return rows.get(cursor)[column - 1];
	}

	public double getDouble(int column) {
		Object v = getObject(column);
		return v == null ? 0 : v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
	}

	public String getString(int column) {
		Object v = getObject(column);
		return v == null ? "" : v.toString();
	}

	public boolean getBoolean(int column) {
		Object v = getObject(column);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : Boolean.parseBoolean(String.valueOf(v));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
			sb.append(i > 1 ? "," : "").append(metaData.getColumnName(i));
		for (int r = 0; r < rows.size(); r++) {
			sb.append('\n');
			Object[] row = rows.get(r);
			for (int i = 0; i < row.length; i++)
				sb.append(i > 0 ? "," : "").append(row[i]);
		}
		return sb.toString();
	}
}
