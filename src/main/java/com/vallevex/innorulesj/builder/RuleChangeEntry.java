package com.vallevex.innorulesj.builder;

/**
 * One entry that a rule change touched: its type (RULE, ITEM or DBINFO, as the engines reload
 * them) and its ID.
 */
public class RuleChangeEntry {

	private final String type;
	private final String id;

	public RuleChangeEntry(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getID() {
		return id;
	}
}
