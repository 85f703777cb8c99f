package com.vallevex.innorulesj.repository;

import java.util.ArrayList;

/**
 * A loop rule: count times, its items are assigned their expressions; then its result is computed.
 */
public class LoopRule {

	public final ExpressionHolder count;
	public final ExpressionHolder result;
	public final ArrayList<Item> items = new ArrayList<Item>();

	public LoopRule(String count, String result) {
		this.count = new ExpressionHolder(count);
		this.result = new ExpressionHolder(result);
	}

	public void addItem(String itemId, String text) {
		items.add(new Item(itemId, text));
	}

	public static class Item {
		public final String id;
		public final Expression expr;

		Item(String id, String text) {
			this.id = id;
			this.expr = new Expression(text);
		}
	}
}
