package com.vallevex.innorulesj.repository;

/**
 * An expression of a rule: its text, and the code compiled from it.
 */
public class Expression {

	/**
	 * null once the text is dropped after compiling (trace disabled).
	 */
	public String text;

	/**
	 * The packed instructions, or null before compiling.
	 */
	public Object data;

	public Expression(String text) {
		this.text = text;
	}
}
