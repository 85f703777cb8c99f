package com.vallevex.innorulesj.runtime;

import java.util.ArrayList;

/**
 * A column of booleans.
 */
public class BoolColumn extends Column {

	private final ArrayList<Boolean> values = new ArrayList<Boolean>();

	public void append(boolean value) {
		values.add(Boolean.valueOf(value));
	}

	public int size() {
		return values.size();
	}

	public Object get(int row) {
		return values.get(row);
	}
}
