package com.vallevex.innorulesj.runtime;

/**
 * A column of strings.
 */
public class StrColumn extends Column {

	public void append(String value) {
		values.add(value);
	}
}
