package com.vallevex.innorulesj.suite.decisiontable;

/**
 * Accepts values at most the bound.
 */
public class HigherLimitIncluded extends Limit {

	public HigherLimitIncluded(Comparable value) {
		super(value);
	}

	public boolean accepts(Object v) {
		return compare(v) <= 0;
	}
}
