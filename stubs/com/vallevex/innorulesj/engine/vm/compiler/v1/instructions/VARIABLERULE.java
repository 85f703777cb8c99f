/*
 * Stand-in for the rule engine's instruction set: pops the ID of a variable rule's target and runs
 * that rule as a sub-rule. When the target is not in the rule's branch list (and the list is
 * checked), the next defaultCount entries of the code compute the result instead; without them the
 * call fails. The entries after the default are not run when the target is.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class VARIABLERULE extends Instruction {

	private final String ruleID;
	private final int defaultCount;
	private final boolean checkBranchList;

	public VARIABLERULE(String ruleID, int defaultCount, boolean checkBranchList) {
		this.ruleID = ruleID;
		this.defaultCount = defaultCount;
		this.checkBranchList = checkBranchList;
	}

	public String getRuleID() {
		return ruleID;
	}

	public int getDefaultCount() {
		return defaultCount;
	}

	public boolean isCheckBranchList() {
		return checkBranchList;
	}
}
