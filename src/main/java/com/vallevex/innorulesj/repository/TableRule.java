package com.vallevex.innorulesj.repository;

import java.util.ArrayList;

/**
 * A table rule: the result of the first case whose conditions all hold.
 */
public class TableRule {

	public ArrayList<Case> cases = new ArrayList<Case>();

	public Case addCase(short seq, String text) {
		Case aCase = new Case(seq, text);
		cases.add(aCase);
		return aCase;
	}

	/**
	 * Trims the lists once every case is added.
	 */
	public void pack() {
		cases.trimToSize();
		for (int i = 0; i < cases.size(); i++)
			cases.get(i).conditions.trimToSize();
	}

	public static class Case {
		public final short seq;
		public final Expression expr;
		public ArrayList<Condition> conditions = new ArrayList<Condition>();

		Case(short seq, String text) {
			this.seq = seq;
			this.expr = new Expression(text);
		}

		public void addCondition(short seq, String text) {
			conditions.add(new Condition(seq, text));
		}
	}

	public static class Condition {
		public final short seq;
		public final Expression expr;

		Condition(short seq, String text) {
			this.seq = seq;
			this.expr = new Expression(text);
		}
	}
}
