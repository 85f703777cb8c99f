/*
 * Tests XMLLoader by loading rule XML into a Repository through the load helper. That helper
 * points the loader at a URI, initializes it, and gives the repository a JNDI factory, a provider
 * URL and a LOAD.VERSION mode. Class setup registers the decision-table suite as type 8 and binds
 * an H2 data source as jdbc/rules in the context named xmlloadertest, and class teardown undoes
 * both. The tests cover the example file with each rule type compiled, edge cases the exporter
 * leaves out, lazy loading under NONE, and the error raised for a missing file.
 */
package com.vallevex.innorulesj.export.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.CAST;
import com.vallevex.innorulesj.engine.vm.compiler.v1.instructions.VARIABLERULE;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.CallbackRule;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.LoopRule;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.VariableRule;
import com.vallevex.innorulesj.suite.RuleSuiteManager;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTable;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite;
import com.vallevex.utility.jdbc.JDBCDataSource;
import com.vallevex.utility.jndi.IrInitialContextFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLLoaderTest {

    private static Context ctx;

    @BeforeClass
    public static void setUp() throws Exception {
        // The suite registry is static, so it is filled once for the class and emptied in tearDown
        // to leave it as it was found.
        RuleSuiteManager.add(8, new DecisionTableSuite());
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, IrInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, "xmlloadertest");
        ctx = new InitialContext(env);
        Properties ds = new Properties();
        ds.setProperty("url", "jdbc:h2:mem:xmlloadertest");
        // load gives the repository this same factory class and provider URL, which is what the
        // data-source check in the first test relies on.
        ctx.rebind("jdbc/rules", new JDBCDataSource(ds));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ctx.unbind("jdbc/rules");
        RuleSuiteManager.remove(8);
    }

    /**
     * The loader must be initialized before it is handed over, and the repository is initialized
     * last. With "ALL" every version is loaded and compiled up front; with "NONE" version data
     * stays empty until it is first requested.
     */
    static Repository load(String uri, String loadVersion) {
        XMLLoader loader = new XMLLoader();
        loader.setProperty("XML.URI", uri);
        loader.initialize();
        Repository repo = new Repository();
        repo.setProperty("JNDI.FACTORYCLASS", IrInitialContextFactory.class.getName());
        repo.setProperty("JNDI.PROVIDERURL", "xmlloadertest");
        repo.setProperty("LOAD.VERSION", loadVersion);
        repo.setLoader(loader);
        repo.initialize();
        return repo;
    }

    private static Object data(Repository repo, String id) {
        // Every check reads version 1 of the rule.
        return repo.getRuleByID(id).getVersion((short) 1).getData();
    }

    @Test
    public void loadsEveryRuleTypeOfTheExampleCompiled() {
        // The path is resolved against the working directory, so the test must run from the
        // project root.
        Repository repo = load(new File("conf/rules.xml").toURI().toString(), "ALL");
        assertEquals("DEV", repo.getProperty("SYSTEM"));
        assertEquals(9, repo.getRules().size());
        assertEquals("age", repo.getItemName("I001"));

        TableRule tr = (TableRule) data(repo, "R001");
        assertEquals(3, tr.cases.size());
        // A non-null data field means the condition's expression was compiled, not merely kept as
        // text.
        assertNotNull(tr.cases.get(0).conditions.get(0).expr.data);
        DBAccessRule dr = (DBAccessRule) data(repo, "R002");
        assertEquals(DBAccessRule.BIND, dr.sql.elements.get(1).type);
        assertNotNull(dr.sql.elements.get(1).expr.data);
        Object[] vr = (Object[]) ((VariableRule) data(repo, "R003")).data;
        // The VARIABLERULE instruction may sit third or fourth from the end of the compiled code,
        // and either position passes.
        assertTrue(vr[vr.length - 3] instanceof VARIABLERULE || vr[vr.length - 4] instanceof VARIABLERULE);
        assertNotNull(((LoopRule) data(repo, "R004")).result.expr.data);
        assertEquals("to", ((CallbackRule) data(repo, "R005")).inputs.get(0).name);
        // loadAll compiles decision tables as the lazy path does
        DecisionTable dt = (DecisionTable) data(repo, "R006");
        assertNotNull(dt.defaultExpression.data);
        assertNotNull(dt.keyExpressions.get(0).expr.data);
        FlowRule fr = (FlowRule) data(repo, "R007");
        assertEquals(6, fr.getNodes().size());
        assertNotNull(repo.getDataSource((short) 1));
        // The return names of R006 come back in their declared order.
        assertEquals(java.util.Arrays.asList("fee", "plan"), repo.getReturnNameArray(repo.getRuleByID("R006")));
    }

    @Test
    public void loadsWhatTheExporterLeavesOutAndCastsLoopItemsByTheirItem() {
        Repository repo = load(XMLLoaderTest.class.getResource("/rules/edge-cases.xml").toString(), "ALL");
        // a variable rule without branches, a decision table without return sets and with column 64
        assertTrue(((VariableRule) data(repo, "VR")).branches.isEmpty());
        // A key column of 64 is kept as it is written in the file.
        assertEquals(64, ((DecisionTable) data(repo, "DT")).keyExpressions.get(0).column);
        // the loop item I1 is a string, so its value is cast to a string, not to the rule's number
        Object[] code = (Object[]) ((LoopRule) data(repo, "LR")).items.get(0).expr.data;
        // The cast is the last instruction of the loop item's compiled code, and its type is
        // checked against the item's own type.
        assertEquals(2, ((CAST) code[code.length - 1]).getType().getType());
    }

    @Test
    public void loadsVersionsWhenFirstUsed() {
        Repository repo = load(XMLLoaderTest.class.getResource("/rules/edge-cases.xml").toString(), "NONE");
        // Under NONE, version 1 of DT carries no data until it is requested.
        assertNull(data(repo, "DT"));
        // Looking a version up by date loads the version in effect on that date and compiles it at
        // that point.
        DecisionTable dt = (DecisionTable) repo.getVersion("DT", "2026-06-01").getData();
        assertNotNull(dt.defaultExpression.data);
        // A date earlier than every version of DT yields null rather than an error.
        assertNull(repo.getVersion("DT", "2025-12-31"));
    }

    @Test
    public void aWrongUriIsAClearError() {
        XMLLoader loader = new XMLLoader();
        loader.setProperty("XML.URI", new File("conf/no-such-rules.xml").toURI().toString());
        try {
            // initialize already opens the URI, so a missing file fails here rather than later
            // during loading.
            loader.initialize();
            fail();
        } catch (RuleRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("IOException while opening rule XML"));
        }
    }
}
