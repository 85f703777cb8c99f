/*
 * Loads one version of a database-access rule and appends it as a dbaccess-rule element whose
 * attributes are the database-info id and the sql-only flag. Children follow in a fixed order:
 * fetchrow-max only when its expression text is non-empty, the SQL text always, and
 * default-expression only when useDefault is set. Text values pass through XMLExporter.replaceXML,
 * but the dbinfo id is written as is.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.jdbc.LoadDBAccessRule;

import java.sql.Connection;

class DBAccessRule2XML implements Rule2XML {

  DBAccessRule2XML() {
  }

  public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo)
      throws RuleRuntimeException {

    DBAccessRule rule = LoadDBAccessRule.load(conn, ruleID, versionNo);

    buff.append("<dbaccess-rule dbinfo-id=\"").append(rule.dbinfoID).append("\" sql-only=\"")
        .append(Boolean.toString(rule.sqlOnly)).append("\">\n");

    // Fetch row max
    if (rule.fetchRowMax.expr.text.length() > 0) {
      buff.append("<fetchrow-max>").append(XMLExporter.replaceXML(rule.fetchRowMax.expr.text))
          .append("</fetchrow-max>\n");
    }

    // SQL Query
    buff.append("<sql>").append(XMLExporter.replaceXML(rule.sql.sql)).append("</sql>\n");

    // Default Expression
    if (rule.useDefault) {
      buff.append("<default-expression>")
          .append(XMLExporter.replaceXML(rule.defaultExpression.expr.text))
          .append("</default-expression>");
    }

    buff.append("</dbaccess-rule>\n");
  }
}
