/*
 * Builds a callback rule in two queries: the first creates it from its service row and fails when
 * there is none, and the second adds its parameters.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.repository.CallbackRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a version of a callback rule: its service, its input parameters and its outputs in order.
 */
public final class LoadCallbackRule {

	private LoadCallbackRule() {
	}

	public static CallbackRule load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		// A one-element array lets the anonymous query classes set and read the rule.
		final CallbackRule[] cbr = new CallbackRule[1];
		new Query("SELECT R31_1 FROM RULES310 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ?") {
			protected void row(ResultSet rs) throws SQLException {
				// If several rows match, the last one read is kept.
				cbr[0] = new CallbackRule(text(rs.getString(1)), (short) 0);
			}
		}.load(conn, ruleID, versionNo);
		if (cbr[0] == null) throw new SystemException("Callback rule not found. Rule ID: " + ruleID + ", version no: " + versionNo);
		// Sorting by the first column and then the second keeps each kind in sequence; rows whose
		// first column is 1 become inputs, and any other value an output, added in that order.
		new Query("SELECT R32_1, R32_3, R32_4 FROM RULES320 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R32_1, R32_2") {
			protected void row(ResultSet rs) throws SQLException {
				if (rs.getInt(1) == 1) cbr[0].addInputParam(rs.getString(2), text(rs.getString(3)));
				else cbr[0].addOutputParam(rs.getString(2));
			}
		}.load(conn, ruleID, versionNo);
		return cbr[0];
	}
}
