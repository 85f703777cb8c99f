/*
 * Stand-in for the rule engine's instruction set: converts the value on top of the stack to a type.
 */
package com.vallevex.innorulesj.engine.vm.compiler.v1.instructions;

import com.vallevex.innorulesj.abstractcompiler.Type;

public final class CAST extends Instruction {

	public static final CAST TONUMBER = new CAST(new Type(Type.NUMBER));
	public static final CAST TOSTRING = new CAST(new Type(Type.STRING));
	public static final CAST TOBOOLEAN = new CAST(new Type(Type.BOOLEAN));

	private final Type type;

	public CAST(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
