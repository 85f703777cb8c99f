/*
 * A lower range bound that rejects the bound itself: a strict greater-than test.
 */
package com.vallevex.innorulesj.suite.decisiontable;

/**
 * Accepts values above the bound.
 */
public class LowerLimitExcluded extends Limit {

	public LowerLimitExcluded(Comparable value) {
		super(value);
	}

	public boolean accepts(Object v) {
		return compare(v) > 0;
	}
}
