/*
 * Stand-in for the rule engine's instruction set: evaluates an expression (its operand, a parsed
 * JEXL script over item and rule names) and pushes the result.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class EXPR extends Instruction {

	public static final EXPR EXPR = new EXPR();

	private EXPR() {
	}

	public int operands() {
		return 1;
	}
}
