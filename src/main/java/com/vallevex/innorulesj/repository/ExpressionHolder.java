package com.vallevex.innorulesj.repository;

/**
 * A place in a rule that holds one expression.
 */
public class ExpressionHolder {

	public final Expression expr;

	public ExpressionHolder(String text) {
		this.expr = new Expression(text);
	}
}
