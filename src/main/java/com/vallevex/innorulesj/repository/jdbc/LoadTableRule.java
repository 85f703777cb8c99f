/*
 * Builds a TableRule from the RULES240 rows of one version in a single ordered pass, then packs
 * it.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.TableRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a version of a table rule: its cases in order, each with its result and its conditions.
 */
public final class LoadTableRule {

	private LoadTableRule() {
	}

	public static TableRule load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		final TableRule tr = new TableRule();
		// Within one case number, descending R24_2 puts the row with 2 ahead of rows with lower
		// values, so the case exists before its conditions arrive.
		new Query("SELECT R24_1, R24_2, R24_3, R24_4 FROM RULES240 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R24_1, R24_2 DESC, R24_3") {
			private TableRule.Case aCase;

			protected void row(ResultSet rs) throws SQLException {
				short caseNo = rs.getShort(1);
				// A row with 2 opens a case; other rows become its conditions only when their case
				// number matches the open case, so the rows of a case number with no 2-row are
				// dropped.
				if (rs.getInt(2) == 2) aCase = tr.addCase(caseNo, text(rs.getString(4)));
				else if (aCase != null && aCase.seq == caseNo) aCase.addCondition(rs.getShort(3), text(rs.getString(4)));
			}
		}.load(conn, ruleID, versionNo);
		tr.pack();
		return tr;
	}
}
