package com.vallevex.innorulesj.runtime;

import java.util.ArrayList;

/**
 * A column of numbers.
 */
public class NumColumn extends Column {

	private final ArrayList<Double> values = new ArrayList<Double>();

	public void append(double value) {
		values.add(Double.valueOf(value));
	}

	public int size() {
		return values.size();
	}

	public Object get(int row) {
		return values.get(row);
	}
}
