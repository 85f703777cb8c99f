/*
 * Tests the JDBC side of the rule repository against an H2 in-memory database that is built before
 * each test from the schema and sample-data scripts and emptied afterwards. The XML export is
 * written to a temporary file and loaded back through XMLLoader, then compared with the same
 * database loaded through JDBCLoader. Further tests drive the Verifier and XMLExporter command
 * lines, the lenient JNDI context, the older decision-table writer, and the XML importer together
 * with the DB-info and system-property loaders. The decision-table suite is registered as type 8
 * around each test.
 */
package com.vallevex.innorulesj.repository.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.export.xml.DecisionTable2XML;
import com.vallevex.innorulesj.export.xml.InitialContextFactoryImpl;
import com.vallevex.innorulesj.export.xml.Verifier;
import com.vallevex.innorulesj.export.xml.XMLExporter;
import com.vallevex.innorulesj.export.xml.XMLLoader;
import com.vallevex.innorulesj.imp.xml.XMLImporter;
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
import com.vallevex.utility.initializer.InitializerChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RuleDatabaseTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JdbcDataSource ds;
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		RuleSuiteManager.add(8, new DecisionTableSuite());
		// DB_CLOSE_DELAY=-1 keeps the database alive while no connection is open, so the Verifier
		// can reach the same data through the plain URL jdbc:h2:mem:ruledbtest.
		ds = ds("jdbc:h2:mem:ruledbtest;DB_CLOSE_DELAY=-1");
		conn = ds.getConnection();
		run(conn, "/sql/rules.sql");
		run(conn, "/sql/rules-data.sql");
	}

	private static JdbcDataSource ds(String url) {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		return ds;
	}

	@After
	public void tearDown() throws Exception {
		// Because the database outlives its connections, dropping every object is what resets it
		// for the next test.
		conn.createStatement().execute("DROP ALL OBJECTS");
		conn.close();
		RuleSuiteManager.remove(8);
	}

	private static void run(Connection conn, String resource) throws Exception {
		// The scripts are read from the class path as UTF-8.
		RunScript.execute(conn, new InputStreamReader(RuleDatabaseTest.class.getResourceAsStream(resource), "UTF-8"));
	}

	private File export() throws Exception {
		File xml = tmp.newFile("rules.xml");
		new XMLExporter().export(conn, xml.getPath(), 0);
		return xml;
	}

	/**
	 * loadAll is called directly, without repo.initialize, with LOAD.VERSION set to ALL so every
	 * version is loaded.
	 */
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
		File xml = export();
		XMLLoader xmlLoader = new XMLLoader();
		xmlLoader.setProperty("XML.URI", xml.toURI().toString());
		xmlLoader.initialize();
		Repository fromXML = load(xmlLoader);
		Repository fromDB = load(new JDBCLoader(ds));

		assertEquals(8, fromXML.getRules().size());
		// The two rule maps are walked in step, so the comparison relies on both yielding rules in
		// the same order and on Rule.equals.
		Iterator<Rule> db = fromDB.getRules().values().iterator();
		for (Iterator<Rule> itr = fromXML.getRules().values().iterator(); itr.hasNext();)
			assertEquals(db.next(), itr.next());
		for (Repository repo : new Repository[] { fromXML, fromDB }) {
			assertEquals("20261201000000", repo.getProperty("TIMESTAMP"));
			// The alias and the option key and value contain &, < and >, so these checks show that
			// XML escaping survives the round trip.
			assertEquals("c&c", repo.getItemAlias("I003"));
			assertEquals("a < b & c", repo.getRuleByID("R001").getVersion((short) 1).getOptions().get("<note>"));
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
		// The return names and the error flag of version 2 are checked only on the database-loaded
		// repository.
		assertEquals("[fee, plan]", fromDB.getReturnNameArray(fromDB.getRuleByID("R006")).toString());
		assertTrue(fromDB.getRuleByID("R001").getVersion((short) 2).isError());
	}

	@Test
	public void theVerifierPassesOnTheExportAndNamesTheFirstRuleThatDiffers() throws Exception {
		// Parameters take the -name=value form, here with an empty user and password.
		String[] args = { "-driver=org.h2.Driver", "-url=jdbc:h2:mem:ruledbtest", "-uid=", "-pwd=", "-xml=" + export().toURI() };
		// both repositories, the database's on the default JDBCLoader, come from RepositoryInitializer
		Verifier.main(args);
		// Renaming R005 in the database makes it differ from the exported XML, so the second run
		// throws an error that names that rule.
		conn.createStatement().execute("UPDATE RULES200 SET R20_2 = 'notify2' WHERE R20_1 = 'R005'");
		try {
			Verifier.main(args);
			fail();
		} catch (Exception e) {
			assertEquals("ERROR. RULE: R005", e.getMessage());
		} finally {
			// main leaves its initializer chain in the static field theOne, which is reached
			// through reflection and destroyed after each run.
			Field chain = Verifier.class.getDeclaredField("theOne");
			chain.setAccessible(true);
			((InitializerChain) chain.get(null)).destroy();
		}
	}

	@Test
	public void theVerifierAsksForEachMissingParameterInTurnWithoutAConsole() throws Exception {
		// The driver and the password are left out, so main asks for each of them on System.in in
		// turn.
		String[] args = { "-url=jdbc:h2:mem:ruledbtest", "-uid=", "-xml=" + export().toURI() };
		InputStream in = System.in;
		// the driver, then an empty line for the password's default
		System.setIn(new ByteArrayInputStream("org.h2.Driver\n\n".getBytes("UTF-8")));
		try {
			Verifier.main(args);
		} finally {
			// System.in is restored even when main fails, so later tests read the real input.
			System.setIn(in);
			Field chain = Verifier.class.getDeclaredField("theOne");
			chain.setAccessible(true);
			((InitializerChain) chain.get(null)).destroy();
		}
	}

	@Test
	public void aClosedLenientContextLeavesTheSharedOneOfItsUrlOpen() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
		env.put(Context.PROVIDER_URL, "ruledbtest");
		// Closing one context for this URL must not close the shared one: a second context can
		// still look up a name that was never bound and gets a DataSource back.
		new InitialContext(env).close();
		assertTrue(new InitialContext(env).lookup("jdbc/unbound") instanceof DataSource);
	}

	@Test
	public void theOldDecisionTableWriterTakesATableWithoutReturnSetsAndWithNoRowOrOne() throws Exception {
		// The inserted decision table has key and non-key columns but no rows. The first pass
		// exports it with no rows, then one row is inserted, so the second pass sees one; neither
		// pass writes return-sets.
		conn.createStatement().execute("INSERT INTO RULES400 VALUES (0, 'DT', 1, 3, 1, 2, 'grade', ' ', 'K,N,N,>,<', ' ', ' ')");
		for (int rows = 0; rows < 2; rows++) {
			StringBuilder buff = new StringBuilder();
			new DecisionTable2XML().export(buff, conn, "DT", (short) 1);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(buff.toString())));
			assertEquals(0, doc.getElementsByTagName("return-sets").getLength());
			assertEquals(rows, doc.getElementsByTagName("row").getLength());
			conn.createStatement().execute("INSERT INTO RULES410 VALUES (0, 'DT', 1, 3, 1, 0, 1, 'A', 'N')");
		}
	}

	@Test
	public void theImportStoresPropertiesAndDBInfosWithTheirConnectionProperties() throws Exception {
		Connection empty = ds("jdbc:h2:mem:ruledbimport").getConnection();
		try {
			run(empty, "/sql/rules.sql");
			// The url value holds &amp; in the XML, which is stored and read back as a plain &.
			String xml = "<repository><properties><property name=\"SYSTEM\">DEV</property></properties><dbinfos>"
					+ "<dbinfo id=\"3\" name=\"crm\"><property name=\"url\">jdbc:h2:mem:crm;A=1&amp;2</property>"
					+ "<property name=\"username\">sa</property></dbinfo></dbinfos></repository>";
			new XMLImporter().importXML(new ByteArrayInputStream(xml.getBytes("UTF-8")), empty);
			Repository repo = new Repository();
			// DB infos are loaded for the system DEV, the value the import stored as SYSTEM.
			LoadAllDBInfos.load(repo, empty, "DEV");
			Properties props = repo.getDBInfoByID((short) 3).getConnectionProperties();
			assertEquals("jdbc:h2:mem:crm;A=1&2", props.getProperty("url"));
			assertEquals("sa", props.getProperty("username"));
			assertEquals("DEV", LoadSystemProperty.load(empty).getProperty("SYSTEM"));
		} finally {
			empty.close();
		}
	}

	@Test
	public void theExporterNamesAMissingDriver() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is replaced with an auto-flushing stream so the exporter's message can be
		// captured.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			XMLExporter.main(new String[] { "-driver", "no.such.Driver", "-url", "jdbc:h2:mem:x", "-uid", "sa", "-pwd", "", "-out",
					new File(tmp.getRoot(), "x.xml").getPath() });
		} finally {
			System.setErr(err);
		}
		// main reports the missing driver on System.err and returns normally instead of throwing.
		assertEquals("JDBC Driver class is not found: no.such.Driver", out.toString("UTF-8").trim());
	}
}
