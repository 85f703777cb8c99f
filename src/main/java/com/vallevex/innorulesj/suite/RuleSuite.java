package com.vallevex.innorulesj.suite;

import com.vallevex.innorulesj.engine.vm.Compiler;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

/**
 * Handles the rules of one rule type that the engine does not know itself.
 */
public interface RuleSuite {

	int getRuleType();

	/**
	 * Compiles the loaded data of a rule version.
	 * 
	 * @param disableTrace
	 *            drop the expression texts after compiling
	 * @return the data to run
	 */
	Object compile(Compiler compiler, Object ruleData, boolean disableTrace) throws RuleRuntimeException;
}
