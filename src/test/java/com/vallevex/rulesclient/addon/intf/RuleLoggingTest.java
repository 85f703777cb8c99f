package com.vallevex.rulesclient.addon.intf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.ItemValue;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.addon.intf.log.IOAMapLoggingJDBCAppender;
import com.vallevex.rulesclient.addon.intf.log.RuleReqLoggingJDBCAppender;
import com.vallevex.rulesclient.ioadaptor.map.MapItemProvider;
import com.vallevex.rulesclient.ioadaptor.map.MapResultConsumer;
import com.vallevex.rulesclient.log.RuleExecuteEvent;
import com.vallevex.utility.log.log4j.AsyncJdbcAppender;
import com.vallevex.utility.initializer.InitializerChain;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rule calls through a logging cluster over the in-process cluster "rulesclient", set up by the
 * initializer chain with the call-log appenders on the loggers of RuleLoggingInterface: REQ writes
 * RuleReq calls (over a JNDI DataSource), MAP map calls and ERRONLY only failed RuleReq calls (over
 * a JDBC URL), all into the shipped call-log schema.
 */
public class RuleLoggingTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final String DB = "jdbc:h2:mem:calllogtest";
    private static final String LOGGER = "com.vallevex.rulesclient.addon.intf.RuleLoggingInterface";
    private static final InitializerChain chain = new InitializerChain();
    private static File traceFile;
    private static RulesInterface intf;

    private static String appender(String name, String cls, String systemCode, String connection, String more) {
        return "<appender name='" + name + "' class='com.vallevex.rulesclient.addon.intf.log." + cls + "'>" + connection
                + "<param name='SystemCode' value='" + systemCode + "'/><param name='DoLoggingInput' value='true'/>"
                + "<param name='DoLoggingOutput' value='true'/>" + more + "</appender>";
    }

    @BeforeClass
    public static void setUp() throws Exception {
        traceFile = new File(tmp.getRoot(), "trace.log");
        String impl = "com.vallevex.utility.initializer.impl.";
        String url = "<param name='Driver' value='org.h2.Driver'/><param name='URL' value='${calllog.url}'/>";
        Properties env = new Properties();
        env.setProperty("calllog.url", DB + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:sql/calllog.sql'");
        chain.initialize(new StringReader("<engine><initializers>"
                + "<initializer>" + impl + "Log4jInitializer</initializer><initializer>" + impl + "JndiInitializer</initializer>"
                + "<initializer>" + impl + "RuleSuitesInitializer</initializer><initializer>" + impl + "RepositoryInitializer</initializer>"
                + "<initializer>" + impl + "RuleInterfaceClusterInitializer</initializer></initializers>"
                + "<log4j-configuration>"
                + appender("req", "RuleReqLoggingJDBCAppender", "REQ", "<param name='DataSource' value='jdbc/calllog'/>"
                        + "<param name='InitialContextFactory' value='" + IrInitialContextFactory.class.getName() + "'/>", "")
                + appender("map", "IOAMapLoggingJDBCAppender", "MAP", url, "<param name='DoLoggingSubRule' value='true'/>")
                + appender("erronly", "RuleReqLoggingJDBCAppender", "ERRONLY", url, "<param name='DoLoggingErrorOnly' value='true'/>")
                + "<appender name='trace' class='org.apache.log4j.FileAppender'><param name='File' value='" + traceFile.getPath() + "'/>"
                + "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m'/></layout></appender>"
                + "<logger name='" + LOGGER + ".db' additivity='false'><level value='trace'/>"
                + "<appender-ref ref='req'/><appender-ref ref='map'/><appender-ref ref='erronly'/></logger>"
                + "<logger name='" + LOGGER + ".file' additivity='false'><level value='trace'/><appender-ref ref='trace'/></logger>"
                + "</log4j-configuration>"
                + "<jndi><resource jndi-name='jdbc/calllog' jndi-type='javax.sql.DataSource' url=\"${calllog.url}\" initCnt='1'/>"
                + "<resource jndi-name='jdbc/rules' jndi-type='javax.sql.DataSource' url='jdbc:h2:mem:loggingtest'/></jndi>"
                + "<rule-suites><rule-suite class='com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite'/></rule-suites>"
                + "<repositories><repository name='rules'><property name='JNDI.FACTORYCLASS'>" + IrInitialContextFactory.class.getName() + "</property>"
                + "<loader class='com.vallevex.innorulesj.export.xml.XMLLoader'><property name='XML.URI'>"
                + new File("conf/rules.xml").toURI() + "</property></loader></repository></repositories>"
                + "<irclient-clusters><irclient-cluster name='rulesclient'><pools><pool>"
                + "<factory-class>com.vallevex.innorulesj.engine.InProcessInterfaceFactory</factory-class>"
                + "<property name='REPOSITORY'>rules</property></pool></pools></irclient-cluster>"
                + "<irclient-cluster name='logging'><pools><pool>"
                + "<factory-class>" + RuleLoggingInterfaceFactory.class.getName() + "</factory-class>"
                + "<property name='POOLNAME'>rulesclient</property><property name='LOGGING'>YES</property>"
                + "<property name='SUBRULE'>YES</property></pool></pools></irclient-cluster></irclient-clusters></engine>"), env);
        intf = ClusterManager.get().getConnection("logging");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        intf.close();
        for (String name : new String[] { ".db", ".file" }) {
            Logger logger = Logger.getLogger(LOGGER + name);
            logger.removeAllAppenders();
            logger.setLevel(null);
            logger.setAdditivity(true);
        }
        chain.destroy();
    }

    private static Properties logInfo(String user) {
        Properties info = new Properties();
        info.setProperty("userid", user);
        info.setProperty("appid", "app-" + user);
        info.setProperty("channel", "branch");
        return info;
    }

    /**
     * The rows that the query gives (columns joined by '|'), waiting up to 10 s for the appenders'
     * thread to write them.
     */
    private static List<String> rows(String sql, String... params) throws Exception {
        List<String> rows = new ArrayList<String>();
        Connection conn = DriverManager.getConnection(DB);
        try {
            for (long end = System.currentTimeMillis() + 10000; rows.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                PreparedStatement ps = conn.prepareStatement(sql);
                for (int i = 0; i < params.length; i++)
                    ps.setString(i + 1, params[i]);
                java.sql.ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                        row.append(c > 1 ? "|" : "").append(rs.getString(c));
                    rows.add(row.toString().replace('\u0001', '/'));
                }
                ps.close();
            }
        } finally {
            conn.close();
        }
        return rows;
    }

    /**
     * The rows of a table for the calls of a user that one appender wrote.
     */
    private static List<String> rowsOf(String table, String columns, String systemCode, String user) throws Exception {
        return rows("SELECT " + columns + " FROM " + table + " t JOIN CALL_LOG c ON c.SYSTEM_CODE = t.SYSTEM_CODE AND c.CALL_DATE = t.CALL_DATE"
                + " AND c.CALL_TIME = t.CALL_TIME AND c.CALL_SEQ = t.CALL_SEQ WHERE c.SYSTEM_CODE = ? AND c.USERID = ? ORDER BY 1, 2",
                systemCode, user);
    }

    @Test
    public void aRuleReqCallIsWrittenWithItsInputsOutputsAndLogInfo() throws Exception {
        RuleReq req = new RuleReq("R001", "2026-06-01").addItem(new ItemValue("I001", ItemValue.NUMBER).addValue(Double.valueOf(65)))
                .addItem(new ItemValue("I002", ItemValue.STRING).addValue("B"));
        req.getContext().put("ruletrace.loginfo", logInfo("u1"));
        ResultSet rs = intf.execute(req, RulesInterface.CODETYPE_ID);

        assertEquals("[R001|2026-06-01|OK|app-u1]", rows("SELECT RULECODE, RULE_DATE, RESULT_CODE, APPID FROM CALL_LOG"
                + " WHERE SYSTEM_CODE = 'REQ' AND USERID = 'u1'").toString());
        assertEquals("[I|1|I001/65.0, I|2|I002/B, O|1|rate/0.2]", rowsOf("CALL_LOG_DATA", "DATA_TYPE, DATA_SEQ, DATA_VALUE", "REQ", "u1").toString());
        assertEquals("[1|channel|branch]", rowsOf("CALL_LOG_INFO", "INFO_SEQ, INFO_NAME, INFO_VALUE", "REQ", "u1").toString());
        // the appender read a copy: the caller's cursor is still before the first row
        assertTrue(rs.next());
        assertEquals(0.2, rs.getDouble(1), 0);
    }

    @Test
    public void aMapCallIsWrittenWithTheSubRulesOfItsVariableRule() throws Exception {
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("grade", "A");
        Map<String, Object> out = new HashMap<String, Object>();
        Map<String, Object> callctx = new HashMap<String, Object>();
        callctx.put("ruletrace.loginfo", logInfo("u2"));
        intf.execute("grade_rate", new MapItemProvider(in), new MapResultConsumer(out), RulesInterface.CODETYPE_NAME, "2026-06-01",
                null, null, callctx);
        assertEquals(Double.valueOf(0.05), out.get("rate"));

        assertEquals("[grade_rate|OK|app-u2]", rows("SELECT RULECODE, RESULT_CODE, APPID FROM CALL_LOG"
                + " WHERE SYSTEM_CODE = 'MAP' AND USERID = 'u2'").toString());
        assertEquals("[I|1|grade/A, O|1|rate/0.05]", rowsOf("CALL_LOG_DATA", "DATA_TYPE, DATA_SEQ, DATA_VALUE", "MAP", "u2").toString());
        assertEquals("[1|RATE_A|0]", rowsOf("CALL_LOG_SUBRULE", "SUBRULE_SEQ, t.RULECODE, t.RESULT_CODE", "MAP", "u2").toString());
        assertEquals("[1|channel|branch]", rowsOf("CALL_LOG_INFO", "INFO_SEQ, INFO_NAME, INFO_VALUE", "MAP", "u2").toString());
        String trace = new String(Files.readAllBytes(traceFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(trace, trace.matches("(?s).*\\d{14}\u00a7RATE_A\u00a70\u00a7\\d+\n\\d{14}\u00a7R003\u00a70\u00a7\\d+\n.*"));
    }

    @Test
    public void failedCallsAreWrittenAsErrorsAndAloneWithDoLoggingErrorOnly() throws Exception {
        RuleReq ok = new RuleReq("R001", null).addItem(new ItemValue("I001", ItemValue.NUMBER).addValue(Double.valueOf(20)))
                .addItem(new ItemValue("I002", ItemValue.STRING).addValue("A"));
        ok.getContext().put("ruletrace.loginfo", logInfo("u3"));
        intf.execute(ok, RulesInterface.CODETYPE_ID);
        RuleReq req = new RuleReq("R001", null).addItem(new ItemValue("I002", ItemValue.STRING).addValue("A"));
        req.getContext().put("ruletrace.loginfo", logInfo("u3"));
        String message = null;
        try {
            intf.execute(req, RulesInterface.CODETYPE_ID);
            fail();
        } catch (RulesException e) {
            message = e.getMessage();
        }
        String err = "ERR|" + RulesException.MISSING_INPUT + "|" + message;
        assertEquals("[" + err + "]", rows("SELECT RESULT_CODE, ERR_CODE, ERR_MSG FROM CALL_LOG WHERE SYSTEM_CODE = 'ERRONLY'").toString());
        assertEquals("[" + err + "]", rows("SELECT RESULT_CODE, ERR_CODE, ERR_MSG FROM CALL_LOG WHERE SYSTEM_CODE = 'REQ'"
                + " AND USERID = 'u3' AND RESULT_CODE = 'ERR'").toString());

        // a variable rule whose target fails: the target is the failing rule (1), the main rule its parent (2)
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("grade", "B");
        Map<String, Object> callctx = new HashMap<String, Object>();
        callctx.put("ruletrace.loginfo", logInfo("u4"));
        try {
            intf.execute("grade_rate", new MapItemProvider(in), new MapResultConsumer(new HashMap<String, Object>()),
                    RulesInterface.CODETYPE_NAME, null, null, null, callctx);
            fail();
        } catch (RulesException e) {
            assertEquals("[ERR|" + RulesException.MISSING_INPUT + "]", rows("SELECT RESULT_CODE, ERR_CODE FROM CALL_LOG"
                    + " WHERE SYSTEM_CODE = 'MAP' AND USERID = 'u4'").toString());
        }
        assertEquals("[1|RATE_B|1]", rowsOf("CALL_LOG_SUBRULE", "SUBRULE_SEQ, t.RULECODE, t.RESULT_CODE", "MAP", "u4").toString());
        String trace = new String(Files.readAllBytes(traceFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(trace, trace.matches("(?s).*\\d{14}\u00a7RATE_B\u00a71\u00a7\\d+\n\\d{14}\u00a7R003\u00a72\u00a7\\d+\n.*"));
    }

    @Test
    public void concurrentCallsAndTracesKeepTheirOwnTimes() throws Exception {
        final SimpleDateFormat ms = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final List<RuleExecuteEvent> events = Collections.synchronizedList(new ArrayList<RuleExecuteEvent>());
        AppenderSkeleton capture = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add((RuleExecuteEvent) event.getMessage());
            }
            public boolean requiresLayout() {
                return false;
            }
            public void close() {
            }
        };
        // two traces an hour apart, each with a sub-rule and its main rule
        final RuleLoggingTracer[] traces = { new RuleLoggingTracer(), new RuleLoggingTracer() };
        for (int t = 0; t < 2; t++)
            for (int r = 0; r < 2; r++)
                traces[t].getRuleTracer().add(new RuleLoggingTracer.RuleLogging("R" + r, 1700000000000L + t * 3600000L + r * 61001L, 0, r, "0"));
        final String[] texts = { traces[0].toString(), traces[1].toString() };
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[4];
        Logger.getLogger(LOGGER + ".db").addAppender(capture);
        try {
            for (int n = 0; n < threads.length; n++) {
                final int t = n % 2;
                threads[n] = new Thread() {
                    public void run() {
                        try {
                            RulesInterface conn = ClusterManager.get().getConnection("logging");
                            for (int i = 0; i < 300; i++) {
                                Map<String, Object> in = new HashMap<String, Object>();
                                in.put("grade", "A");
                                conn.execute("grade_rate", new MapItemProvider(in), new MapResultConsumer(new HashMap<String, Object>()),
                                        RulesInterface.CODETYPE_NAME, null, null);
                                for (int k = 0; k < 10; k++)
                                    if (!texts[t].equals(traces[t].toString())) wrong.add(traces[t].toString());
                            }
                            conn.close();
                        } catch (Exception e) {
                            wrong.add(e.toString());
                        }
                    }
                };
                threads[n].start();
            }
            for (Thread thread : threads)
                thread.join();
        } finally {
            Logger.getLogger(LOGGER + ".db").removeAppender(capture);
        }
        // each call's times are those of its main rule, the last of its trace
        for (RuleExecuteEvent event : events) {
            RuleLoggingTracer.RuleLogging main = ((RuleLoggingTracer) event.ruleTrace).getRuleTracer().lastElement();
            if (!event.startDT.equals(ms.format(new Date(main.startdt))) || !event.endDT.equals(ms.format(new Date(main.enddt))))
                wrong.add(event.toString());
        }
        assertEquals(1200, events.size());
        assertEquals("[]", wrong.toString());
    }

    /**
     * One batch of each appender: a call of 00:00:01 and one of 00:00:02, a second that has calls 1
     * and 2 already. The product item is written with its name, as in CALL_LOG_DATA.
     */
    @Test
    public void aBatchNumbersTheCallsOfEachSecondOnFromThatSecond() throws Exception {
        Connection conn = DriverManager.getConnection(DB);
        conn.createStatement().execute("INSERT INTO CALL_LOG (SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ) VALUES ('SEQREQ', '20000101',"
                + " '000002', 1), ('SEQREQ', '20000101', '000002', 2), ('SEQMAP', '20000101', '000002', 1), ('SEQMAP', '20000101', '000002', 2)");
        conn.close();
        RuleReqLoggingJDBCAppender req = new RuleReqLoggingJDBCAppender();
        req.setSystemCode("SEQREQ");
        req.setProductCdCode("I002");
        IOAMapLoggingJDBCAppender map = new IOAMapLoggingJDBCAppender();
        map.setSystemCode("SEQMAP");
        map.setProductCdCode("grade");
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("grade", "A");
        for (AsyncJdbcAppender appender : new AsyncJdbcAppender[] { req, map }) {
            appender.setDriver("org.h2.Driver");
            appender.setURL(DB);
            for (String start : new String[] { "20000101000001000", "20000101000002000" })
                appender.doAppend(new LoggingEvent(null, Logger.getRootLogger(), Level.TRACE, new RuleExecuteEvent("seq", "seq", "R001", 0, null,
                        "OK", "", "", start, start, appender == req ? new RuleReq("R001", null).addItem(new ItemValue("I002", ItemValue.STRING)
                                .addValue("B")) : new MapItemProvider(in), appender == req ? null : new MapResultConsumer(in), null), null));
            // the appender's thread, started now, takes both calls as one batch
            appender.activateOptions();
            appender.close();
        }
        assertEquals("[SEQMAP|000001|1|grade/A, SEQMAP|000002|1|null, SEQMAP|000002|2|null, SEQMAP|000002|3|grade/A, SEQREQ|000001|1|I002/B,"
                + " SEQREQ|000002|1|null, SEQREQ|000002|2|null, SEQREQ|000002|3|I002/B]", rows("SELECT SYSTEM_CODE, CALL_TIME, CALL_SEQ, PRODUCT_CODE"
                + " FROM CALL_LOG WHERE SYSTEM_CODE LIKE 'SEQ%' ORDER BY 1, 2, 3").toString());
    }
}
