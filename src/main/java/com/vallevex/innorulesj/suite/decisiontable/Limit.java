package com.vallevex.innorulesj.suite.decisiontable;

/**
 * A bound of a range.
 */
public abstract class Limit {

	protected final Comparable value;

	protected Limit(Comparable value) {
		this.value = value;
	}

	/**
	 * @return whether the value lies on the inner side of this bound
	 */
	public abstract boolean accepts(Comparable v);

	@SuppressWarnings("unchecked")
	protected int compare(Comparable v) {
		return v.compareTo(value);
	}
}
