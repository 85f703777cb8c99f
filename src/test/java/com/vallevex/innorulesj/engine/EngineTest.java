/*
 * Boots an engine once per class from an inline XML configuration run through InitializerChain.
 * The JNDI initializer binds an H2 DataSource seeded by conf/members.sql. Then come the rule
 * suites, a repository loaded from conf/rules.xml with a cache policy, and a client cluster whose
 * pool uses the in-process interface factory. A new MBean server, registered with
 * MBeanServerLocator, lets the tests read the MBeans of the cache policy, the repository and the
 * cluster. All tests share one static RulesInterface, and run() turns name/value pairs into an
 * input map and executes a rule by name at a fixed date. tearDown closes that interface, destroys
 * the chain and then unregisters the MBean server.
 */
package com.vallevex.innorulesj.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.engine.vm.IVM;
import com.vallevex.innorulesj.engine.vm.Interrupter;
import com.vallevex.innorulesj.runtime.Rule;
import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.ItemValue;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.utility.initializer.InitializerChain;
import com.vallevex.utility.jmx.MBeanServerLocator;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example repository of conf/, loaded by the initializer chain as the standalone server loads
 * it, and run through the cluster "rulesclient" of the in-process connection factory.
 */
public class EngineTest {

    private static final InitializerChain chain = new InitializerChain();
    private static MBeanServer mbs;
    private static RulesInterface intf;

    @BeforeClass
    public static void setUp() throws Exception {
        // Components register their MBeans only while a server is registered with the locator, as
        // Loader.createAndBind does for DataSources, so this must happen before the chain starts.
        mbs = MBeanServerFactory.newMBeanServer();
        MBeanServerLocator.registerMBeanServer(mbs);
        String impl = "com.vallevex.utility.initializer.impl.";
        // The jdbc/rules resource has type javax.sql.DataSource, so Loader builds a JDBCDataSource
        // for it and registers that as an MBean on the server above; the INIT clause of the H2 URL
        // runs conf/members.sql when a connection opens.
        chain.initialize(new StringReader("<engine><initializers>"
                + "<initializer>" + impl + "JndiInitializer</initializer><initializer>" + impl + "RuleSuitesInitializer</initializer>"
                + "<initializer>" + impl + "RepositoryInitializer</initializer><initializer>" + impl + "RuleInterfaceClusterInitializer</initializer>"
                + "</initializers>"
                + "<jndi><resource jndi-name='jdbc/rules' jndi-type='javax.sql.DataSource'"
                + " url=\"jdbc:h2:mem:enginetest;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/members.sql'\"/></jndi>"
                + "<rule-suites><rule-suite class='com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite'/></rule-suites>"
                + "<repositories><repository name='rules'>"
                + "<property name='JNDI.FACTORYCLASS'>" + IrInitialContextFactory.class.getName() + "</property>"
                + "<loader class='com.vallevex.innorulesj.export.xml.XMLLoader'><property name='XML.URI'>"
                + new File("conf/rules.xml").toURI() + "</property></loader>"
                + "<cache-policy class='com.vallevex.innorulesj.repository.RecentFirstListCachePolicy' name='engine' upper-limit='10' lower-limit='5'/>"
                + "</repository></repositories>"
                + "<irclient-clusters><irclient-cluster name='rulesclient'><pools><pool>"
                + "<factory-class>" + InProcessInterfaceFactory.class.getName() + "</factory-class><property name='REPOSITORY'>rules</property>"
                + "</pool></pools></irclient-cluster></irclient-clusters></engine>"), new Properties());
        // One connection of the "rulesclient" cluster serves every test in the class.
        intf = ClusterManager.get().getConnection("rulesclient");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The client connection is closed before the chain that created its cluster is destroyed.
        intf.close();
        chain.destroy();
        MBeanServerLocator.unregisterMBeanServer();
    }

    private static Map<String, Object> run(String rule, Object... inputs) throws RulesException {
        Map<String, Object> in = new HashMap<String, Object>();
        // Inputs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException, and
        // a key that is not a String throws ClassCastException.
        for (int i = 0; i < inputs.length; i += 2)
            in.put((String) inputs[i], inputs[i + 1]);
        Map<String, Object> out = new HashMap<String, Object>();
        // Rules are addressed by name and run at the fixed date 2026-06-01, so the expected values
        // do not depend on the current day.
        intf.execute(rule, in, out, RulesInterface.CODETYPE_NAME, "2026-06-01");
        return out;
    }

    @Test
    public void runsATableRuleFromARuleReqAndFromMaps() throws Exception {
        // Calls rule R001 by ID with I001 as the number 65 and I002 as the string "B".
        ResultSet rs = intf.execute(new RuleReq("R001", null).addItem(new ItemValue("I001", ItemValue.NUMBER).addValue(Double.valueOf(65)))
                .addItem(new ItemValue("I002", ItemValue.STRING).addValue("B")), RulesInterface.CODETYPE_ID);
        assertTrue(rs.first());
        // The first result column is named rate and holds 0.2.
        assertEquals(0.2, rs.getDouble(1), 0);
        assertEquals("rate", rs.getMetaData().getColumnName(1));
        assertEquals(Double.valueOf(0.1), run("discount", "age", 30, "grade", "A").get("rate"));
        // An unmatched grade still yields a rate of 0 rather than no value.
        assertEquals(Double.valueOf(0), run("discount", "age", 30, "grade", "C").get("rate"));
    }

