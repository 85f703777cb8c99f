package com.vallevex.innorulesj.runtime;

/**
 * A column of numbers.
 */
public class NumColumn extends Column {

	public void append(double value) {
		values.add(Double.valueOf(value));
	}
}
