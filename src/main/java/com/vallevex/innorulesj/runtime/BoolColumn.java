package com.vallevex.innorulesj.runtime;

/**
 * A column of booleans.
 */
public class BoolColumn extends Column {

	public void append(boolean value) {
		values.add(Boolean.valueOf(value));
	}
}
