package com.vallevex.rulesclient;

import java.util.ArrayList;
import java.util.List;

/**
 * What a rule call did: the rules it ran, in the order they ended.
 */
public class Trace {

	private final List<String> rules = new ArrayList<String>();

	public synchronized void addRule(String ruleID) {
		rules.add(ruleID);
	}

	public synchronized List<String> getRules() {
		return new ArrayList<String>(rules);
	}
}
