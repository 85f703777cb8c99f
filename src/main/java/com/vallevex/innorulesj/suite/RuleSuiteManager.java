/*
 * Keeps one suite per rule type and a list of loaders per type in two process-wide concurrent
 * maps; add replaces any suite already held for the type.
 */
package com.vallevex.innorulesj.suite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rule suites of this process and their loaders, by rule type.
 */
public final class RuleSuiteManager {

	private static final Map<Integer, RuleSuite> suites = new ConcurrentHashMap<Integer, RuleSuite>();
	private static final Map<Integer, List<RuleSuiteLoader>> loaders = new ConcurrentHashMap<Integer, List<RuleSuiteLoader>>();

	private RuleSuiteManager() {
	}

	public static void add(int ruleType, RuleSuite suite) {
		suites.put(Integer.valueOf(ruleType), suite);
	}

	public static RuleSuite get(int ruleType) {
		return suites.get(Integer.valueOf(ruleType));
	}

	/**
	 * Synchronized so two callers cannot both find no list and each put a new one, losing a
	 * loader; the list is only touched under this lock.
	 */
	public static synchronized void addRuleSuiteLoader(int ruleType, RuleSuiteLoader loader) {
		List<RuleSuiteLoader> list = loaders.get(Integer.valueOf(ruleType));
		if (list == null) loaders.put(Integer.valueOf(ruleType), list = new ArrayList<RuleSuiteLoader>());
		list.add(loader);
	}

	/**
	 * Removes the suite of the type and its loaders.
	 */
	public static synchronized void remove(int ruleType) {
		suites.remove(Integer.valueOf(ruleType));
		loaders.remove(Integer.valueOf(ruleType));
	}
}
