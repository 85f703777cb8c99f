/*
 * Writes a variable rule into the buffer as a variable-rule element, built from two queries run
 * one after the other on the same connection. The RULES240 query, ordered by its first three
 * columns, supplies the text element and the default expression. The RULES220 query supplies the
 * branch list. Each statement is closed in its own finally block, with close errors ignored. Any
 * SQLException is rethrown as DBException, leaving the buffer partly written.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class VariableRule2XML implements Rule2XML {
    public static byte ruleType = 3;
    private static final String sql240 = "SELECT R24_1, R24_2, R24_3, R24_4 FROM RULES240 WHERE R19_1 = 0 AND       R20_1 = ? AND       R21_1 = ? ORDER BY R24_1 ASC,          R24_2 ASC,          R24_3 ASC ";
    private static final String sql220 = "SELECT R22_2 FROM\tRULES220 WHERE\tR19_1 = 0 AND \t\tR20_1 = ? AND \t\tR21_1 = ?";

    public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
        PreparedStatement stmt;
        ResultSet rs;
        int r24_1;
        int r24_2;
        int r24_3;

        // Rule IDs are compared as 10-character, blank-padded values
        if (ruleID.length() != 10) {
            // Shorter IDs are padded with blanks and longer ones are cut: "AB" becomes "AB"
            // followed by eight blanks, and a 12-character ID keeps its first 10.
            ruleID = new StringBuffer(20).append(ruleID).append("          ").substring(0, 10);
        }
        buff.append("<variable-rule>\n");
        stmt = null;
        boolean isDefault = false;
        try {
            stmt = conn.prepareStatement(sql240);
            stmt.setString(1, ruleID);
            stmt.setShort(2, versionNo);
            rs = stmt.executeQuery();
            while (rs.next()) {
                r24_1 = rs.getInt(1);
                r24_2 = rs.getInt(2);
                r24_3 = rs.getInt(3);
                // Only rows whose first three columns are 1, 2, 1 give text, and each such row
                // appends its own text element.
                if (r24_1 == 1 && r24_2 == 2 && r24_3 == 1) // then
                {
                    String text = rs.getString(4);
                    buff.append("<text>").append(XMLExporter.replaceXML(text)).append("</text>\n");
                } else if (r24_1 == 2 && r24_2 == 2) // else
                {
                    String text = rs.getString(4);
                    // Every row whose first two columns are 2, 2 joins one shared
                    // default-expression element: two rows with texts a and b give (a) | (b).
                    if (!isDefault) {
                        buff.append("<default-expression>(").append(XMLExporter.replaceXML(text)).append(')');
                        isDefault = true;
                    } else {
                        buff.append(" | (").append(XMLExporter.replaceXML(text)).append(')');
                    }
                }
            }
            // The closing tag is written only when an opening one was, so a rule with no such rows
            // gets no default-expression element.
            if (isDefault) {
                buff.append("</default-expression>\n");
            }
            rs.close();
        } catch (SQLException ex) {
            throw new DBException(ex.getMessage(), ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex1) {
                }
                stmt = null;
            }
        }
        try {
            stmt = conn.prepareStatement(sql220);
            stmt.setString(1, ruleID);
            stmt.setShort(2, versionNo);
            rs = stmt.executeQuery();
            // The branches wrapper is written only if the query returns at least one row, and each
            // branch value is trimmed of padding.
            if (rs.next()) {
                buff.append("<branches>\n");
                do {
                    String branch = rs.getString(1);
                    buff.append("<branch>").append(branch.trim()).append("</branch>\n");
                } while (rs.next());
                buff.append("</branches>\n");
            }
            rs.close();
        } catch (SQLException ex) {
            throw new DBException(ex.getMessage(), ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex1) {
                }
                stmt = null;
            }
        }
        buff.append("</variable-rule>\n");
    }
}
