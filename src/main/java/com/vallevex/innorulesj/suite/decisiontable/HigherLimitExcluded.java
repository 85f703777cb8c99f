/*
 * An upper range bound that rejects the bound itself: a strict less-than test.
 */
package com.vallevex.innorulesj.suite.decisiontable;

/**
 * Accepts values below the bound.
 */
public class HigherLimitExcluded extends Limit {

	public HigherLimitExcluded(Comparable value) {
		super(value);
	}

	public boolean accepts(Object v) {
		return compare(v) < 0;
	}
}
