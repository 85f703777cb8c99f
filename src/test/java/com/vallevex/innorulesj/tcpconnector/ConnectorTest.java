/*
 * These integration tests start one initializer chain for the whole class, then reach the
 * connector servers it starts in three ways: through a ClusterManager cluster, through a
 * ConnectionPoolImpl built from properties, or through raw sockets that write the tpcall wire
 * format by hand. The chain binds a JNDI data source to an in-memory H2 database, loads the rules
 * XML repository, builds the "rulesclient" cluster over an in-process interface factory, and
 * starts tcp and tpcall servers on ports chosen in setUp. A log4j appender on the root logger
 * copies every rendered message into a shared synchronized list. awaitLog polls that list, so
 * tests can check what the servers and the monitor logged. The MBean server registered in setUp
 * must outlive the monitor and the chain, which is why tearDown destroys those two before
 * unregistering it.
 */
package com.vallevex.innorulesj.tcpconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.common.io.DataInputStream;
import com.vallevex.common.io.DataOutputStream;
import com.vallevex.innorulesj.engine.InProcessInterfaceFactory;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.ruleclient2.ex.SimpleInitializer;
import com.vallevex.rulesclient.ConnectionPoolImpl;
import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.ItemValue;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.Trace;
import com.vallevex.sysmon.Setup;
import com.vallevex.utility.initializer.InitializerChain;
import com.vallevex.utility.jmx.MBeanServerLocator;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tcp-connector and the tpcall-connector as the initializer chain starts them (their ports
 * from the chain's properties), on the example repository of conf/ through the cluster
 * "rulesclient".
 */
public class ConnectorTest {

    /**
     * Shared by all tests and destroyed once in tearDown, so every server it starts stays up
     * across test methods.
     */
    private static final InitializerChain chain = new InitializerChain();
    /**
     * Holds the chosen ports; the ${...} placeholders in the chain XML, the SimpleInitializer XML
     * and the pools all resolve against it.
     */
    private static final Properties env = new Properties();
    /**
     * Watches the tpcall-connector executor-manager MBeans named in setUp; it is configured only
     * after the chain has started.
     */
    private static final Setup monitor = new Setup();
    /**
     * Filled from logging threads; any iteration must hold the list's own lock, as awaitLog does,
     * or it can fail with a concurrent modification.
     */
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keeps only the rendered message text, so no layout is needed and requiresLayout returns
     * false.
     */
    private static final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            log.add(event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };

    /**
     * Binding port 0 makes the OS pick an unused port; closing the socket frees it so a server
     * under test can bind it.
     */
    private static String freePort() throws IOException {
        ServerSocket ss = new ServerSocket(0);
        ss.close();
        return String.valueOf(ss.getLocalPort());
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Added before the chain starts so that startup messages, such as the failures of the
        // 'busy' servers, are captured.
        Logger.getRootLogger().addAppender(appender);
        MBeanServerLocator.registerMBeanServer(MBeanServerFactory.newMBeanServer());
        // Each of the three server ports gets its own free port.
        for (String key : new String[] { "tcp.port", "cancel.port", "tpcall.port" })
            env.setProperty(key, freePort());
        // This socket stays bound during chain.initialize, so both servers named 'busy' fail to
        // listen; it is closed in finally whether or not startup succeeds.
        ServerSocket busy = new ServerSocket(0);
        env.setProperty("busy.port", String.valueOf(busy.getLocalPort()));
        String impl = "com.vallevex.utility.initializer.impl.";
        try {
            // The 'cancel' server has one executor, a waiting threshold of 0 and
            // cancel-overloaded-task set, so a second concurrent request is refused. The 'tpcall'
            // server has one executor and a waiting threshold of 1.
            chain.initialize(new StringReader("<c><initializers><initializer>" + impl + "JndiInitializer</initializer>"
                    + "<initializer>" + impl + "RuleSuitesInitializer</initializer>"
                    + "<initializer>" + impl + "RepositoryInitializer</initializer><initializer>" + impl + "RuleInterfaceClusterInitializer</initializer>"
                    + "<initializer>" + impl + "TcpConnectorInitializer</initializer><initializer>" + impl + "TpCallConnectorInitializer</initializer>"
                    + "</initializers><jndi><resource jndi-name='jdbc/rules' jndi-type='javax.sql.DataSource'"
                    + " url=\"jdbc:h2:mem:connectortest;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/members.sql'\"/></jndi>"
                    + "<rule-suites><rule-suite class='com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite'/></rule-suites>"
                    + "<repositories><repository name='rules'><property name='JNDI.FACTORYCLASS'>" + IrInitialContextFactory.class.getName()
                    + "</property><loader class='com.vallevex.innorulesj.export.xml.XMLLoader'><property name='XML.URI'>"
                    + new File("conf/rules.xml").toURI() + "</property></loader></repository></repositories>"
                    + "<irclient-clusters><irclient-cluster name='rulesclient'><pools><pool><factory-class>" + InProcessInterfaceFactory.class.getName()
                    + "</factory-class><property name='REPOSITORY'>rules</property></pool></pools></irclient-cluster></irclient-clusters>"
                    + "<tcp-connector><server name='busy'><tcp address='127.0.0.1' port='${busy.port}'/></server>"
                    + "<server name='tcp'><tcp address='127.0.0.1' port='${tcp.port}'/></server>"
                    + "<server name='cancel'><thread max-active='1' waiting-task-threshold='0' cancel-overloaded-task='true'/>"
                    + "<tcp address='127.0.0.1' port='${cancel.port}'/></server></tcp-connector>"
                    + "<tpcall-connector><server name='busy'><tcp address='127.0.0.1' port='${busy.port}'/></server>"
                    + "<server name='tpcall'><thread max-active='1' waiting-task-threshold='1'/><tcp address='127.0.0.1' port='${tpcall.port}'/>"
                    + "</server></tpcall-connector></c>"), env);
        } finally {
            busy.close();
        }
        // The monitor needs the executor-manager MBeans that the tpcall-connector registers, so it
        // is configured after the chain.
        monitor.configure(new ByteArrayInputStream(
                "<m><component-monitor mbean-name='InnoRules:category=tpcall-connector,subsystem=executor-manager'/></m>".getBytes("UTF-8")),
                env);
    }

    @AfterClass
    public static void tearDown() {
        monitor.destroy();
        chain.destroy();
        MBeanServerLocator.unregisterMBeanServer();
        Logger.getRootLogger().removeAppender(appender);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), and returns the first logged line
     * containing text. A line logged before the call also matches, because the list is never
     * cleared.
     */
    private static String awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (log) {
                for (String line : log)
                    if (line.contains(text)) return line;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not logged: " + text);
    }

    private static ConnectionPoolImpl pool(String name, String port, String check) throws RulesException {
        Properties props = new Properties();
        props.setProperty("SVRCNT", "1");
        props.setProperty("SVR1.host", "127.0.0.1");
        props.setProperty("SVR1.port", port);
        props.setProperty("CHECKCONNECTION", check);
        return new ConnectionPoolImpl(name, props, ConnectorTest.class.getClassLoader(), env);
    }

    /**
     * Rule R001 with I001 = 65 and I002 = "B"; the tests expect its first column to be 0.2.
     */
    private static RuleReq r001() {
        return new RuleReq("R001", null).addItem(new ItemValue("I001", ItemValue.NUMBER).addValue(Double.valueOf(65)))
                .addItem(new ItemValue("I002", ItemValue.STRING).addValue("B"));
    }

    @Test
    public void aPoolWithoutFactoryClassRunsRulesOnTheTcpConnector() throws Exception {
        // The pool names only host and port, with no factory class, so this shows that the default
        // factory reaches the tcp-connector at ${tcp.port}.
        SimpleInitializer.initialize(new ByteArrayInputStream(("<c><irclient-cluster name='remote'><pools><pool>"
                + "<property name='host'>127.0.0.1</property><property name='port'>${tcp.port}</property>"
                + "</pool></pools></irclient-cluster></c>").getBytes("UTF-8")), env);
        RulesInterface conn = ClusterManager.get().getConnection("remote");
        try {
            ResultSet rs = conn.execute(r001(), RulesInterface.CODETYPE_ID);
            assertTrue(rs.first());
            assertEquals(0.2, rs.getDouble(1), 0);
            assertEquals("rate", rs.getMetaData().getColumnName(1));
            Map<String, Object> in = new HashMap<String, Object>();
            in.put("grade", "A");
            in.put("age", 30);
            Map<String, Object> out = new HashMap<String, Object>();
            // A name-coded call with map input: grade "A" and age 30 put rate 0.05 into out.
            conn.execute("grade_rate", in, out, RulesInterface.CODETYPE_NAME, null);
            assertEquals(Double.valueOf(0.05), out.get("rate"));
            Trace trace = conn.createTrace();
            conn.execute("fee", new com.vallevex.rulesclient.ioadaptor.map.MapItemProvider(in), null, RulesInterface.CODETYPE_NAME,
                    "2026-06-01", null, trace);
            // The trace lists the rules that ran for "fee" with the given argument; here that is
            // only R006.
            assertEquals("[R006]", trace.getRules().toString());
            try {
                conn.execute("no_such_rule", in, out, RulesInterface.CODETYPE_NAME, null);
                fail();
            } catch (RulesException e) {
                assertEquals(RulesException.NOT_FOUND, e.getErrorCode());
            }
            // listRules(true) returns a result set with one row per rule; the repository in
            // conf/rules.xml yields 7 rows.
            assertEquals(7, conn.listRules(true).getRowCount());
        } finally {
            conn.close();
            // Runs in finally so that the "remote" cluster does not remain registered in
            // ClusterManager for later tests.
            SimpleInitializer.uninitialize("remote");
        }
    }

    @Test
    public void requestsBeyondTheThresholdAreRefusedWithCancelOverloadedTask() throws Exception {
        ConnectionPoolImpl pool = pool("cancel", env.getProperty("cancel.port"), "no");
        final RulesInterface first = pool.getConnection();
        RulesInterface second = pool.getConnection();
        // The server counts asked down when it first asks the ItemProvider for an item, which
        // means the first request holds the only executor. answer keeps it there until the test
        // releases it.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // Receives either the ResultSet or the RulesException from the thread, so the main thread
        // can check it after join.
        final Object[] result = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    result[0] = first.execute("discount", new ItemProvider() {
                        public Object getItem(String code) {
                            asked.countDown();
                            try {
                                answer.await();
                            } catch (InterruptedException e) {
                                return null;
                            }
                            // "age" gets 30 and any other code gets "A"; "discount" with grade A
                            // and age 30 gives 0.1.
                            return code.equals("age") ? (Object) Integer.valueOf(30) : "A";
                        }
                    }, RulesInterface.CODETYPE_NAME, null, null);
                } catch (RulesException e) {
                    result[0] = e;
                }
            }
        };
        t.start();
        try {
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            try {
                // With max-active 1 and waiting-task-threshold 0, this request finds the executor
                // busy and no room to wait, so cancel-overloaded-task refuses it with CONNECTION
                // and message m15.
                second.execute(r001(), RulesInterface.CODETYPE_ID);
                fail();
            } catch (RulesException e) {
                assertEquals(RulesException.CONNECTION, e.getErrorCode());
                assertEquals(Messages.get("m15"), e.getMessage());
            }
        } finally {
            // Released in finally so the thread always ends, even when an assertion above fails.
            answer.countDown();
            t.join(10000);
        }
        assertTrue(((ResultSet) result[0]).first());
        assertEquals(0.1, ((ResultSet) result[0]).getDouble(1), 0);
        // the refused connection serves once the executor is free
        for (int i = 0;; i++) {
            try {
                assertTrue(second.execute(r001(), RulesInterface.CODETYPE_ID).first());
                break;
            } catch (RulesException e) {
                // Gives up after 101 attempts, 20 ms apart, by rethrowing the last refusal.
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
        first.close();
        second.close();
        pool.close();
    }

    @Test
    public void theDefaultFactoryFailsOnAnAbsentServer() throws Exception {
        // Nothing listens on this fresh port, and with CHECKCONNECTION "yes" getConnection must
        // fail with CONNECTION. The cause's message names the address it tried.
        String port = freePort();
        ConnectionPoolImpl pool = pool("absent", port, "yes");
        try {
            pool.getConnection();
            fail();
        } catch (RulesException e) {
            assertEquals(RulesException.CONNECTION, e.getErrorCode());
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("127.0.0.1:" + port));
        } finally {
            pool.close();
        }
    }

    @Test
    public void aPortInUseIsLoggedAndTheChainGoesOn() throws Exception {
        // The tcp-connector's message also names the busy port.
        assertTrue(awaitLog("tcp-connector 'busy' cannot listen").contains(env.getProperty("busy.port")));
        awaitLog("tpcall-connector 'busy' cannot listen");
        assertNull(com.vallevex.innorulesj.tcpconnector.server.initializer.ServerManager.get().get("busy"));
        assertNull(com.vallevex.innorulesj.tpcallconnector.server.initializer.ServerManager.get().get("busy"));
        // The 'tpcall' server started after its 'busy' sibling failed, which shows the chain went
        // on.
        assertNotNull(com.vallevex.innorulesj.tpcallconnector.server.initializer.ServerManager.get().get("tpcall"));
    }

    /**
     * Writes one tpcall request in this order: "APP-" plus age, the rule name, the code type, a
     * null string, the item count 2, then each item's name followed by Wire.writeValue. It returns
     * the socket so that answer can read the reply.
     */
    private static Socket call(Socket s, String rule, int age) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeString("APP-" + age);
        out.writeString(rule);
        out.writeInt(RulesInterface.CODETYPE_NAME);
        out.writeString(null);
        out.writeInt(2);
        out.writeString("age");
        Wire.writeValue(out, Integer.valueOf(age));
        out.writeString("grade");
        Wire.writeValue(out, "A");
        out.flush();
        return s;
    }

    /**
     * Reads a leading int that Wire.readAnswer takes with the stream. read() returning -1 then
     * shows the server closed the connection after one answer. The method returns column 1.
     */
    private static double answer(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        ResultSet rs = Wire.readAnswer(in, in.readInt());
        assertTrue(rs.first());
        assertEquals(-1, in.read());
        s.close();
        return rs.getDouble(1);
    }

    @Test
    public void theTpCallConnectorAnswersCallsAndTheMonitorLogsItsOverload() throws Exception {
        int port = Integer.parseInt(env.getProperty("tpcall.port"));
        assertEquals(0.1, answer(call(new Socket("127.0.0.1", port), "discount", 30)), 0);

        ObjectName executorManager = new ObjectName("InnoRules:category=tpcall-connector,name=\"tpcall\",subsystem=executor-manager");
        // the first call's task may still be ending after its answer was read
        for (int n = 0; n < 200 && ((String[]) MBeanServerLocator.locateMBeanServer().getAttribute(executorManager, "InExecution")).length > 0; n++)
            Thread.sleep(20);
        // Opening a socket is enough to occupy an executor or a queue place. The inner wait needs
        // InExecution to reach 1 for i = 0, then InQueue to reach 1 for i = 1 and 2 for i = 2.
        Socket[] sockets = new Socket[3];
        for (int i = 0; i < sockets.length; i++) {
            sockets[i] = new Socket("127.0.0.1", port);
            sockets[i].setSoTimeout(10000);
            // the first holds the only executor; the others wait
            for (int n = 0; n < 200 && ((String[]) MBeanServerLocator.locateMBeanServer().getAttribute(executorManager,
                    i == 0 ? "InExecution" : "InQueue")).length < Math.max(1, i); n++)
                Thread.sleep(20);
        }
        // With one task in execution and two queued, the queue exceeds waiting-task-threshold 1,
        // so RS0104-E is logged.
        String exceeds = awaitLog("RS0104-E");
        assertTrue(exceeds, exceeds.contains("In-execution"));
        assertEquals(exceeds, 4, exceeds.split("ADDRESS: /127.0.0.1").length);
        // Checks that the recovery warning has not been logged while the overload lasts.
        assertEquals(log.toString(), -1, log.toString().indexOf("RS0105-W"));
        for (int i = 0; i < sockets.length; i++)
            call(sockets[i], "discount", 30 + i);
        for (int i = 0; i < sockets.length; i++)
            assertEquals(0.1, answer(sockets[i]), 0);
        // Once every queued call has been answered, the overload ends and RS0105-W is logged.
        awaitLog("RS0105-W");
    }
}
