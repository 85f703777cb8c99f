/*
 * Stand-in for the rule engine's instruction set: pushes the value of the item whose ID is its
 * operand.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class ITEM extends Instruction {

	public static final ITEM ITEM = new ITEM();

	private ITEM() {
	}

	public int operands() {
		return 1;
	}
}
