package com.vallevex.innorulesj.suite.decisiontable;

import com.vallevex.innorulesj.repository.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A decision table. The key conditions select the rows whose keys equal their values; among those,
 * the row whose non-key cells all accept the values of the non-key conditions, with the fewest null
 * ("any") cells, gives the result: its first return set whose return-set conditions all equal the
 * row's values for them. Without a matching row, the default expression gives the result.
 */
public class DecisionTable {

	public final ArrayList<Column> keyExpressions = new ArrayList<Column>();
	public final ArrayList<Column> nonkeyExpressions = new ArrayList<Column>();
	public final ArrayList<Column> returnSetExpressions = new ArrayList<Column>();
	/**
	 * For each return set, the indexes of the return-set conditions it refers to.
	 */
	public final ArrayList<int[]> rsetRefCols = new ArrayList<int[]>();
	public final HashMap<DecisionTableKey, List<DecisionTableRow>> rows = new HashMap<DecisionTableKey, List<DecisionTableRow>>();
	public Expression defaultExpression;

	public void addKeyExpression(short column, String text) {
		keyExpressions.add(new Column(column, text, null));
	}

	public void addNonkeyExpression(short column, String text, String execCond) {
		nonkeyExpressions.add(new Column(column, text, execCond));
	}

	public void addReturnSetExpression(int column, String text) {
		returnSetExpressions.add(new Column(column, text, null));
	}

	public void addRsetRefCols(int[] rsetCondIndexes) {
		rsetRefCols.add(rsetCondIndexes);
	}

	public void addRow(DecisionTableKey key, DecisionTableRow row) {
		List<DecisionTableRow> list = rows.get(key);
		if (list == null) rows.put(key, list = new ArrayList<DecisionTableRow>(1));
		list.add(row);
	}

	public void trimToSize() {
		keyExpressions.trimToSize();
		nonkeyExpressions.trimToSize();
		returnSetExpressions.trimToSize();
		rsetRefCols.trimToSize();
		for (Iterator<List<DecisionTableRow>> itr = rows.values().iterator(); itr.hasNext();)
			((ArrayList<DecisionTableRow>) itr.next()).trimToSize();
	}

	/**
	 * A condition column: its expression and, for a non-key condition, the condition under which
	 * it is checked at all (null: always).
	 */
	public static class Column {
		public final int column;
		public final Expression expr;
		public final Expression execCond;

		Column(int column, String text, String execCond) {
			this.column = column;
			this.expr = new Expression(text);
			this.execCond = execCond == null ? null : new Expression(execCond);
		}
	}
}
