/*
 * Loads rule headers, return types, versions and version options with four queries that share one
 * filter: all rules, or one rule when an ID is given. Each later pass finds its rule by trimmed ID
 * in a map the first pass fills, so the passes must run in the order shown, and rows whose rule or
 * version was not loaded are skipped. The map keeps the ORDER BY R20_1 order, which is the order
 * of the returned list and of adding to a repository.
 */
package com.vallevex.innorulesj.repository.jdbc.singlecursor;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.repository.jdbc.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the rules of the rule database, each with its return types and its versions with their
 * options, ready when it is added to the repository.
 */
public final class LoadAllRules {

	private static final String RULES = "SELECT R20_1, R20_2, R20_3, R20_4, R20_5, R20_6, R20_7, R20_8 FROM RULES200 WHERE R19_1 = 0";
	private static final String RETURNS = "SELECT R20_1, R23_1, R23_2, R23_3, R23_4 FROM RULES230 WHERE R19_1 = 0";
	private static final String VERSIONS = "SELECT R20_1, R21_1, R21_2, R21_3 FROM RULES210 WHERE R19_1 = 0";
	private static final String OPTIONS = "SELECT R20_1, R21_1, R27_1, R27_2 FROM RULES270 WHERE R19_1 = 0";

	private LoadAllRules() {
	}

	/**
	 * @param withReturnNames
	 *            whether the names and aliases of the returns are loaded too
	 */
	public static void load(IManageableRepository repo, Connection conn, boolean withReturnNames) throws SQLException, RuleRuntimeException {
		// A null ID drops the R20_1 filter, so every rule is loaded.
		List<Rule> rules = load(conn, null, withReturnNames);
		for (int i = 0; i < rules.size(); i++)
			repo.addRule(rules.get(i));
	}

	/**
	 * @return the rules by ID, or the rule of the ID when it is not null
	 */
	public static List<Rule> load(Connection conn, String id, final boolean withReturnNames) throws SQLException {
		final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
		final Map<Rule, String[][]> names = new HashMap<Rule, String[][]>();
		// The ID is bound by Query, which blank-pads it to 10 characters to match the column.
		String filter = id == null ? "" : " AND R20_1 = ?";
		Object[] params = id == null ? new Object[0] : new Object[] { id };

		new Query(RULES + filter + " ORDER BY R20_1") {
			protected void row(ResultSet rs) throws SQLException {
				int returnCount = rs.getInt(8);
				Rule rule = new Rule(rs.getString(1).trim(), rs.getString(2), text(rs.getString(3)).trim(), 0, (byte) rs.getInt(4), "", false,
						flag(rs.getString(5)), flag(rs.getString(6)), flag(rs.getString(7)), returnCount);
				rules.put(rule.getID(), rule);
				if (withReturnNames) {
					// One array for names and one for aliases, sized by the return count of column
					// 8; they are kept in names so the returns pass writes into these same arrays.
					String[][] arrays = new String[][] { new String[returnCount], new String[returnCount] };
					rule.setReturnNames(arrays[0], arrays[1]);
					names.put(rule, arrays);
				}
			}
		}.run(conn, params);

		new Query(RETURNS + filter + " ORDER BY R20_1, R23_1") {
			protected void row(ResultSet rs) throws SQLException {
				Rule rule = rules.get(rs.getString(1).trim());
				// R23_1 counts from 1: with two returns, 1 and 2 give indexes 0 and 1, while 0 or
				// 3 fall outside and the row is skipped.
				int index = rs.getInt(2) - 1;
				if (rule == null || index < 0 || index >= rule.getReturnCount()) return;
				rule.getReturnTypes()[index] = (byte) rs.getInt(5);
				if (withReturnNames) {
					names.get(rule)[0][index] = rs.getString(3);
					names.get(rule)[1][index] = text(rs.getString(4)).trim();
				}
			}
		}.run(conn, params);

		new Query(VERSIONS + filter + " ORDER BY R20_1, R21_1") {
			protected void row(ResultSet rs) throws SQLException {
				Rule rule = rules.get(rs.getString(1).trim());
				if (rule != null) rule.addVersion(new Version(rule, rs.getShort(2), rs.getString(3).trim(), flag(rs.getString(4)), "", ""));
			}
		}.run(conn, params);

		new Query(OPTIONS + filter + " ORDER BY R20_1, R21_1, R27_1") {
			protected void row(ResultSet rs) throws SQLException {
				Rule rule = rules.get(rs.getString(1).trim());
				// Options attach only to a version the versions pass added, so that pass must come
				// first.
				Version ver = rule == null ? null : rule.getVersion(rs.getShort(2));
				if (ver != null) ver.setOption(rs.getString(3), text(rs.getString(4)));
			}
		}.run(conn, params);

		// Empty when no rule matched; a new list, so changes to it leave the map alone.
		return new ArrayList<Rule>(rules.values());
	}
}
