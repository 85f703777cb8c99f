/*
 * Stand-in for the rule engine's compiler, which is not part of this source: the data type of an
 * expression, an item or a rule result.
 */
package com.vallevex.innorulesj.abstractcompiler;

public class Type {

	public static final int NUMBER = 1;
	public static final int STRING = 2;
	public static final int BOOLEAN = 3;
	/**
	 * Known only when the expression runs; the result is cast to the wanted type.
	 */
	public static final int UNKNOWN = 7;

	private final int type;

	public Type(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return type == NUMBER ? "number" : type == STRING ? "string" : type == BOOLEAN ? "boolean" : "unknown";
	}
}
