/*
 * Loads an XML document into rule tables over JDBC: each property under the root's properties
 * element becomes a RULES010 row, then one RULES250 row is written from the SYSTEM property, one
 * RULES190 row is added, and each dbinfo element becomes a RULES260 row. importXML runs these
 * steps in a fixed order with auto-commit forced on, so every executed batch or update is
 * committed as it runs. The systemName field is set by import010, read by import250 and cleared by
 * reset once the import ends.
 */
package com.vallevex.innorulesj.imp.xml;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

public class XMLImporter {

    /**
     * Value of the property named SYSTEM. It stays null when no such property exists and is
     * cleared after every importXML call.
     */
    private String systemName;

    /**
     * Cache of QName objects by local name, so each element or attribute name is built once per
     * importer instance.
     */
    private HashMap<String, QName> qnames = new HashMap<String, QName>();

    private static final String insert010
        = "INSERT INTO RULES010( R01_1, R01_2 ) VALUES( ?, ? ) ";

    private void reset() {
        systemName = null;
    }

    /**
     * Returns the cached QName for the name, creating and storing it on first use.
     */
    private QName qname(String name) {
        QName qn = qnames.get(name);
        if (qn == null)
            qnames.put(name, qn = new QName(name));
        return qn;
    }

    /**
     * Step order matters: import010 must run before import250, because it captures the SYSTEM
     * property that import250 writes.
     */
    public void importXML(InputStream in, Connection conn) throws Exception {

        // Remember the caller's auto-commit mode so the finally block can restore it.
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(true);

        try {
            // Create XML input; external entities are not resolved.
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                Boolean.FALSE);
            XMLStreamReader parser = factory.createXMLStreamReader(in);
            StAXOMBuilder builder = new StAXOMBuilder(parser);
            OMElement nodeRoot = builder.getDocumentElement();

            // Import properties.
            import010(nodeRoot, conn);

            // 'SYSTEM' system name.
            import250(conn);

            // Current user.
            import190(conn);

            // Database information.
            import260(nodeRoot, conn);

        } finally {
            // Restore errors are swallowed so they cannot hide an exception from the import. reset
            // then clears systemName, so the next import cannot reuse a stale value.
            try { conn.setAutoCommit(autoCommit); } catch (Exception e) {}
            reset();
        }
    }

    private void import010(OMElement nodeRoot, Connection conn)
        throws Exception {

        PreparedStatement stmt
            = conn.prepareStatement(insert010);
        try {
            OMElement nodeProperties =
                nodeRoot.getFirstChildWithName(qname("properties"));
            String name, value;
            int cnt = 0;

            for (Iterator<OMElement> propertyItr
                    = nodeProperties.getChildrenWithName(qname("property"));
                propertyItr.hasNext(); ) {

                OMElement nodeProperty = propertyItr.next();
                name = nodeProperty.getAttributeValue(qname("name"));
                value = nodeProperty.getText();
                // The match is case-sensitive. If several properties are named SYSTEM, the last
                // one wins.
                if (name.equals("SYSTEM"))
                    this.systemName = value;

                stmt.setString(1, name);
                stmt.setString(2, value);
                stmt.addBatch();
                ++cnt;

                // Rows are sent in batches of 100. For example, 250 properties give batches of 100
                // and 100 during the loop, and the remaining 50 are sent after it.
                if (cnt == 100) {
                    cnt = 0;
                    stmt.executeBatch();
                }
            }

            if (cnt > 0)
                stmt.executeBatch();

        } finally {
            try { stmt.close(); } catch (Exception e) {}
        }
    }

    /**
     * Formats year, month, day, hour, minute and second as zero-padded numbers: four digits for
     * the year and two for each other field.
     */
    private static final MessageFormat fmtTime = new MessageFormat(
        "{0,number,0000}-{1,number,00}-{2,number,00} " +
        "{3,number,00}:{4,number,00}:{5,number,00}");

    private static final String insert250
        = "INSERT INTO RULES250( R25_1, R25_2, R25_3 ) VALUES( ?, ?, ? ) ";

    private static final String insert190
        = "INSERT INTO RULES190( R19_1, R19_2, R19_3, R19_4, R19_5 ) " +
          "VALUES( ?, ?, ?, ?, ? ) ";

    private static final String insert260
        = "INSERT INTO RULES260( R19_1, R26_1, R26_2, R26_3, R26_4, R26_5 ) " +
          "VALUES( ?, ?, ?, ?, ?, ? ) ";

    /**
     * Builds a local timestamp string with fmtTime. Calendar months are zero-based, so 1 is added:
     * MONTH 0 becomes 01.
     */
    private String currentTime() {
        Calendar cal = Calendar.getInstance();
        return fmtTime.format(new Object[] { cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND) });
    }

    private void import250(Connection conn) throws Exception {

        PreparedStatement stmt
            = conn.prepareStatement(insert250);
        try {
            // The system name fills both the second and third columns. If no SYSTEM property was
            // read, null is bound here.
            stmt.setString(1, this.systemName);
            stmt.setString(2, this.systemName);
            stmt.setInt(3, 1);
            stmt.executeUpdate();
        } finally {
            try { stmt.close(); } catch (Exception e) {}
        }
    }

    private void import190(Connection conn) throws Exception {

        PreparedStatement stmt
            = conn.prepareStatement(insert190);
        try {
            stmt.setInt(1, 0);
            stmt.setString(2, "N");
            stmt.setString(3, "System");
            stmt.setString(4, currentTime());
            stmt.setString(5, " ");

            stmt.executeUpdate();
        } finally {
            try { stmt.close(); } catch (Exception e) {}
        }
    }

    private void import260(OMElement nodeRoot, Connection conn)
        throws Exception {

        PreparedStatement stmt
            = conn.prepareStatement(insert260);
        try {
            OMElement nodeDBInfos =
                nodeRoot.getFirstChildWithName(qname("dbinfos"));

            int cnt = 0;

            String name, value;
            StringBuilder buff;

            for (Iterator<OMElement>
                    dbInfoItr = nodeDBInfos.getChildrenWithName(qname("dbinfo"));
                dbInfoItr.hasNext(); ) {

                OMElement nodeDBInfo = dbInfoItr.next();

                // A fresh buffer per dbinfo, so each row's connection string holds only that
                // element's own properties.
                buff = new StringBuilder();
                for (Iterator<OMElement> propertyItr
                        = nodeDBInfo.getChildrenWithName(qname("property"));
                    propertyItr.hasNext(); ) {

                    OMElement nodeProperty = propertyItr.next();
                    name = nodeProperty.getAttributeValue(qname("name"));
                    value = nodeProperty.getText();

                    // Each pair is written as name=value and ends with the character of code 1.
                    // For example, properties a=x and b=y give "a=x", code 1, "b=y", code 1.
                    buff.append(name).append('=').append(value).append('\01');
                }

                stmt.setInt(1, 0);
                // The id attribute must parse as a short (-32768 to 32767). Otherwise
                // Short.parseShort throws a NumberFormatException and the import stops.
                stmt.setShort(2, Short.parseShort(
                    nodeDBInfo.getAttributeValue(qname("id"))));  // R26-1 ID
                stmt.setString(3,
                    nodeDBInfo.getAttributeValue(qname("name")));  // R26-2 NAME
                stmt.setString(4, "admin");
                stmt.setString(5, currentTime());
                stmt.setString(6, buff.toString());  // R26-5 CONNECTION STRING

                stmt.addBatch();
                ++cnt;

                // Same batching as import010: a flush every 100 rows, then the remainder after the
                // loop.
                if (cnt == 100) {
                    cnt = 0;
                    stmt.executeBatch();
                }
            }

            if (cnt > 0)
                stmt.executeBatch();

        } finally {
            try { stmt.close(); } catch (Exception e) {}
        }
    }
}
