/*
 * Tests MBeanServerInitializer with an H2 management database and a local RMI registry.
 * Configuring it records the running instance, warns about a stale record of the same name and
 * starts a JMX RMI connector behind a created registry. Destroy marks the record stopped and
 * unexports the registry. A second test shows configure refuses a connector without the password
 * and access file properties, and the started connector accepts only connections with credentials.
 */
package com.vallevex.utility.initializer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.stream.XMLInputFactory;

import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class MBeanServerInitializerTest {

    // the shipped accounts of the connectors
    private static final String ACCOUNTS = "<property name='jmx.remote.x.password.file' value='conf/jmxremote.password'/>"
            + "<property name='jmx.remote.x.access.file' value='conf/jmxremote.access'/>";

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database after its last connection closes, so
     * the test and the initializer see one database; INIT runs the schema script whenever a
     * connection opens.
     */
    private static final String DB = "jdbc:h2:mem:rulesm10;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/management.sql'";

    /**
     * Returns columns 2 to 5 of the 'rt' row and fails when no such row exists.
     */
    private static String[] record(Connection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT RM10_2, RM10_3, RM10_4, RM10_5 FROM RULESM10 WHERE RM10_1 = 'rt'");
        assertTrue(rs.next());
        return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
    }

    @Test(timeout = 30000)
    public void recordsTheInstanceFromStartToStopAndReleasesItsRegistry() throws Exception {
        Connection conn = DriverManager.getConnection(DB, "sa", "");
        // a record that an earlier start left running
        conn.createStatement().execute("INSERT INTO RULESM10 VALUES ('rt', 'G', 'service:jmx:old', '2000-01-01 00:00:00', ' ')");
        // A free loopback port released at once for the registry; it reaches the tag through
        // ${port}, resolved from env.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        Properties env = new Properties();
        env.setProperty("port", Integer.toString(port));
        StringWriter log = new StringWriter();
        // Captures this class's log output so the warning about the stale record can be checked.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(MBeanServerInitializer.class).addAppender(appender);
        MBeanServerInitializer initializer = new MBeanServerInitializer();
        // The connector URL the record must carry: the registry at this port, bound under the
        // management name.
        String url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/rt";
        try {
            initializer.configure(new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
                    "<mbean-server><property name='management-name' value='rt'/><property name='management-group' value='G'/>"
                            + "<property name='create-mbean-server' value='false'/><property name='rmiregistry-create' value='true'/>"
                            + "<property name='rmiregistry-port' value='${port}'/><property name='hostname' value='127.0.0.1'/>" + ACCOUNTS
                            + "<management-db><jdbc url=\"" + DB + "\" username='sa' password=''/></management-db></mbean-server>")))
                    .getDocumentElement(), env);
            // SimpleLayout prefixes the level, so 'WARN - ' marks a warning, which must name the
            // start time of the inserted row.
            assertTrue(log.toString(), log.toString().contains("WARN - ") && log.toString().contains("since 2000-01-01 00:00:00"));
            String[] running = record(conn);
            // While running, the row holds the new URL in place of the stale one, and its last
            // column is one space.
            assertEquals(url, running[1]);
            assertEquals(" ", running[3]);
        } finally {
            initializer.destroy();
            Logger.getLogger(MBeanServerInitializer.class).removeAppender(appender);
        }
        String[] stopped = record(conn);
        assertEquals(url, stopped[1]);
        // A string comparison, so the last column must sort at or after the third.
        assertTrue(stopped[3].compareTo(stopped[2]) >= 0);
        conn.close();
        try {
            // list() must reach a registry; once unexported, it throws RemoteException.
            LocateRegistry.getRegistry(port).list();
            fail("the RMI registry is still exported");
        } catch (RemoteException expected) {
        }
    }

    @Test(timeout = 30000)
    public void theConnectorServesOnlyTheAccountsOfItsPasswordFile() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        // No password or access file property here; a null env works since nothing needs
        // expanding.
        String config = "<mbean-server><property name='management-name' value='auth'/><property name='rmiregistry-create' value='true'/>"
                + "<property name='rmiregistry-port' value='" + port + "'/><property name='hostname' value='127.0.0.1'/>";
        MBeanServerInitializer initializer = new MBeanServerInitializer();
        try {
            // Configure must throw when the connector would start without authentication.
            initializer.configure(new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
                    config + "</mbean-server>"))).getDocumentElement(), null);
            fail("a connector without authentication was started");
        } catch (Exception expected) {
        }
        // The same initializer, configured again with the accounts added, now succeeds.
        initializer.configure(new StAXOMBuilder(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
                config + ACCOUNTS + "</mbean-server>"))).getDocumentElement(), null);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/auth");
        try {
            try {
                // Connecting without credentials is rejected with SecurityException.
                JMXConnectorFactory.connect(url).close();
                fail("connected without an account");
            } catch (SecurityException expected) {
            }
            // With an account from the password file the connection opens, and its default domain
            // is the management-name 'auth'.
            JMXConnector c = JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "admin", "changeit" }));
            assertEquals("auth", c.getMBeanServerConnection().getDefaultDomain());
            c.close();
        } finally {
            initializer.destroy();
        }
    }
}
