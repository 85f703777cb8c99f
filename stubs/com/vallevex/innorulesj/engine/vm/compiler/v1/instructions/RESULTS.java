/*
 * Stand-in for the rule engine's instruction set: pops as many values as its operand says and pushes
 * them as one Object[], the results of a rule with several returns.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class RESULTS extends Instruction {

	public static final RESULTS RESULTS = new RESULTS();

	private RESULTS() {
	}

	public int operands() {
		return 1;
	}
}
