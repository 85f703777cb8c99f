package com.vallevex.rulesclient;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A rule call: the rule, the date and the input items; it is its own ItemProvider.
 */
public class RuleReq implements ItemProvider {

	private final String ruleCode;
	private final String date;
	private final Vector<ItemValue> items = new Vector<ItemValue>();
	private Map context = new HashMap();

	/**
	 * @param date
	 *            yyyy-MM-dd, or null for today
	 */
	public RuleReq(String ruleCode, String date) {
		this.ruleCode = ruleCode;
		this.date = date;
	}

	public RuleReq addItem(ItemValue item) {
		items.add(item);
		return this;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public String getDate() {
		return date;
	}

	public Enumeration<ItemValue> getItems() {
		return items.elements();
	}

	public Map getContext() {
		return context;
	}

	public void setContext(Map context) {
		this.context = context;
	}

	public Object getItem(String code) {
		for (int i = 0; i < items.size(); i++) {
			ItemValue item = items.get(i);
			if (item.getCode().equals(code)) return item.toItem();
		}
		return null;
	}
}
