/*
 * Stand-in for the rule engine's virtual machine, which is not part of this source: the machine that
 * runs a rule call.
 */
package com.vallevex.innorulesj.engine.vm;

public interface IVM {

	/**
	 * @return the date whose rule versions the call runs, yyyy-MM-dd
	 */
	String getDate();
}
