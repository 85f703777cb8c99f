package com.vallevex.innorulesj.repository.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vallevex.innorulesj.export.xml.XMLExporter;
import com.vallevex.innorulesj.export.xml.XMLLoader;
import com.vallevex.innorulesj.repository.CallbackRule;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.Loader;
import com.vallevex.innorulesj.repository.LoopRule;
import com.vallevex.innorulesj.repository.Repository;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.VariableRule;
import com.vallevex.innorulesj.suite.RuleSuiteManager;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTable;
import com.vallevex.innorulesj.suite.decisiontable.DecisionTableSuite;

import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Iterator;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleDatabaseTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JdbcDataSource ds;
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		RuleSuiteManager.add(8, new DecisionTableSuite());
		ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:ruledbtest;DB_CLOSE_DELAY=-1");
		conn = ds.getConnection();
		run("/sql/rules.sql");
		run("/sql/rules-data.sql");
	}

	@After
	public void tearDown() throws Exception {
		conn.createStatement().execute("DROP ALL OBJECTS");
		conn.close();
		RuleSuiteManager.remove(8);
	}

	private void run(String resource) throws Exception {
		RunScript.execute(conn, new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8"));
	}

	static Repository load(Loader loader) {
		Repository repo = new Repository();
		repo.setProperty("LOAD.VERSION", "ALL");
		repo.setLoader(loader);
		loader.loadAll(repo);
		return repo;
	}

	private static Object data(Repository repo, String id) {
		return repo.getRuleByID(id).getVersion((short) 1).getData();
	}

	@Test
	public void exportedRulesOfEachTypeLoadBackFromTheXML() throws Exception {
		File xml = tmp.newFile("rules.xml");
		new XMLExporter().export(conn, xml.getPath(), 0);
		XMLLoader xmlLoader = new XMLLoader();
		xmlLoader.setProperty("XML.URI", xml.toURI().toString());
		xmlLoader.initialize();
		Repository fromXML = load(xmlLoader);
		Repository fromDB = load(new JDBCLoader(ds));

		assertEquals(8, fromXML.getRules().size());
		Iterator<Rule> db = fromDB.getRules().values().iterator();
		for (Iterator<Rule> itr = fromXML.getRules().values().iterator(); itr.hasNext();)
			assertEquals(db.next(), itr.next());
		for (Repository repo : new Repository[] { fromXML, fromDB }) {
			assertEquals("20261201000000", repo.getProperty("TIMESTAMP"));
			assertEquals("cust", repo.getItemAlias("I003"));
			assertEquals("a < b & c", repo.getRuleByID("R001").getVersion((short) 1).getOptions().get("note"));
			assertEquals("dsname=jdbc/rules", repo.getDBInfoByID((short) 1).getConnectionString());
			TableRule tr = (TableRule) data(repo, "R001");
			assertEquals("grade == 'A'", tr.cases.get(1).conditions.get(0).expr.text);
			assertEquals("0", tr.cases.get(2).expr.text);
			DBAccessRule dr = (DBAccessRule) data(repo, "R002");
			assertEquals(DBAccessRule.BIND, dr.sql.elements.get(1).type);
			assertEquals("0", dr.defaultExpression.expr.text);
			VariableRule vr = (VariableRule) data(repo, "R003");
			assertEquals("[RATE_A, RATE_B]", vr.branches.toString());
			assertNotNull(vr.data);
			assertEquals("I004", ((LoopRule) data(repo, "R004")).items.get(0).id);
			assertEquals("[sent]", ((CallbackRule) data(repo, "R005")).outputs.toString());
			DecisionTable dt = (DecisionTable) data(repo, "R006");
			assertEquals("age", dt.nonkeyExpressions.get(0).expr.text);
			assertEquals(2, dt.rows.size());
			assertNotNull(dt.defaultExpression.data);
			FlowRule fr = (FlowRule) data(repo, "R007");
			assertEquals(6, fr.getNodes().size());
			assertEquals("'main desk'", ((FlowRule.ReturnNode) fr.getNode(6)).results.get(0).text);
		}
		assertEquals("[fee, plan]", fromDB.getReturnNameArray(fromDB.getRuleByID("R006")).toString());
		assertTrue(fromDB.getRuleByID("R001").getVersion((short) 2).isError());
	}
}
