package com.vallevex.innorulesj.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable rule: its text builds the ID of the rule to run from constants and item values, as in
 * <code>RATE_{grade}</code>, where <code>{grade}</code> is the value of the item grade. The target
 * must be in the branch list; a default expression answers when it is not.
 */
public class VariableRule {

	/** Constant text. */
	public static final int CONSTANT = 2;
	/** An item reference. */
	public static final int ITEM = 1;

	public final List<Component> components = new ArrayList<Component>();
	public final boolean useDefault;
	public final ExpressionHolder defaultExpression;
	public final ArrayList<String> branches = new ArrayList<String>();
	public Object data;

	public VariableRule(String text, String defaultExpression) {
		int pos = 0;
		while (pos < text.length()) {
			int start = text.indexOf('{', pos);
			int end = start < 0 ? -1 : text.indexOf('}', start + 1);
			if (end < 0) {
				components.add(new Component(CONSTANT, text.substring(pos)));
				break;
			}
			if (start > pos) components.add(new Component(CONSTANT, text.substring(pos, start)));
			String item = text.substring(start + 1, end).trim();
			if (item.length() > 0) components.add(new Component(ITEM, item));
			pos = end + 1;
		}
		this.useDefault = defaultExpression != null && defaultExpression.trim().length() > 0;
		this.defaultExpression = new ExpressionHolder(defaultExpression);
	}

	public void addBranch(String ruleID) {
		branches.add(ruleID.trim());
	}

	public static class Component {
		public final int type;
		public final String text;

		Component(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}
}
