package com.vallevex.innorulesj.suite;

import java.util.Iterator;
import java.util.List;

/**
 * Loads rule suites from a configuration.
 */
public class XMLRuleSuiteLoader implements RuleSuiteLoader {

	/**
	 * Removes the suites from RuleSuiteManager.
	 */
	public static void unload(List<RuleSuite> suites) {
		for (Iterator<RuleSuite> itr = suites.iterator(); itr.hasNext(); ) {
			RuleSuiteManager.remove(itr.next().getRuleType());
		}
	}
}
