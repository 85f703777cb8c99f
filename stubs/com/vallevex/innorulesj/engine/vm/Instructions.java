/*
 * Stand-in for the rule engine's compiler: a list of instructions, each followed by its operands.
 */
package com.vallevex.innorulesj.engine.vm;

import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.Instruction;

public interface Instructions {

	void addInstruction(Instruction instruction);

	void appendInstructions(Instructions instructions);

	/**
	 * @return the number of entries, instructions and operands together
	 */
	int count();

	/**
	 * @return the code that the stand-in VM runs: an Object[] of instructions and operands
	 */
	Object pack();
}
