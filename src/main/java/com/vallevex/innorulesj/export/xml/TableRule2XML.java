/*
 * Writes one table rule, loaded through LoadTableRule for the given ID and version, into the
 * buffer as a table-rule element. Each case becomes a case element. It holds the case's expression
 * text, then one condition element per condition in list order. Every text passes through
 * XMLExporter.replaceXML.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.jdbc.LoadTableRule;

import java.sql.Connection;
import java.util.ArrayList;

class TableRule2XML implements Rule2XML {

	public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException{
		TableRule rule = LoadTableRule.load(conn, ruleID, versionNo);

		buff.append("<table-rule>\n");
			// Raw list, so each element is cast to TableRule.Case before use.
			ArrayList rows = rule.cases;
			int norows = rows.size();
			for (int i = 0; i < norows; ++ i) {
				TableRule.Case row = (TableRule.Case) rows.get(i);
				buff.append("<case>\n");
				buff.append("<text>").append(XMLExporter.replaceXML(row.expr.text)).append("</text>\n");
				ArrayList conds = row.conditions;
				int noconds = conds.size();
				for(int j=0;j < noconds;++ j){
					TableRule.Condition cond =(TableRule.Condition) conds.get(j);
					buff.append("<condition>").append(XMLExporter.replaceXML(cond.expr.text)).append("</condition>\n");
				}
				buff.append("</case>\n");
			}
		buff.append("</table-rule>\n");
	}

}
