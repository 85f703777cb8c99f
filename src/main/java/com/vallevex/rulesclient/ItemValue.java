package com.vallevex.rulesclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An input item of a RuleReq with its values.
 */
public class ItemValue {

	public static final int NUMBER = 1;
	public static final int STRING = 2;
	public static final int BOOLEAN = 3;

	private final String code;
	private final int type;
	private final Vector<Object> values = new Vector<Object>();

	/**
	 * @param type
	 *            1 number (Double values), 2 string, 3 boolean
	 */
	public ItemValue(String code, int type) {
		this.code = code;
		this.type = type;
	}

	public ItemValue addValue(Object value) {
		values.add(value);
		return this;
	}

	public String getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	public Enumeration getValues() {
		return values.elements();
	}

	/**
	 * @return the only value, or an array of the values when there are several
	 */
	Object toItem() {
		if (values.size() == 1) return values.get(0);
		if (type == NUMBER) {
			double[] arr = new double[values.size()];
			for (int i = 0; i < arr.length; i++)
				arr[i] = ((Number) values.get(i)).doubleValue();
			return arr;
		}
		if (type == BOOLEAN) {
			boolean[] arr = new boolean[values.size()];
			for (int i = 0; i < arr.length; i++)
				arr[i] = ((Boolean) values.get(i)).booleanValue();
			return arr;
		}
		return values.toArray(new String[values.size()]);
	}
}
