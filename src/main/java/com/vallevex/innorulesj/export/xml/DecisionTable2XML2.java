/*
 * Builds the XML for one version of a decision table by running three queries in a fixed order on
 * the given connection and appending to the caller's buffer. The first query gives the return-set,
 * condition and return-set-condition definitions and records, per condition column, whether that
 * column is a range. The second gives the cell values row by row and depends on those range flags,
 * both to fetch a second value and to write min/max keys. The third gives the default expressions.
 * The fetcher behind the second query exposes the following row, so the writer can tell where a
 * row or a grouped return set ends.
 */
package com.vallevex.innorulesj.export.xml;

import static com.vallevex.innorulesj.export.xml.XMLExporter.replaceXML;

import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.utility.Prefetcher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DecisionTable2XML2 implements Rule2XML {

 /**
  * Output is only appended, so the caller owns the buffer and any enclosing markup. A SQLException
  * from any of the three queries becomes a DBException; each statement is closed in its finally
  * block, and errors on close are ignored.
  */
 public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
  // The key is padded on the right with spaces to ten characters, e.g. "AB" becomes "AB" plus
  // eight spaces; keys of ten or more characters pass unchanged.
  if (ruleID.length() < 10) {
   ruleID = new StringBuilder(20).append(ruleID).append("          ").substring(0,10);
  }
  PreparedStatement stmt = null;
  buff.append("<decision-table>\n");
  // Range flag per condition column, indexed by R40_2. It is filled while conditions are written
  // and read in the row phase, so the conditions step must come before the rows step.
  boolean[] isRanges = new boolean[64];
  try {
   stmt = conn.prepareStatement(sql400);
   stmt.setString(1,ruleID);
   stmt.setShort(2,versionNo);
   ResultSet rs = stmt.executeQuery();
   final Fetcher400 f400 = new Fetcher400(rs);
   Row400 row = f400.next();
   // Rows arrive ordered by type and then column, so each section is one contiguous run. A section
   // is written only when its run is reached, and each loop leaves row on the first row of the
   // next type.
   if (row != null && row.r40_1 == 2) {
    buff.append("<return-sets>\n");
    for ( ; row != null && row.r40_1 == 2; row = f400.next()) {
     // A single blank stands for an empty value and gives ref-conds="".
     if (row.r40_7.length() == 1 && row.r40_7.charAt(0) == ' ') {
      buff.append("<return-set ref-conds=\"\"/>\n");
     } else {
      buff.append("<return-set ref-conds=\"").append(replaceXML(row.r40_7)).append("\"/>\n");
     }
    }
    buff.append("</return-sets>\n");
   }
   if (row != null && row.r40_1 == 3) {
    buff.append("<conditions>\n");
    for ( ; row != null && row.r40_1 == 3; row = f400.next()) {
     final String r40_6 = row.r40_6;
     // Flags are read from fixed positions of R40_6: 'Y' at index 2 and 4, '=' at index 7. The
     // position of the max flag depends on the min flag: with '=' at index 7 it is read at index
     // 10, otherwise at index 9.
     final boolean isNullable = r40_6.charAt(2) == 'Y';
     final boolean isRange = r40_6.charAt(4) == 'Y';
     final boolean isMinIncluded = r40_6.charAt(7) == '=';
     final boolean isMaxIncluded = r40_6.charAt(isMinIncluded ? 10 : 9) == '=';
     // Grows the flag array by doubling until the column fits, e.g. column 130 with length 64
     // gives 128, then 256; the old flags are copied over.
     if (row.r40_2 >= isRanges.length) {
      int newlen = isRanges.length * 2;
      while (row.r40_2 >= newlen) newlen *= 2;
      final boolean[] arr = new boolean[newlen];
      System.arraycopy(isRanges,0,arr,0,isRanges.length);
      isRanges = arr;
     }
     isRanges[row.r40_2] = isRange;
     buff.append("<condition type=\"").append(row.r40_3).
      append("\" column=\"").append(row.r40_2).
      append("\" is-nullable=\"").append(isNullable).append("\" is-range=\"").append(isRange).append('\"');
     // Inclusion flags are computed for every condition but written only for range conditions.
     if (isRange) {
      buff.append(" is-max-included=\"").append(isMaxIncluded).append("\" is-min-included=\"").append(isMinIncluded).append('\"');
     }
     buff.append(">\n");
     buff.append("<text>").append(replaceXML(row.r40_4)).append("</text>\n");
     final String execcond = row.r40_8;
     // An execcond of one blank is left out.
     if (execcond.length() != 1 || execcond.charAt(0) != ' ') {
      buff.append("<execcond>").append(replaceXML(execcond)).append("</execcond>\n");
     }
     buff.append("</condition>\n");
    }
    buff.append("</conditions>\n");
   }
   if (row != null && row.r40_1 == 4) {
    buff.append("<return-set-conditions>\n");
    for ( ; row != null && row.r40_1 == 4; row = f400.next()) {
     buff.append("<return-set-condition type=\"").append(row.r40_3).append("\" column=\"").append(row.r40_2).
      append("\">").append(replaceXML(row.r40_4)).append("</return-set-condition>\n");
    }
    buff.append("</return-set-conditions>\n");
   }
   rs.close();
   
  } catch (SQLException e) {
   throw new DBException(e.getMessage(), e);
  } finally {
   if (stmt != null) {
    try {stmt.close();} catch (SQLException e) {}
    stmt = null;
   }
  }
  buff.append("<rows>\n");
  try {
   stmt = conn.prepareStatement(sql410);
   stmt.setString(1,ruleID);
   stmt.setShort(2,versionNo);
   ResultSet rs = stmt.executeQuery();
   // Receives the final flag array, after any growth above; the fetcher uses it to decide whether
   // to read R41_4.
   final Fetcher410 f410 = new Fetcher410(rs,isRanges);
   // inarow and inatag track whether a <row> or a <return-set> element is open; the lookahead row
   // decides when each one closes.
   boolean inarow = false;
   boolean inatag = false;
   for (Row410 current = f410.next(); current != null; current = f410.next()) {
    // next is the row after current, or null at the end.
    final Row410 next = f410.nextRow();
    if (!inarow) {
     buff.append("<row rownum=\"").append(current.r41_2).append("\">\n");
     inarow = true;
    }
    switch (current.r40_1) {
     case 2: {
      // Consecutive values with the same row, type 2 and the same column are joined into one
      // element, e.g. values a then b give <return-set>(a) | (b)</return-set>.
      if (!inatag) {
       buff.append("<return-set>(");
       inatag = true;
      } else {
       buff.append(") | (");
      }
      buff.append(replaceXML(current.r41_3));
      if (next == null || current.r41_2 != next.r41_2 || next.r40_1 != 2 || current.r40_2 != next.r40_2) {
       buff.append(")</return-set>\n");
       inatag = false;
      }
      break;
     }
     case 3: {
      // Range columns carry a min value and a max value; the other columns carry one value.
      if (isRanges[current.r40_2]) {
       final String minValue = current.r41_3;
       // A value that is exactly "N" means null; otherwise its first character is dropped, so "N"
       // is null but "N7" yields 7.
       final boolean isMinNull = minValue.length() == 1 && minValue.charAt(0) == 'N';
       final String maxValue = current.r41_4;
       final boolean isMaxNull = maxValue.length() == 1 && maxValue.charAt(0) == 'N';
       // This break leaves only the switch, so the row-closing check below still runs.
       if (isMinNull && isMaxNull) {
        buff.append("<key is-null=\"true\"/>\n");
        break;
       }
       buff.append("<key>\n");
       if (!isMinNull) buff.append("<min>").append(replaceXML(minValue.substring(1))).append("</min>\n");
       if (!isMaxNull) buff.append("<max>").append(replaceXML(maxValue.substring(1))).append("</max>\n");
       buff.append("</key>\n");
      } else {
       final String value = current.r41_3;
       final boolean isNull = value.length() == 1 && value.charAt(0) == 'N';
       if (isNull) {
        buff.append("<key is-null=\"true\"/>\n");
        break;
       }
       buff.append("<key>").append(replaceXML(value.substring(1))).append("</key>\n");
      }
      break;
     }
     case 4: {
      final String value = current.r41_3;
      final boolean isNull = value.length() == 1 && value.charAt(0) == 'N';
      // Return-set condition cells may not be null, and one null aborts the whole export.
      if (isNull) throw new SystemException("Return set condition is null!!");
      buff.append("<rset-key>").append(replaceXML(value.substring(1))).append("</rset-key>\n");
      break;
     }
    }
    // The row ends when the lookahead row has a different row number or there is no lookahead row.
    if (next == null || current.r41_2 != next.r41_2) {
     buff.append("</row>\n");
     inarow = false;
    }
   }
   rs.close();
   
  } catch (SQLException e) {
   throw new DBException(e.getMessage(), e);
  } finally {
   if (stmt != null) {
    try {stmt.close();} catch (SQLException e) {}
    stmt = null;
   }
  }
  buff.append("</rows>\n");
  try {
   stmt = conn.prepareStatement(sql240);
   stmt.setString(1,ruleID);
   stmt.setShort(2,versionNo);
   ResultSet rs = stmt.executeQuery();
   // Default expressions, taken from the second column, are joined as (a)|(b); nothing is written
   // when there are none.
   if (rs.next()) {
    buff.append("<default-expression>(").append(replaceXML(rs.getString(2))).append(')');
    while (rs.next()) {
     buff.append("|(").append(replaceXML(rs.getString(2))).append(')');
    }
    buff.append("</default-expression>\n");
   }
   rs.close();
   
  } catch (SQLException e) {
   throw new DBException(e.getMessage(), e);
  } finally {
   if (stmt != null) {
    try {stmt.close();} catch (SQLException e) {}
    stmt = null;
   }
  }
  buff.append("</decision-table>\n");
 }
 
 /**
  * The ORDER BY on R40_1 then R40_2 is what the section loops in export rely on. R19_1 is fixed at
  * 0, and the two parameters are the padded key and the version.
  */
 private static final String sql400 = "SELECT R40_1, R40_2, R40_3, R40_4, R40_6, R40_7, R40_8   FROM RULES400  WHERE R19_1 = 0    AND R20_1 = ?    AND R21_1 = ? ORDER BY R40_1 ASC,          R40_2 ASC";
 private static class Fetcher400 extends Prefetcher<Row400> {
  public Fetcher400(ResultSet rs) throws SQLException {
   super(rs,Row400.class);
  }
  
  /**
   * Completes current from the row the cursor still points at, reading only the columns its type
   * uses. It then moves past rows whose R40_1 is 1, puts only the type and column of the next row
   * into next, and returns false when no such row remains.
   */
  protected boolean fetch(ResultSet rs, Row400 current, Row400 next) throws SQLException {
   if (current != null) {
    switch(current.r40_1) {
     case 4: {
      current.r40_3 = rs.getInt(3);
      current.r40_4 = rs.getString(4);
      break;
     }
     case 3: {
      current.r40_3 = rs.getInt(3);
      current.r40_4 = rs.getString(4);
      current.r40_6 = rs.getString(5);
      current.r40_8 = rs.getString(7);
      break;
     }
     case 2: current.r40_7 = rs.getString(6); break;
    }
   }
   for (; rs.next();) {
    final int r40_1 = rs.getInt(1);
    if (r40_1 != 1) {
     next.r40_1 = r40_1;
     next.r40_2 = rs.getInt(2);
     return true;
    }
   }
   return false;
  }
 }
 /**
  * One definition row; Fetcher400 sets only the fields that its type needs.
  */
 public static class Row400 {
  private int r40_1, r40_2, r40_3;
  private String r40_4, r40_6, r40_7, r40_8;
 }
 
 /**
  * Ordered by row number, then type, column and R41_1, so each row's cells come together, with
  * return sets first, then conditions, then return-set conditions.
  */
 private static final String sql410 = "SELECT R41_2, R40_1, R40_2, R41_1, R41_3, R41_4   FROM RULES410  WHERE R19_1 = 0    AND R20_1 = ?    AND R21_1 = ? ORDER BY R41_2 ASC,          R40_1 ASC,          R40_2 ASC,          R41_1 ASC";
 private static class Fetcher410 extends Prefetcher<Row410> {
  private final boolean[] isRanges;
  public Fetcher410(ResultSet rs, boolean[] isRanges) throws SQLException {
   super(rs,Row410.class);
   this.isRanges = isRanges;
  }
  /**
   * Follows the same pattern as Fetcher400.fetch. R41_3 is always read for current, but R41_4 only
   * for range condition columns, so r41_4 stays unset otherwise; rows whose R40_1 is 1 are
   * skipped.
   */
  protected boolean fetch(ResultSet rs, Row410 current, Row410 next) throws SQLException {
   if (current != null) {
    current.r41_3 = rs.getString(5);
    if (current.r40_1 == 3) {
     if (isRanges[current.r40_2]) current.r41_4 = rs.getString(6);
    }
   }
   for (; rs.next(); ) {
    final int r41_2 = rs.getInt(1);
    final int r40_1 = rs.getInt(2);
    final int r40_2 = rs.getInt(3);
    if (r40_1 != 1) {
     next.r41_2 = r41_2;
     next.r40_1 = r40_1;
     next.r40_2 = r40_2;
     return true;
    }
   }
   return false;
  }
 }
 /**
  * One cell row; r41_4 is set only for range condition columns.
  */
 public static class Row410 {
  private int r41_2, r40_1, r40_2;
  private String r41_3, r41_4;
 }
 
 /**
  * Only rows with R24_1 = 1 and R24_2 = 2 are read, in R24_3 order.
  */
 private static final String sql240 = "SELECT R24_3, R24_4   FROM RULES240  WHERE R19_1 = 0    AND R20_1 = ?    AND R21_1 = ?    AND R24_1 = 1    AND R24_2 = 2 ORDER BY R24_3 ASC";
}
