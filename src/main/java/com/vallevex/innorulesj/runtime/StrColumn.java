package com.vallevex.innorulesj.runtime;

import java.util.ArrayList;

/**
 * A column of strings.
 */
public class StrColumn extends Column {

	private final ArrayList<String> values = new ArrayList<String>();

	public void append(String value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public Object get(int row) {
		return values.get(row);
	}
}
