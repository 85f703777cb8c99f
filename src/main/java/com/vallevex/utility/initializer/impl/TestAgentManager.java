/*
 * Keeps a static, process-wide map from name to RuleChangeListener. put replaces any listener
 * already under that name, and get and remove return null when the name is absent.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.builder.RuleChangeListener;

import java.util.HashMap;

class TestAgentManager {

	private static final HashMap<String, RuleChangeListener> listeners = new HashMap<String, RuleChangeListener>();

	static RuleChangeListener get(String name) {
		return listeners.get(name);
	}

	static void put(String name, RuleChangeListener listener) {
		listeners.put(name, listener);
	}

	static RuleChangeListener remove(String name) {
		return listeners.remove(name);
	}
}
