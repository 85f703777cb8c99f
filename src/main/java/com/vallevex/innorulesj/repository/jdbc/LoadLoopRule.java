/*
 * Builds a LoopRule in two queries on one connection: the header row from RULES290, then its items
 * from RULES300 in R30_1 order, each appended with a trimmed item ID.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.repository.LoopRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a version of a loop rule: its count, its items in order and its result.
 */
public final class LoadLoopRule {

	private LoadLoopRule() {
	}

	public static LoopRule load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		// Holder the anonymous handlers can assign; the second handler appends items to the rule
		// it holds.
		final LoopRule[] lr = new LoopRule[1];
		new Query("SELECT R29_1, R29_2 FROM RULES290 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ?") {
			protected void row(ResultSet rs) throws SQLException {
				lr[0] = new LoopRule(optional(rs.getString(1)), text(rs.getString(2)));
			}
		}.load(conn, ruleID, versionNo);
		// Checked before the item query runs, so items are never read for a version without a
		// header; a missing header raises SystemException.
		if (lr[0] == null) throw new SystemException("Loop rule not found. Rule ID: " + ruleID + ", version no: " + versionNo);
		new Query("SELECT R30_2, R30_3 FROM RULES300 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R30_1") {
			protected void row(ResultSet rs) throws SQLException {
				lr[0].addItem(rs.getString(1).trim(), text(rs.getString(2)));
			}
		}.load(conn, ruleID, versionNo);
		return lr[0];
	}
}
