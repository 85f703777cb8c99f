/*
 * Compiles every expression a decision table holds: the key, non-key and return-set columns with
 * their execution conditions, each row's return sets, and the default expression. Each expression
 * is compiled alone on the shared Compiler, and its packed instructions are read back right after.
 * The compile and that read must stay paired, with no other compile between them.
 */
package com.vallevex.innorulesj.suite.decisiontable;

import com.vallevex.innorulesj.engine.vm.Compiler;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.Expression;
import com.vallevex.innorulesj.suite.RuleSuite;
import com.vallevex.innorulesj.suite.RuleSuiteLoader;

import java.util.Iterator;
import java.util.List;

/**
 * The rule suite of decision tables (rule type 8): it compiles the expressions of a DecisionTable.
 */
public class DecisionTableSuite implements RuleSuite, RuleSuiteLoader {

	public static final int RULE_TYPE = 8;

	public int getRuleType() {
		return RULE_TYPE;
	}

	public Object compile(Compiler compiler, Object ruleData, boolean disableTrace) throws RuleRuntimeException {
		DecisionTable dt = (DecisionTable) ruleData;
		compile(compiler, dt.keyExpressions, disableTrace);
		compile(compiler, dt.nonkeyExpressions, disableTrace);
		compile(compiler, dt.returnSetExpressions, disableTrace);
		// Rows sit in lists that are the values of the table's map; a null return set in a row is
		// skipped.
		for (Iterator<List<DecisionTableRow>> itr = dt.rows.values().iterator(); itr.hasNext();) {
			for (Iterator<DecisionTableRow> rowItr = itr.next().iterator(); rowItr.hasNext();) {
				Expression[] returnSets = rowItr.next().returnSets;
				for (int i = 0; i < returnSets.length; i++)
					if (returnSets[i] != null) compile(compiler, returnSets[i], disableTrace);
			}
		}
		if (dt.defaultExpression != null) compile(compiler, dt.defaultExpression, disableTrace);
		return dt;
	}

	private static void compile(Compiler compiler, List<DecisionTable.Column> columns, boolean disableTrace) {
		for (int i = 0; i < columns.size(); i++) {
			DecisionTable.Column column = columns.get(i);
			compile(compiler, column.expr, disableTrace);
			if (column.execCond != null) compile(compiler, column.execCond, disableTrace);
		}
	}

	private static void compile(Compiler compiler, Expression expr, boolean disableTrace) {
		// The semicolon makes the text a statement before compiling; with disableTrace the source
		// text is dropped once packed, leaving only data.
		compiler.compile(expr.text + ';');
		expr.data = compiler.getInstructions().pack();
		if (disableTrace) expr.text = null;
	}
}
