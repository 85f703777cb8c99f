/*
 * Stand-in for the rule engine's instruction set: pushes its operand, a string constant.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class PUSH extends Instruction {

	public static final PUSH PUSH_S = new PUSH();

	private PUSH() {
	}

	public int operands() {
		return 1;
	}
}
