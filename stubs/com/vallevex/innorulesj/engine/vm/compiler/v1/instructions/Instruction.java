/*
 * Stand-in for the rule engine's instruction set, which is not part of this source. An instruction
 * is data: the stand-in VM reads it, with the operands that follow it in the packed code.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public abstract class Instruction {

	/**
	 * @return how many operands follow this instruction in the packed code
	 */
	public int operands() {
		return 0;
	}
}
