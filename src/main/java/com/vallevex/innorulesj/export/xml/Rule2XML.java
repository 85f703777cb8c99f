/*
 * Common contract of the rule exporters: each appends one rule version's XML to buff.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.sql.Connection;

interface Rule2XML {
 void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException;
}
