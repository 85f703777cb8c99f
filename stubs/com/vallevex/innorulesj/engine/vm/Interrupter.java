/*
 * Stand-in for the rule engine's virtual machine: told of every rule that a call runs. The machine
 * finds it in the call context under this interface's name, asks getExternalCache before it runs a
 * rule (main or sub-rule), and calls addExternalCache once the rule has run; neither is called
 * after a rule that fails.
 */
package com.vallevex.innorulesj.engine.vm;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.runtime.Rule;

public interface Interrupter {

	/**
	 * @return a rule to run instead of loading it, or null to load it
	 */
	Rule getExternalCache(IVM vm, String ruleCode) throws RuleRuntimeException;

	void addExternalCache(IVM vm, Rule rule) throws RuleRuntimeException;
}
