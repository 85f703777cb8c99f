package com.vallevex.innorulesj.suite.decisiontable;

/**
 * A range of values; a null bound leaves that side open.
 */
public class Range {

	public final Limit min;
	public final Limit max;

	public Range(Limit min, Limit max) {
		this.min = min;
		this.max = max;
	}

	public boolean contains(Object v) {
		return (min == null || min.accepts(v)) && (max == null || max.accepts(v));
	}
}
