/*
 * Stand-in for the rule engine's instruction set: pops two values and pushes the string that joins
 * them; SUM_SN writes its number operand as a number text.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

public final class SUM extends Instruction {

	public static final SUM SUM_SS = new SUM(false);
	public static final SUM SUM_SN = new SUM(true);

	private final boolean numberOperand;

	private SUM(boolean numberOperand) {
		this.numberOperand = numberOperand;
	}

	public boolean isNumberOperand() {
		return numberOperand;
	}
}
