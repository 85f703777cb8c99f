package com.vallevex.innorulesj.suite.decisiontable;

import java.util.Arrays;

/**
 * The values of a row's key conditions (Double or String), looked up by exact match.
 */
public class DecisionTableKey {

	public final Object[] arr;

	public DecisionTableKey(short count) {
		arr = new Object[count];
	}

	public boolean equals(Object o) {
		return o instanceof DecisionTableKey && Arrays.equals(arr, ((DecisionTableKey) o).arr);
	}

	public int hashCode() {
		return Arrays.hashCode(arr);
	}
}
