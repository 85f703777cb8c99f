package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query of the rule database, whose rows are handed to row(). The loaders of this package share
 * it.
 */
public abstract class Query {

	private final String sql;

	public Query(String sql) {
		this.sql = sql;
	}

	protected abstract void row(ResultSet rs) throws SQLException;

	/**
	 * Runs the query. A String parameter is a rule or item ID, bound blank-padded to the 10
	 * characters of the ID columns; a Short is a version number.
	 */
	public void run(Connection conn, Object... params) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Short) stmt.setShort(i + 1, ((Short) params[i]).shortValue());
				else stmt.setString(i + 1, pad((String) params[i]));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				row(rs);
			rs.close();
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Runs the query of a rule version.
	 */
	public void load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		try {
			run(conn, ruleID, Short.valueOf(versionNo));
		} catch (SQLException e) {
			throw new DBException("Error while loading the rule " + ruleID + " version " + versionNo + ": " + e.getMessage(), e);
		}
	}

	private static String pad(String id) {
		return id.length() < 10 ? (id + "          ").substring(0, 10) : id;
	}

	/**
	 * @return the text, or "" for NULL
	 */
	public static String text(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return the text, or "" for NULL or blanks (none)
	 */
	public static String optional(String s) {
		return s == null || s.trim().length() == 0 ? "" : s;
	}

	/**
	 * @return whether the flag is 'Y'
	 */
	public static boolean flag(String s) {
		return s != null && s.trim().equals("Y");
	}
}
