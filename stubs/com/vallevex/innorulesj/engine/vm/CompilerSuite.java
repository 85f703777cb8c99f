/*
 * Stand-in for the rule engine's compiler: creates compilers and instruction lists.
 */
package com.vallevex.innorulesj.engine.vm;

import com.vallevex.innorulesj.engine.vm.compiler.v1.V1Instructions;
import com.vallevex.innorulesj.repository.IRepository;

public final class CompilerSuite {

	private CompilerSuite() {
	}

	public static Compiler createCompiler(IRepository repo) {
		return new Compiler(repo);
	}

	public static Instructions create() {
		return new V1Instructions();
	}
}
