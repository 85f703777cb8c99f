/*
 * Stand-in for the rule engine's virtual machine, which is not part of this source. It runs one
 * rule call on a repository: table rules (the first case whose conditions hold), DB-access rules
 * (through SQLProcessorImpl on the DataSource of the rule's dbinfo), variable rules (the target
 * built from constants and item values, checked against the branch list, run as a sub-rule) and
 * decision tables; other rule types are refused. Expressions are the JEXL scripts that the
 * compiler stand-in made; their names are items (the call's inputs) and rules (run as sub-rules,
 * giving their first result). Each rule's version is taken through the repository's provider, so
 * that its cache policy sees the use, and the call context's Interrupter is told of each rule.
 */
package com.vallevex.innorulesj.engine.vm;

import com.vallevex.innorulesj.engine.dr.ex.SQLProcessorImpl;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.CAST;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.EXPR;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.ITEM;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.Instruction;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.PUSH;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.RESULTS;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.SUM;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.VARIABLERULE;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.Item;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.RepositoryProvider;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.VariableRule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.runtime.MOValue;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTable;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTableKey;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTableRow;
import com.vallevex.innorulesj.suite.decisiontable.Range;
import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.Trace;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;

public class VM implements IVM {

	private static final int MAX_DEPTH = 64;

	private final RepositoryProvider provider;
	private final IRepository repo;
	private final String date;
	private final ItemProvider inputs;
	private final int codetype;
	private final Interrupter interrupter;
	private final Trace trace;
	private int depth;