    @Test
    public void runsAVariableRulesTargetOrItsDefault() throws Exception {
        assertEquals(Double.valueOf(0.05), run("grade_rate", "grade", "A", "age", 40).get("rate"));
        assertEquals(Double.valueOf(0.03), run("grade_rate", "grade", "B", "age", 40).get("rate"));
        // Grade C with no age given still produces 0.01.
        assertEquals(Double.valueOf(0.01), run("grade_rate", "grade", "C").get("rate"));
    }

    @Test
    public void runsADBAccessRuleOnItsDBInfosDataSource() throws Exception {
        // Counts the rows seeded by conf/members.sql through the jdbc/rules DataSource: two
        // members have grade A and none have grade C.
        assertEquals(Double.valueOf(2), run("member_count", "grade", "A").get("count"));
        assertEquals(Double.valueOf(0), run("member_count", "grade", "C").get("count"));
    }

    @Test
    public void runsADecisionTableByKeyRangeAndDefault() throws Exception {
        Map<String, Object> out = run("fee", "grade", "A", "age", 30);
        assertEquals(Double.valueOf(1000), out.get("fee"));
        assertEquals("young", out.get("plan"));
        // The same grade gives "young" at age 30 and "senior" at age 70; an unknown grade Z falls
        // back to "other".
        assertEquals("senior", run("fee", "grade", "A", "age", 70).get("plan"));
        assertEquals("basic", run("fee", "grade", "B", "age", 5).get("plan"));
        assertEquals("other", run("fee", "grade", "Z", "age", 5).get("plan"));
    }

    @Test
    public void unknownRulesMissingInputsAndUnsupportedTypesAreRulesExceptions() throws Exception {
        try {
            // An unknown rule gives NOT_FOUND, discount without age gives MISSING_INPUT, and route
            // with an integer age gives EXECUTION.
            run("no_such_rule");
            fail();
        } catch (RulesException e) {
            assertEquals(RulesException.NOT_FOUND, e.getErrorCode());
        }
        try {
            run("discount", "grade", "A");
            fail();
        } catch (RulesException e) {
            assertEquals(RulesException.MISSING_INPUT, e.getErrorCode());
        }
        try {
            run("route", "age", 3);
            fail();
        } catch (RulesException e) {
            assertEquals(RulesException.EXECUTION, e.getErrorCode());
        }
    }

    @Test
    public void tellsTheInterrupterOfEachRuleAndTheCachePolicyOfEachUse() throws Exception {
        final List<String> calls = new ArrayList<String>();
        Map<String, Object> callctx = new HashMap<String, Object>();
        // The engine finds the interrupter in the call context under the Interrupter class name;
        // it only records calls and returns no cached rule.
        callctx.put(Interrupter.class.getName(), new Interrupter() {
            public Rule getExternalCache(IVM vm, String ruleCode) {
                calls.add("start " + ruleCode);
                return null;
            }

            public void addExternalCache(IVM vm, Rule rule) {
                calls.add("end " + rule.getID());
            }
        });
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("grade", "A");
        intf.execute("grade_rate", new com.vallevex.rulesclient.ioadaptor.map.MapItemProvider(in), null, RulesInterface.CODETYPE_NAME,
                null, null, null, callctx);
        // The calls nest: grade_rate (R003) starts, RATE_A starts and ends inside it, and then
        // R003 ends.
        assertEquals("[start R003, start RATE_A, end RATE_A, end R003]", calls.toString());

        // The MBean names quote their name value; after the run, RATE_A is first in the cache list
        // and its reference count is back to 0.
        CompositeData[] list = (CompositeData[]) mbs.invoke(new ObjectName("InnoRules:category=cache-policy,name=\"engine\""), "list",
                new Object[0], new String[0]);
        assertEquals("RATE_A", list[0].get("id"));
        assertEquals(Integer.valueOf(0), list[0].get("refcnt"));
        // The repository reports nine rules, and the cluster MBean has been registered as well.
        assertEquals(Integer.valueOf(9), mbs.getAttribute(new ObjectName("InnoRules:category=repository,name=\"rules\""), "RuleCount"));
        assertTrue(mbs.isRegistered(new ObjectName("InnoRules:category=irclient-cluster,name=\"rulesclient\"")));
    }

    @Test
    public void listsRulesReturnsAndVersions() throws Exception {
        ResultSet rules = intf.listRules(true);
        // listRules(true) returns seven rows.
        assertEquals(7, rules.getRowCount());
        ResultSet returns = intf.listReturns("R006", RulesInterface.CODETYPE_ID);
        // plan is read from the second row, so both first() and next() have to succeed.
        assertTrue(returns.first() && returns.next());
        assertEquals("plan", returns.getString(1));
        ResultSet versions = intf.listVersions("fee", RulesInterface.CODETYPE_NAME);
        assertTrue(versions.first());
        // Column 2 of the first version row of fee holds its date, 2026-01-01.
        assertEquals("2026-01-01", versions.getString(2));
    }
}
