package com.vallevex.innorulesj.builder;

import com.vallevex.innorulesj.repository.MonitorEventHandler;

/**
 * One entry that a rule change touched: its type (RULE, ITEM or DBINFO, as the engines reload
 * them) and its ID.
 */
public class RuleChangeEntry extends MonitorEventHandler.ReloadEntry {

	public RuleChangeEntry(String type, String id) {
		super(type, id);
	}
}
