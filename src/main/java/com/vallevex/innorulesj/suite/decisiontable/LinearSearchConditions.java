package com.vallevex.innorulesj.suite.decisiontable;

/**
 * The cells of a row's non-key conditions: a Double, a String, a Range, or null for "any".
 */
public class LinearSearchConditions {

	public final Object[] arr;

	public LinearSearchConditions(short count) {
		arr = new Object[count];
	}
}
