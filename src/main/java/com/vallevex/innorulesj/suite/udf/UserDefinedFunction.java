package com.vallevex.innorulesj.suite.udf;

/**
 * A function that users add to the rules' expressions.
 */
public interface UserDefinedFunction {

	String getName();
}
