/*
 * Stand-in for the rule engine's compiler: the instruction list of the version-1 instruction set.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1;

import com.vallevex.innorulesj.engine.vm.Instructions;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.Instruction;

import java.util.ArrayList;

public class V1Instructions implements Instructions {

	private final ArrayList<Object> code = new ArrayList<Object>();

	public void addInstruction(Instruction instruction) {
		code.add(instruction);
	}

	/**
	 * Adds an operand of the instruction added before it.
	 */
	public void addObject(Object operand) {
		code.add(operand);
	}

	public void appendInstructions(Instructions instructions) {
		code.addAll(((V1Instructions) instructions).code);
	}

	public int count() {
		return code.size();
	}

	/**
	 * The context in which further code for this list is compiled: the list itself.
	 */
	public Object getContext() {
		return this;
	}

	public Object pack() {
		return code.toArray();
	}
}
