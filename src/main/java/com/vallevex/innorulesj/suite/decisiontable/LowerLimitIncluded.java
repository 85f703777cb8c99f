package com.vallevex.innorulesj.suite.decisiontable;

/**
 * Accepts values at least the bound.
 */
public class LowerLimitIncluded extends Limit {

	public LowerLimitIncluded(Comparable value) {
		super(value);
	}

	public boolean accepts(Object v) {
		return compare(v) >= 0;
	}
}
