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
	 * @return whether the value, taken as a number or a string as the bound is, lies on the inner
	 *         side of this bound
	 */
	public abstract boolean accepts(Object v);

	@SuppressWarnings("unchecked")
	protected int compare(Object v) {
		Comparable c = value instanceof Double ? (Comparable) Double.valueOf(v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v)))
				: String.valueOf(v);
		return c.compareTo(value);
	}
}
