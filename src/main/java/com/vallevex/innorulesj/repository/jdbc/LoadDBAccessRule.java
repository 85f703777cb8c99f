/*
 * Reads the row of a DB-access rule version from RULES280 and builds a DBAccessRule, whose
 * default-expression flag is true only when column 5 holds non-blank text; a version with no row
 * ends in a SystemException, never a null result.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.repository.DBAccessRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a version of a DB-access rule.
 */
public final class LoadDBAccessRule {

	private LoadDBAccessRule() {
	}

	public static DBAccessRule load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		// Holder the anonymous row handler can assign; with several rows the last one wins.
		final DBAccessRule[] dr = new DBAccessRule[1];
		new Query("SELECT R28_1, R28_2, R28_3, R28_4, R28_5 FROM RULES280 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ?") {
			protected void row(ResultSet rs) throws SQLException {
				String defaultExpression = optional(rs.getString(5));
				dr[0] = new DBAccessRule(rs.getShort(1), text(rs.getString(3)), defaultExpression.length() > 0, defaultExpression,
						flag(rs.getString(2)), optional(rs.getString(4)));
			}
		}.load(conn, ruleID, versionNo);
		if (dr[0] == null) throw new SystemException("DB-access rule not found. Rule ID: " + ruleID + ", version no: " + versionNo);
		return dr[0];
	}
}
