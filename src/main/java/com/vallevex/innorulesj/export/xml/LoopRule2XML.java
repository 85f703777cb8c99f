/*
 * Loads a loop rule with LoadLoopRule and writes it as a <loop-rule> element: an optional count,
 * the items in list order with their ids, then the result expression, each text passed through
 * replaceXML.
 */
package com.vallevex.innorulesj.export.xml;

import static com.vallevex.innorulesj.export.xml.XMLExporter.replaceXML;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.LoopRule;
import com.vallevex.innorulesj.repository.jdbc.LoadLoopRule;

import java.sql.Connection;
import java.util.ArrayList;

class LoopRule2XML implements Rule2XML {

 public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
  LoopRule rule = LoadLoopRule.load(conn,ruleID,versionNo);
  buff.append("<loop-rule>\n");
  // The count is left out when it is absent or when its text is empty.
  if (rule.count != null && rule.count.expr.text.length() > 0) {
   buff.append("<count>").append(replaceXML(rule.count.expr.text)).append("</count>\n");
  }
  buff.append("<items>\n");
  final ArrayList items = rule.items;
  final int noitem = items.size();
  for (int i = 0; i < noitem; i++) {
   final LoopRule.Item item = (LoopRule.Item) items.get(i);
   buff.append("<item id=\"").append(item.id).append("\">").append(replaceXML(item.expr.text)).append("</item>\n");
  }
  buff.append("</items>\n");
  buff.append("<result>").append(replaceXML(rule.result.expr.text)).append("</result>\n");
  buff.append("</loop-rule>\n");
 }

}
