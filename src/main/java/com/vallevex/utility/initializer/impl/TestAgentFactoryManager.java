/*
 * Keeps a static, process-wide map from name to RuleTestAgentFactory. put replaces any factory
 * already stored under that name, and get and remove return null for an absent name.
 */
package com.vallevex.utility.initializer.impl;

import com.vallevex.innorulesj.builder.RuleTestAgentFactory;

import java.util.HashMap;

class TestAgentFactoryManager {

	private static final HashMap<String, RuleTestAgentFactory> factories = new HashMap<String, RuleTestAgentFactory>();

	static RuleTestAgentFactory get(String name) {
		return factories.get(name);
	}

	static void put(String name, RuleTestAgentFactory factory) {
		factories.put(name, factory);
	}

	static RuleTestAgentFactory remove(String name) {
		return factories.remove(name);
	}
}
