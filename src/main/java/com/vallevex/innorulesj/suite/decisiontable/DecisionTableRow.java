package com.vallevex.innorulesj.suite.decisiontable;

import com.vallevex.innorulesj.repository.Expression;

/**
 * A row of a decision table: its non-key cells, its return sets and its values of the return-set
 * conditions.
 */
public class DecisionTableRow {

	public final int rownum;
	public LinearSearchConditions lSearch;
	/**
	 * One expression per return set; each gives the rule's results, as <code>(a) | (b)</code>.
	 */
	public Expression[] returnSets;
	public Object[] returnSetConditions;
	/**
	 * How many non-key cells are null ("any").
	 */
	public int nullConditions;

	public DecisionTableRow(int rownum) {
		this.rownum = rownum;
	}

	public void countNullConditions() {
		int n = 0;
		for (int i = 0; i < lSearch.arr.length; i++)
			if (lSearch.arr[i] == null) n++;
		nullConditions = n;
	}
}