	/**
	 * @param repo
	 *            the provider's repository, attached for the call
	 * @param callctx
	 *            the call context, or null
	 */
	public VM(RepositoryProvider provider, IRepository repo, String date, ItemProvider inputs, int codetype, Map callctx, Trace trace) {
		this.provider = provider;
		this.repo = repo;
		this.date = date;
		this.inputs = inputs;
		this.codetype = codetype;
		this.interrupter = callctx == null ? null : (Interrupter) callctx.get(Interrupter.class.getName());
		this.trace = trace;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Runs the rule of that ID.
	 * 
	 * @return its result rows, each with a value per return
	 */
	public List<Object[]> run(String ruleID) throws RulesException {
		Rule rule = repo.getRuleByID(ruleID);
		if (rule == null) throw new RulesException(RulesException.NOT_FOUND, "Unknown rule: " + ruleID);
		if (depth >= MAX_DEPTH) throw new RulesException(RulesException.EXECUTION, "Rules call each other too deep at rule " + ruleID);
		depth++;
		com.vallevex.innorulesj.runtime.Rule cached = interrupter == null ? null : interrupter.getExternalCache(this, rule.getID());
		Version ver = cached != null ? cached.getVersion() : provider.referVersion(repo, rule.getID(), date);
		try {
			if (ver == null) throw new RulesException(RulesException.NOT_FOUND, "Rule " + ruleID + " has no version in force on " + date);
			List<Object[]> rows = run(rule, ver.getData());
			if (interrupter != null) interrupter.addExternalCache(this, new com.vallevex.innorulesj.runtime.Rule(ver));
			if (trace != null) trace.addRule(rule.getID());
			return rows;
		} finally {
			depth--;
			if (cached == null && ver != null) provider.releaseVersion(ver);
		}
	}

	private List<Object[]> run(Rule rule, Object data) throws RulesException {
		switch (rule.getRuleType()) {
		case 1:
			return table(rule, (TableRule) data);
		case 2:
			return dbAccess(rule, (DBAccessRule) data);
		case 3:
			return variable(rule, (VariableRule) data);
		case 8:
			return decisionTable(rule, (DecisionTable) data);
		default:
			throw new RulesException(RulesException.EXECUTION, "Rule " + rule.getID() + " is of type " + rule.getRuleType()
					+ ", which this engine does not run.");
		}
	}

	private List<Object[]> table(Rule rule, TableRule tr) throws RulesException {
		cases: for (int i = 0; i < tr.cases.size(); i++) {
			TableRule.Case aCase = tr.cases.get(i);
			for (int j = 0; j < aCase.conditions.size(); j++)
				if (!bool(exec(aCase.conditions.get(j).expr.data))) continue cases;
			return single(rule, exec(aCase.expr.data));
		}
		throw new RulesException(RulesException.EXECUTION, "No case of rule " + rule.getID() + " holds.");
	}

	private List<Object[]> dbAccess(Rule rule, DBAccessRule dr) throws RulesException {
		long fetchRowMax = dr.fetchRowMax.expr.data == null ? -1 : (long) number(exec(dr.fetchRowMax.expr.data));
		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		for (Iterator<DBAccessRule.SQLElement> itr = dr.sql.elements.iterator(); itr.hasNext();) {
			DBAccessRule.SQLElement elem = itr.next();
			if (elem.type == DBAccessRule.LITERAL) {
				sql.append(elem.expr.text);
			} else if (elem.type == DBAccessRule.TEXT) {
				sql.append(text(exec(elem.expr.data)));
			} else {
				sql.append('?');
				binds.add(exec(elem.expr.data));
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			Connection conn = repo.getDataSource(dr.dbinfoID).getConnection();
			try {
				MOValue mo = new SQLProcessorImpl().processSQL(rule, conn, fetchRowMax, sql.toString(), binds, 0, !binds.isEmpty());
				for (int r = 0; r < mo.getRowCount(); r++) {
					Object[] row = new Object[mo.getColumnCount()];
					for (int c = 0; c < row.length; c++)
						row[c] = mo.getColumn(c).get(r);
					rows.add(row);
				}
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new RulesException(RulesException.EXECUTION, "Database error in rule " + rule.getID() + ": " + e.getMessage(), e);
		}
		if (rows.isEmpty() && dr.useDefault) return single(rule, exec(dr.defaultExpression.expr.data));
		return rows;
	}

	private List<Object[]> variable(Rule rule, VariableRule vr) throws RulesException {
		Object[] code = (Object[]) vr.data;
		int at = 0;
		while (!(code[at] instanceof VARIABLERULE))
			at += 1 + ((Instruction) code[at]).operands();
		VARIABLERULE ins = (VARIABLERULE) code[at];
		String target = text(exec(code, 0, at)).trim();
		if (!ins.isCheckBranchList() || vr.branches.contains(target)) return rows(rule, run(target));
		if (ins.getDefaultCount() > 0) return single(rule, exec(code, at + 1, at + 1 + ins.getDefaultCount()));
		throw new RulesException(RulesException.NOT_FOUND, "Rule " + target + " is not a branch of the variable rule " + rule.getID());
	}

	private List<Object[]> decisionTable(Rule rule, DecisionTable dt) throws RulesException {
		DecisionTableRow found = null;
		if (!dt.rows.isEmpty()) {
			Object[] sample = dt.rows.keySet().iterator().next().arr;
			DecisionTableKey key = new DecisionTableKey((short) dt.keyExpressions.size());
			for (int i = 0; i < key.arr.length; i++) {
				Object v = exec(dt.keyExpressions.get(i).expr.data);
				key.arr[i] = sample[i] instanceof Double ? (Object) Double.valueOf(number(v)) : text(v);
			}
			List<DecisionTableRow> rows = dt.rows.get(key);
			if (rows != null) {
				Object[] values = new Object[dt.nonkeyExpressions.size()];
				boolean[] checked = new boolean[values.length];
				for (int i = 0; i < values.length; i++) {
					DecisionTable.Column column = dt.nonkeyExpressions.get(i);
					checked[i] = column.execCond == null || bool(exec(column.execCond.data));
					if (checked[i]) values[i] = exec(column.expr.data);
				}
				rows: for (int r = 0; r < rows.size(); r++) {
					DecisionTableRow row = rows.get(r);
					for (int i = 0; i < values.length; i++)
						if (checked[i] && !accepts(row.lSearch.arr[i], values[i])) continue rows;
					if (found == null || row.nullConditions < found.nullConditions) found = row;
				}
			}
		}
		if (found == null) {
			if (dt.defaultExpression == null) throw new RulesException(RulesException.EXECUTION, "No row of rule " + rule.getID() + " holds.");
			return single(rule, exec(dt.defaultExpression.data));
		}
		Object[] rsetValues = new Object[dt.returnSetExpressions.size()];
		for (int i = 0; i < rsetValues.length; i++)
			rsetValues[i] = exec(dt.returnSetExpressions.get(i).expr.data);
		sets: for (int j = 0; j < dt.rsetRefCols.size() && j < found.returnSets.length; j++) {
			int[] refs = dt.rsetRefCols.get(j);
			for (int k = 0; k < refs.length; k++)
				if (!accepts(found.returnSetConditions[refs[k]], rsetValues[refs[k]])) continue sets;
			return single(rule, exec(found.returnSets[j].data));
		}
		throw new RulesException(RulesException.EXECUTION, "No return set of row " + found.rownum + " of rule " + rule.getID() + " holds.");
	}

	/**
	 * Whether a decision-table cell (null, a Range, a Double or a String) accepts the value.
	 */
	private static boolean accepts(Object cell, Object value) throws RulesException {
		if (cell == null) return true;
		if (cell instanceof Range) return ((Range) cell).contains(value);
		if (cell instanceof Double) return ((Double) cell).doubleValue() == number(value);
		return cell.equals(text(value));
	}

	// code

	private Object exec(Object code) throws RulesException {
		return exec((Object[]) code, 0, ((Object[]) code).length);
	}

	/**
	 * Runs the code from the entry from to the entry to, and gives the value it leaves on top.
	 */
	private Object exec(Object[] code, int from, int to) throws RulesException {
		ArrayDeque<Object> stack = new ArrayDeque<Object>();
		for (int pc = from; pc < to;) {
			Object ins = code[pc++];
			if (ins == EXPR.EXPR) {
				push(stack, eval((JexlScript) code[pc++]));
			} else if (ins instanceof CAST) {
				push(stack, cast(stack.pop(), ((CAST) ins).getType().getType()));
			} else if (ins == PUSH.PUSH_S) {
				push(stack, code[pc++]);
			} else if (ins == ITEM.ITEM) {
				push(stack, item(item((String) code[pc++])));
			} else if (ins instanceof SUM) {
				Object b = stack.pop();
				push(stack, text(stack.pop()) + text(b));
			} else if (ins == RESULTS.RESULTS) {
				Object[] values = new Object[((Integer) code[pc++]).intValue()];
				for (int i = values.length - 1; i >= 0; i--)
					values[i] = unwrap(stack.pop());
				push(stack, values);
			} else {
				throw new RulesException(RulesException.EXECUTION, "Unknown instruction " + ins);
			}
		}
		return unwrap(stack.peek());
	}

	private static final Object NULL = new Object();

	private static void push(ArrayDeque<Object> stack, Object value) {
		stack.push(value == null ? NULL : value);
	}

	private static Object unwrap(Object value) {
		return value == NULL ? null : value;
	}

	/**
	 * Carries a RulesException out of JEXL.
	 */
	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Failure(RulesException e) {
			super(e);
		}
	}

	private Object eval(JexlScript script) throws RulesException {
		try {
			Object v = script.execute(context);
			return v instanceof Number && !(v instanceof Double) ? Double.valueOf(((Number) v).doubleValue()) : v;
		} catch (Failure f) {
			throw (RulesException) f.getCause();
		} catch (JexlException e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof Failure) throw (RulesException) t.getCause();
			throw new RulesException(RulesException.EXECUTION, "Expression '" + script.getSourceText() + "' failed: " + e.getMessage(), e);
		} catch (RuleRuntimeException e) {
			throw new RulesException(RulesException.EXECUTION, e.getMessage(), e);
		}
	}

	/**
	 * The names of expressions: items, then rules.
	 */
	private final JexlContext context = new JexlContext() {
		public Object get(String name) {
			try {
				Item it = Repository.findItem(repo, name);
				if (it != null) return item(it);
				Rule rule = Repository.findRule(repo, name);
				if (rule == null) return null;
				List<Object[]> rows = run(rule.getID());
				return rows.isEmpty() ? null : rows.get(0)[0];
			} catch (RulesException e) {
				throw new Failure(e);
			}
		}

		public boolean has(String name) {
			return Repository.findItem(repo, name) != null || Repository.findRule(repo, name) != null;
		}

		public void set(String name, Object value) {
			throw new Failure(new RulesException(RulesException.EXECUTION, "Cannot assign " + name));
		}
	};

	private Item item(String code) throws RulesException {
		Item it = Repository.findItem(repo, code);
		if (it == null) throw new RulesException(RulesException.NOT_FOUND, "Unknown item: " + code);
		return it;
	}

	/**
	 * The input value of the item, asked for by its ID, name or alias as the call's code type says.
	 */
	private Object item(Item it) throws RulesException {
		String code = codetype == RulesInterface.CODETYPE_NAME ? it.getName() : codetype == RulesInterface.CODETYPE_ALIAS ? it.getAlias() : it.getID();
		Object v = inputs == null ? null : inputs.getItem(code);
		if (v == null) throw new RulesException(RulesException.MISSING_INPUT, "Input item " + code + " is not given.");
		return v instanceof Number && !(v instanceof Double) ? Double.valueOf(((Number) v).doubleValue()) : v;
	}

	// values

	private List<Object[]> single(Rule rule, Object value) throws RulesException {
		return rows(rule, Collections.singletonList(value instanceof Object[] ? (Object[]) value : new Object[] { value }));
	}

	/**
	 * The rows with each value cast to the type of its return.
	 */
	private static List<Object[]> rows(Rule rule, List<Object[]> values) throws RulesException {
		List<Object[]> rows = new ArrayList<Object[]>(values.size());
		for (int r = 0; r < values.size(); r++) {
			Object[] row = new Object[rule.getReturnCount()];
			for (int i = 0; i < row.length && i < values.get(r).length; i++)
				row[i] = cast(values.get(r)[i], rule.getReturnType(i));
			rows.add(row);
		}
		return rows;
	}

	private static Object cast(Object v, int type) throws RulesException {
		if (v instanceof Object[]) return v;
		switch (type) {
		case 1:
			return Double.valueOf(number(v));
		case 2:
			return text(v);
		case 3:
			return Boolean.valueOf(bool(v));
		default:
			return v;
		}
	}

	private static double number(Object v) throws RulesException {
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new RulesException(RulesException.EXECUTION, "Not a number: " + v);
		}
	}

	private static String text(Object v) {
		if (v instanceof Double && ((Double) v).doubleValue() == Math.rint(((Double) v).doubleValue()) && !((Double) v).isInfinite())
			return Long.toString(((Double) v).longValue());
		return v == null ? "" : v.toString();
	}

	private static boolean bool(Object v) {
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		if (v instanceof Number) return ((Number) v).doubleValue() != 0;
		return Boolean.parseBoolean(String.valueOf(v).trim());
	}
}
