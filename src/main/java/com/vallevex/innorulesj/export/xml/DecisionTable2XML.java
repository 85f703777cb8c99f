/*
 * Writes one version of a decision table as a decision-table element by running three queries in
 * turn on the given connection. Column definitions become grouped return-set, condition and
 * return-set-condition entries. Cells are laid out into rows using counts taken from the first
 * row. Default-expression parts are joined into a single element. SQL failures are rethrown as
 * DBException, and every prepared statement is closed in the finally block.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DecisionTable2XML implements Rule2XML {

  /**
   * Column definitions sorted by column type, so each type forms one contiguous run in the order
   * return set, condition, return-set condition. Each query binds the rule ID first and the
   * version number second.
   */
  private static final String sql400 = "SELECT " + "R40_1, R40_2, R40_3, R40_4, R40_6, R40_7, R40_8 "
      + "  FROM RULES400 " + " WHERE R19_1 = 0" + "    AND R20_1 = ?" + "    AND R21_1 = ?"
      + " ORDER BY R40_1 ASC," + "          R40_2 ASC";

  /**
   * Cells sorted first by row number (R41_2), then by column type, column and R41_1, so one row's
   * cells arrive together in the same type order as the column definitions.
   */
  private static final String sql410 = "SELECT " + "R40_1, R41_1, R41_2, R41_3, R41_4 "
      + "  FROM RULES410 " + " WHERE R19_1 = 0" + "    AND R20_1 = ?" + "    AND R21_1 = ?"
      + " ORDER BY R41_2 ASC," + "          R40_1 ASC," + "          R40_2 ASC,"
      + "          R41_1 ASC";

  private static final String sql240 = "SELECT " + "R24_4 " + "  FROM RULES240 "
      + " WHERE R19_1 = 0" + "    AND R20_1 = ?" + "    AND R21_1 = ?"
      + " ORDER BY R24_3 ASC ";

  public DecisionTable2XML() {
  }

  public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo)
      throws RuleRuntimeException {

    // Shorter IDs are padded with spaces to exactly ten characters before binding, so "AB12"
    // becomes "AB12" followed by six spaces. Longer IDs are bound unchanged.
    if (ruleID.length() < 10) {
      ruleID = new StringBuilder(20).append(ruleID).append("          ").substring(0, 10);
    }

    buff.append("<decision-table>\n");

    PreparedStatement stmt400 = null;
    PreparedStatement stmt410 = null;
    PreparedStatement stmt240 = null;
    ResultSet rs = null;
    try {
      stmt400 = conn.prepareStatement(sql400);
      stmt400.setString(1, ruleID);
      stmt400.setShort(2, versionNo);

      rs = stmt400.executeQuery();

      buff.append("<columns>\n");
      // Type of the group element currently open, or 0 for none. A group is opened when the type
      // changes and the previous one is closed, which relies on the query sorting by type.
      int beforeType = 0;
      while (rs.next()) {
        int colType = rs.getInt(1);
        switch (colType) {
        case col_returnset: // return set:
          if (beforeType != col_returnset) {
            buff.append("<return-sets>\n");
            beforeType = col_returnset;
          }

          String ref_conds = rs.getString(6).trim();
          buff.append("<return-set ref-conds=\"").append(XMLExporter.replaceXML(ref_conds))
              .append("\"/>\n");
          break;

        case col_condition: // condition:
          if (beforeType != col_condition) {
            if (beforeType == col_returnset) {
              buff.append("</return-sets>\n");
            }
            buff.append("<conditions>\n");
            beforeType = col_condition;
          }

          short type = rs.getShort(3);

          String expr = rs.getString(4);
          String excExpr = rs.getString(7);

          String r406 = rs.getString(5);
          // Flags come from fixed positions of this string: 'Y' at position 2 means nullable and
          // 'Y' at 4 means range, while '=' at 7 means the minimum is included. In that case the
          // max marker is read at position 10, otherwise at 9.
          boolean isNullable = r406.charAt(2) == 'Y';
          boolean isRange = r406.charAt(4) == 'Y';
          boolean isMinIncluded = r406.charAt(7) == '=';
          boolean isMaxIncluded = isMinIncluded ? r406.charAt(10) == '='
              : r406.charAt(9) == '=';

          if (isRange) {
            buff.append("<condition type=\"").append(type).append("\" is-null=\"")
                .append(isNullable).append("\" is-range=\"").append(isRange)
                .append("\" is-max-included=\"").append(isMaxIncluded)
                .append("\" is-min-included=\"").append(isMinIncluded).append("\">\n");
          } else {
            buff.append("<condition type=\"").append(type).append("\" is-null=\"")
                .append(isNullable).append("\" is-range=\"").append(isRange).append("\">\n");
          }

          buff.append("<text>").append(XMLExporter.replaceXML(expr)).append("</text>\n");

          // A leading space means there is no execution condition, so the execond element is left
          // out.
          if (excExpr.charAt(0) != ' ') {
            buff.append("<execond>").append(XMLExporter.replaceXML(excExpr))
                .append("</execond>\n");
          }

          buff.append("</condition>\n");

          break;
        case col_retcond: // return-set condition:
          if (beforeType != col_retcond) {
            if (beforeType == col_returnset) {
              buff.append("</return-sets>\n");
            } else if (beforeType == col_condition) {
              buff.append("</conditions>\n");
            }
            buff.append("<return-set-conditions>\n");
            beforeType = col_retcond;
          }
          short type4 = rs.getShort(3);
          String expr4 = XMLExporter.replaceXML(rs.getString(4));

          buff.append("<return-set-condition type=\"").append(type4).append("\">").append(expr4)
              .append("</return-set-condition>\n");

          break;
        default:
        }
      }

      // Close the last open column group
      switch (beforeType) {
      case col_returnset:
        buff.append("</return-sets>\n");
        break;
      case col_condition:
        buff.append("</conditions>\n");
        break;
      case col_retcond:
        buff.append("</return-set-conditions>\n");
        break;
      default:
        break;
      }
      rs.close();
      stmt400.close();

      buff.append("</columns>\n");

      // The result set is scrollable so the cursor can jump to the last record for the row count
      // and then return to the first.
      stmt410 = conn.prepareStatement(sql410, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_UPDATABLE);
      stmt410.setString(1, ruleID);
      stmt410.setShort(2, versionNo);

      rs = stmt410.executeQuery();

      int noRet = 0;
      int noRetCol = 0;
      int noCond = 0;
      int noRetCond = 0;
      int rowCount = 0;
      int curRow = 0;

      // Scans only the first row to learn the layout every row is assumed to share: its count of
      // cells of each type and the highest return-set column. The loop stops at the first cell of
      // the next row or at the end.
      boolean more = rs.next();
      if (more) {
        curRow = rs.getInt(3);
      }
      int maxRetCol = 0;
      while (more && curRow == rs.getInt(3)) {

        int colType = rs.getInt(1);

        switch (colType) {
        case col_returnset: // return set:
          noRet++;
          int retCol = rs.getInt(2);
          if (maxRetCol < retCol) {
            maxRetCol = retCol;
          }
          break;
        case col_condition: // condition:
          noCond++;
          break;
        case col_retcond: // return-set conditions:
          noRetCond++;
          break;
        default:
          break;
        }

        more = rs.next();
      }
      // Return-set cells are spread over maxRetCol columns each. For example, 6 cells with a
      // highest column of 3 give 2 return sets of 3 columns. A table without return-set cells
      // has none.
      noRet = maxRetCol == 0 ? 0 : noRet / maxRetCol;
      noRetCol = maxRetCol;

      // Scroll to last row to get the row count
      // The row number of the last record is taken as the row count, so row numbers must run
      // without gaps. A table without records has no rows.
      rowCount = rs.last() ? rs.getInt(3) : 0;

      // Move back to the first row
      rs.first();

      buff.append("<rows>\n");
      // Reads values strictly in sort order, with one rs.next() per value. For example, 2 return
      // sets of 3 columns, 4 conditions and 1 return-set condition consume 11 records per row.
      for (int row = 0; row < rowCount; row++) {
        buff.append("<row>\n");

        // Return sets
        for (int i = 0; i < noRet; i++) {
          buff.append("<return-set>");
          // Column values are wrapped in parentheses and joined by " | ", so a, b, c give "(a) |
          // (b) | (c)".
          for (int j = 0; j < noRetCol; j++) {

            String value = XMLExporter.replaceXML(rs.getString(4));
            if (j != 0) {
              buff.append(" | (").append(value).append(")");
            } else {
              buff.append("(").append(value).append(")");
            }

            rs.next();
          }
          buff.append("</return-set>\n");
        }

        // Condition keys
        buff.append("<keys>\n");
        for (int i = 0; i < noCond; i++) {

          String value1 = XMLExporter.replaceXML(rs.getString(4));
          String value2 = XMLExporter.replaceXML(rs.getString(5));

          // A second value starting with 'N' marks a single key; any other value writes a min and
          // max pair.
          if (value2.charAt(0) == 'N') {
            buff.append("<key>").append(value1).append("</key>\n");

          } else {
            buff.append("<key>\n").append("<min>").append(value1).append("</min>\n")
                .append("<max>").append(value2).append("</max>\n").append("</key>\n");

          }

          rs.next();
        }
        buff.append("</keys>\n");

        // Return set conditions
        buff.append("<return-set-keys>\n");
        for (int i = 0; i < noRetCond; i++) {
          String value = XMLExporter.replaceXML(rs.getString(4));

          buff.append("<key>").append(value).append("</key>\n");

          rs.next();
        }
        buff.append("</return-set-keys>\n");

        buff.append("</row>\n");
      }

      rs.close();

      stmt410.close();

      buff.append("</rows>\n");

      stmt240 = conn.prepareStatement(sql240);
      stmt240.setString(1, ruleID);
      stmt240.setShort(2, versionNo);

      rs = stmt240.executeQuery();

      // Parts are joined with "|" in R24_3 order, so "x" and "y" give "x|y". With no records the
      // element is omitted.
      if (rs.next()) {
        buff.append("<default-expression>");
        int i = 0;
        do {

          String expr = XMLExporter.replaceXML(rs.getString(1));
          if (i != 0) {
            buff.append("|").append(expr);
          } else {
            buff.append(expr);
          }
          i++;
        } while (rs.next());
        buff.append("</default-expression>\n");
      }
      rs.close();
      stmt240.close();

    } catch (SQLException sqle) {
      // Because the exception propagates, the closing decision-table tag is not appended.
      throw new DBException(sqle.getMessage(), sqle);
    } finally {
      // Closing again here releases the statements on failure too; closing an already closed JDBC
      // statement has no effect, and close errors are ignored.
      if (stmt400 != null)
        try {
          stmt400.close();
        } catch (SQLException sqle) {
        }

      if (stmt410 != null)
        try {
          stmt410.close();
        } catch (SQLException sqle) {
        }

      if (stmt240 != null)
        try {
          stmt240.close();
        } catch (SQLException sqle) {
        }
    }

    buff.append("</decision-table>\n");
  }

  /**
   * Column type codes read from the first column of both queries; code 1 matches no case in the
   * switches above.
   */
  private static final int col_desc = 1;
  private static final int col_returnset = 2;
  private static final int col_condition = 3;
  private static final int col_retcond = 4;
}
