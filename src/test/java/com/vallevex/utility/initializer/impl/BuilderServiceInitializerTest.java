/*
 * Runs the builder configuration inside Jetty and tests it end to end: binary rule-change requests
 * posted over HTTP, engines that log in to the monitor server, and the read lock that guards the
 * monitor's clusters. The static setup picks a free loopback port for the monitor server and a
 * path for the export file. It passes both on as system properties before Jetty starts the
 * servlet, and shares the platform MBean server, the service URL and the export file with every
 * test. Tests run in name order, so the cluster check runs while no engine is connected, and the
 * engine test loads the export after the first test's forced change.
 */
package com.vallevex.utility.initializer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.BuilderServiceManager;
import com.vallevex.innorulesj.builder.hive.ex.MonitorServer;
import com.vallevex.innorulesj.export.xml.XMLLoader;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.RepositoryProvider;
import com.vallevex.innorulesj.repository.tcpmonitor.LoginReq;
import com.vallevex.innorulesj.repository.tcpmonitor.LoginRes;
import com.vallevex.innorulesj.repository.tcpmonitor.PingRes;
import com.vallevex.innorulesj.repository.tcpmonitor.SyncReq;
import com.vallevex.innorulesj.repository.tcpmonitor.SyncRes;
import com.vallevex.innorulesj.repository.tcpmonitor.TcpMonitor;
import com.vallevex.utility.initializer.InitializerChainServlet;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.axiom.om.util.AXIOMUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The web configuration's builder in small (classpath:builder/builder.xml): the monitor server, the
 * builder service over HTTP with XMLExportListener, and an engine (TcpMonitor on an XMLLoader of
 * the exported file). DEV needs engine E1 or a confirmation; PROD needs E1 and refuses without it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuilderServiceInitializerTest {

    /**
     * A class rule, so one temporary folder lives for the whole class and the export file under it
     * survives from one test to the next.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server jetty;
    private static String url;
    private static File export;
    /**
     * Registered with MBeanServerLocator in start; the tests find the monitor server's MBean here
     * and read its Clients attribute.
     */
    private static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system pick a free loopback port. The socket closes at once so
        // the monitor server can listen there; later tests reach that port through
        // test.monitor.port.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("test.monitor.port", Integer.toString(free.getLocalPort()));
        free.close();
        // Only a path; nothing under the rules directory is created here.
        export = new File(tmp.getRoot(), "rules/DEV.xml");
        System.setProperty("test.export.file", export.getPath());
        MBeanServerLocator.registerMBeanServer(mbs);
        // Port 0 again: Jetty takes an ephemeral port, which is read back from the first connector
        // after start.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(InitializerChainServlet.class, "/service/*");
        holder.setInitParameter("config-path", "classpath:builder/");
        holder.setInitParameter("config-name", "builder");
        // A startup init order makes Jetty initialize the servlet, and with it the initializer
        // chain, inside jetty.start() rather than on the first request, so the monitor server
        // listens before any test runs.
        holder.setInitOrder(1);
        jetty.setHandler(context);
        jetty.start();
        // Valid only after start(), because the connector's local port is assigned when it opens.
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/service/builder";
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopping Jetty destroys the servlet first; then the locator registration and both system
        // properties set in start are undone.
        jetty.stop();
        MBeanServerLocator.unregisterMBeanServer();
        System.clearProperty("test.monitor.port");
        System.clearProperty("test.export.file");
    }

    /**
     * Sends a rule change of one RULE entry; returns the code and the text that follows it.
     */
    private static String change(String system, String ruleID, boolean ignoreError) throws Exception {
        // Request body in order: the int 2, the system, the name 'tester', a comment, the
        // ignore-error flag, an entry count of 1, then the entry as type 'RULE' and the rule ID.
        // On DEV, ignoreError=true turns a confirmation (code 1) into an applied change (code 0);
        // PROD refuses either way.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeString(system);
        out.writeString("tester");
        out.writeString("a test");
        out.writeBoolean(ignoreError);
        out.writeInt(1);
        out.writeString("RULE");
        out.writeString(ruleID);
        // setDoOutput makes this a POST with the bytes as body; getInputStream() sends it and
        // reads the binary reply.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(bytes.toByteArray());
        DataInputStream in = new DataInputStream(conn.getInputStream());
        int code = in.readInt();
        String text = code + " " + in.readString();
        // Only code 0 is followed by a count and that many messages, each joined with ' | '. A
        // forced DEV change with no engine reads '0 <17-digit timestamp> | IRMW-01101 ...', while
        // a confirmation is just '1 IRMW-01101 ...'.
        if (code == 0) for (int n = in.readInt(); n > 0; n--) text += " | " + in.readString();
        return text;
    }

    /**
     * First by name, so no engine has logged in and cluster E1 counts zero engines.
     */
    @Test(timeout = 30000)
    public void checksClustersBeforeAnyEngine() throws Exception {
        // PROD answers -1 even with ignoreError set.
        String refused = change("PROD", "R1", true);
        assertTrue(refused, refused.startsWith("-1 IRMW-01101 Cluster 'E1' has 0 engine(s) connected; 1 required."));
        // DEV without ignoreError asks for a confirmation: code 1 with the same message.
        String confirm = change("DEV", "R1", false);
        assertTrue(confirm, confirm.startsWith("1 IRMW-01101"));
        // After the refusal and the confirmation request the export file holds TIMESTAMP T0.
        assertTrue(Files.readAllLines(export.toPath()).contains("<property name=\"TIMESTAMP\">T0</property>"));
        String forced = change("DEV", "R1", true);
        // With ignoreError, DEV applies the change: code 0, a 17-digit timestamp, and the cluster
        // message as a warning.
        assertTrue(forced, forced.matches("0 \\d{17} \\| IRMW-01101.*"));
    }

    @Test(timeout = 30000)
    public void engineLogsInAndReloadsTheChangedRule() throws Exception {
        XMLLoader loader = new XMLLoader();
        loader.setProperty("XML.URI", export.toURI().toString());
        loader.initialize();
        Repository repo = new Repository();
        repo.setLoader(loader);
        // The TcpMonitor logs in to the monitor server at the test port as engine E1, the cluster
        // the builder asks for.
        RepositoryProvider engine = new RepositoryProvider("engine", repo);
        Properties props = new Properties();
        props.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.engineID", "E1");
        props.setProperty("com.vallevex.innorulesj.repository.tcpmonitor.connectstring", "127.0.0.1:" + System.getProperty("test.monitor.port"));
        engine.setMonitor(new TcpMonitor(props));
        engine.initialize();
        // A named H2 in-memory database is shared by every connection in the JVM while one stays
        // open, so these inserts land where the DEV change reads R1.
        Connection db = DriverManager.getConnection("jdbc:h2:mem:builder-dev", "sa", "");
        try {
            // The trailing ,* makes a pattern; next() takes the first match and throws if the
            // monitor MBean is missing.
            ObjectName on = new ObjectName("InnoRules:category=monitor-server,name=test-builder-monitor-server,*");
            on = mbs.queryNames(on, null).iterator().next();
            while (((CompositeData[]) mbs.getAttribute(on, "Clients")).length == 0) Thread.sleep(50);
            // The loop above polls until the login shows in Clients; its first row must then be
            // E1.
            assertEquals("E1", ((CompositeData[]) mbs.getAttribute(on, "Clients"))[0].get("clientID"));

            // the author's new rule, then its change
            db.createStatement().execute("INSERT INTO RULES200 VALUES (0, 'R1', 'first', ' ', 1, 'N', 'N', 'N', 1);"
                    + "INSERT INTO RULES230 VALUES (0, 'R1', 1, 'r', ' ', 1); INSERT INTO RULES210 VALUES (0, 'R1', 1, '2026-01-01', 'N');"
                    + "INSERT INTO RULES240 VALUES (0, 'R1', 1, 1, 2, 1, '1')");
            // With E1 connected, DEV needs no confirmation: code 0 and a timestamp with no
            // warnings.
            String answer = change("DEV", "R1", false);
            assertTrue(answer, answer.matches("0 \\d{17}"));
            // Drops the leading '0 ', leaving the 17-digit timestamp.
            String timestamp = answer.substring(2);
            // Checked right after the reply with no wait, so the engine must already serve the new
            // rule and the builder's timestamp.
            assertEquals("first", engine.getManageableRepository().getRuleByID("R1").getName());
            assertEquals(timestamp, engine.getManageableRepository().getProperty("TIMESTAMP"));
            // Reads the TIMESTAMP value in RULES010 with the third column of the RULES190 row
            // having the highest R19_1; they must be the answer's timestamp and the 'tester' name
            // that change sends.
            ResultSet rs = db.createStatement().executeQuery(
                    "SELECT R01_2, (SELECT R19_3 FROM RULES190 WHERE R19_1 = (SELECT MAX(R19_1) FROM RULES190)) FROM RULES010 WHERE R01_1 = 'TIMESTAMP'");
            rs.next();
            assertEquals(timestamp + " tester", rs.getString(1) + " " + rs.getString(2));
        } finally {
            // In finally, so the engine logs out even when an assertion fails.
            db.close();
            engine.uninitialize();
        }
    }

    /**
     * Each call reads Clients afresh and counts rows with a matching clientID, so the count
     * follows logins and removals.
     */
    private static int connected(String engineID) throws Exception {
        ObjectName on = mbs.queryNames(new ObjectName("InnoRules:category=monitor-server,name=test-builder-monitor-server,*"), null).iterator().next();
        int n = 0;
        for (CompositeData row : (CompositeData[]) mbs.getAttribute(on, "Clients"))
            if (engineID.equals(row.get("clientID"))) n++;
        return n;
    }

    /**
     * Waits until a change of the clusters waits behind the held read lock, or has happened.
     */
    private static void assertUnchangedUnderReadLock(ReentrantReadWriteLock lock, int connected) throws Exception {
        while (!lock.hasQueuedThreads() && connected("E2") == connected) Thread.sleep(20);
        // The loop ends when a thread queues on the lock, meaning the cluster change is blocked
        // behind this reader, or when the count moved. Only the first case leaves the count
        // unchanged, so this fails if the change got past the read lock.
        assertEquals(connected, connected("E2"));
    }

    /**
     * A handshake and a failed ping change the monitor's clusters only when no reader (the MBean's
     * Clients) holds their read lock.
     */
    @Test(timeout = 30000)
    public void monitorChangesNoClusterUnderAReader() throws Exception {
        // Reflection reaches the session manager, its clusterLock field and its broadcastPing
        // method; holding the read side from the test plays the part of a Clients reader.
        Method getter = MonitorServer.class.getDeclaredMethod("getSessionManager");
        getter.setAccessible(true);
        final Object sm = getter.invoke(RuleChangeListenerManager.get("monitor-server"));
        Field field = sm.getClass().getDeclaredField("clusterLock");
        field.setAccessible(true);
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) field.get(sm);
        final Method ping = sm.getClass().getDeclaredMethod("broadcastPing");
        ping.setAccessible(true);
        // A raw socket speaks the monitor protocol by hand: the ASCII preamble, then a login as
        // engine E2 of class DEV.
        Socket s = new Socket("127.0.0.1", Integer.getInteger("test.monitor.port"));
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write("INNORULESJ".getBytes("US-ASCII"));
            LoginReq login = new LoginReq();
            login.classID = "DEV";
            login.engineID = "E2";
            login.write(out);
            out.flush();
            new LoginRes().read(in);
            // After the login reply the server sends the int 15 and a sync request; answering the
            // sync is what adds E2 to a cluster.
            assertEquals(15, in.readInt());
            new SyncReq().read(in);
            // Taken before the sync reply goes out, so the handshake's cluster change must wait
            // and the count stays 0.
            lock.readLock().lock();
            try {
                new SyncRes().write(out);
                out.flush();
                assertUnchangedUnderReadLock(lock, 0);
            } finally {
                lock.readLock().unlock();
            }
            while (connected("E2") == 0) Thread.sleep(20);

            // broadcastPing runs on its own thread so this thread stays free to read the ping and
            // answer it.
            Thread pinger = new Thread() {
                public void run() {
                    try {
                        ping.invoke(sm);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            pinger.start();
            assertEquals(16, in.readInt());
            lock.readLock().lock();
            try {
                PingRes busy = new PingRes();
                // A reply with code 1 and an error text is a failed ping; it removes E2 once the
                // read lock is released, as the last assertion checks.
                busy.code = 1;
                busy.error = "busy";
                busy.write(out);
                out.flush();
                assertUnchangedUnderReadLock(lock, 1);
            } finally {
                lock.readLock().unlock();
            }
            // join waits until broadcastPing returns, by which point the removal is done.
            pinger.join();
            assertEquals(0, connected("E2"));
        } finally {
            s.close();
        }
    }

    /**
     * Two builder-service tags of one name share a builder, which the first of them to go leaves
     * to the other.
     */
    @Test(timeout = 30000)
    public void sharedBuilderOutlivesOneOfItsInitializers() throws Exception {
        String tag = "<builder-service name='shared'><systems><production name='PROD' rule-db='test/builder-prod' interface-cluster='c'/></systems></builder-service>";
        BuilderServiceInitializer first = new BuilderServiceInitializer();
        first.configure(AXIOMUtil.stringToOM(tag), new Properties());
        // The builder the first initializer registered; the second configure of the same name must
        // keep it.
        BuilderService shared = BuilderServiceManager.get().getService("shared");
        BuilderServiceInitializer second = new BuilderServiceInitializer();
        second.configure(AXIOMUtil.stringToOM(tag), new Properties());
        // The later initializer goes first, and the builder stays because the first still holds
        // it.
        second.destroy();
        assertSame(shared, BuilderServiceManager.get().getService("shared"));
        first.destroy();
        assertNull(BuilderServiceManager.get().getService("shared"));
    }
}
