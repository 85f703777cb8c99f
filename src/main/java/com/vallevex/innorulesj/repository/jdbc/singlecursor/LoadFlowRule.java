/*
 * Builds a FlowRule from three ordered queries of one version: the nodes from RULES330, then the
 * next nodes of condition nodes, then the results of return nodes. The second and third passes
 * look nodes up by ID, so they rely on the first, and constructNodeRelation runs only once every
 * node and link is in place.
 */
package com.vallevex.innorulesj.repository.jdbc.singlecursor;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.jdbc.Query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a version of a flow rule: its nodes by ID, the next nodes of its conditions and the
 * results of its return nodes.
 */
public final class LoadFlowRule {

	private LoadFlowRule() {
	}

	public static FlowRule load(Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
		final FlowRule fr = new FlowRule();
		new Query("SELECT R33_1, R33_2, R33_3, R33_4, R33_5 FROM RULES330 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R33_1") {
			protected void row(ResultSet rs) throws SQLException {
				int id = rs.getInt(1), next = rs.getInt(3);
				byte arrowType = rs.getByte(4);
				// Node types other than the five cases are skipped silently.
				switch (rs.getInt(2)) {
				case FlowRule.START:
					fr.addStartNode(id, next);
					break;
				case FlowRule.ARROW:
					// Text is read only for a nonzero arrow type; type 0 gets an empty string.
					fr.addArrowNode(id, next, arrowType, arrowType == 0 ? "" : text(rs.getString(5)));
					break;
				case FlowRule.CONDITION:
					fr.addConditionNode(id, text(rs.getString(5)));
					break;
				case FlowRule.RETURN:
					fr.addReturnNode(id, next);
					break;
				case FlowRule.JOINT:
					fr.addJointNode(id, next);
					break;
				}
			}
		}.load(conn, ruleID, versionNo);
		// Each row's node must have been added as a condition node in the first pass; R34_1 keeps
		// its next nodes in order.
		new Query("SELECT R33_1, R34_2 FROM RULES340 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R33_1, R34_1") {
			protected void row(ResultSet rs) throws SQLException {
				((FlowRule.ConditionNode) fr.getNode(rs.getInt(1))).addNextNode(rs.getInt(2));
			}
		}.load(conn, ruleID, versionNo);
		new Query("SELECT R33_1, R35_2 FROM RULES350 WHERE R19_1 = 0 AND R20_1 = ? AND R21_1 = ? ORDER BY R33_1, R35_1") {
			protected void row(ResultSet rs) throws SQLException {
				((FlowRule.ReturnNode) fr.getNode(rs.getInt(1))).addResult(text(rs.getString(2)));
			}
		}.load(conn, ruleID, versionNo);
		fr.constructNodeRelation();
		return fr;
	}
}
