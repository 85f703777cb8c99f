/*
 * Drives BuilderServiceImpl.change on an in-memory H2 rule database that the builder reaches
 * through a JNDI binding. A chain of rule-change listeners is set up from class names and
 * properties. Plain and Recorder append to one static event list, so each test can assert the
 * order of the prepare, changed and rollback calls. state() reads the TIMESTAMP row, the row count
 * of RULES190, the TIMESTAMP in the exported XML file and whether a .bak file exists, so the
 * database and the file are checked together after a commit or a rollback.
 */
package com.vallevex.innorulesj.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.export.xml.XMLExportListener;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rule change of BuilderServiceImpl on an H2 rule database, with recording listeners and the
 * rule-XML export listener.
 */
public class BuilderServiceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because the builder instantiates the listeners from class names; it is cleared in
     * setUp and again before each change.
     */
    static final List<String> events = new ArrayList<String>();
    /**
     * Read only by the listener named C, so its answer can be switched between changes on the same
     * builder.
     */
    static String answerOfC;

    /** Records its calls; answers as its "answer" parameter says (true, false, throw, or C's). */
    public static class Plain implements RuleChangeListener {
        String name;
        String answer;

        public void init(BuilderService builder, Properties params) {
            name = params.getProperty("name");
            // Without an "answer" parameter the listener agrees to the change.
            answer = params.getProperty("answer", "true");
        }

        public void destroy(BuilderService builder) {
        }

        public boolean onPrepareChange(String clazz, Collection items, Connection conn, boolean ignoreError, Collection warnings) throws BuilderException {
            events.add("prepare " + name);
            // C's answer comes from the static field, so one builder serves all three cases.
            String answer = name.equals("C") ? answerOfC : this.answer;
            if (answer.equals("throw")) throw new BuilderException(name + " fails");
            if (answer.equals("false")) warnings.add(name + " says no");
            // parseBoolean gives true only for "true" (case ignored); "throw" has already left by
            // this point.
            return Boolean.parseBoolean(answer);
        }

        public void onChanged(String clazz, Collection items, Collection warnings) {
            events.add("changed " + name);
        }
    }

    /**
     * Only RuleChangeListenerEx implementations get rollbackChange, which is why the Plain
     * listener B never shows a rollback in the expected events.
     */
    public static class Recorder extends Plain implements RuleChangeListenerEx {
        public void rollbackChange(Collection warnings) {
            events.add("rollback " + name);
        }
    }

    private Context jndi;
    private Connection db;
    private File xml;

    @Before
    public void setUp() throws Exception {
        events.clear();
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
        // builder's connections see the same data as db.
        ds.setURL("jdbc:h2:mem:builderimpl;DB_CLOSE_DELAY=-1");
        db = ds.getConnection();
        RunScript.execute(db, new InputStreamReader(getClass().getResourceAsStream("/sql/rules.sql"), "UTF-8"));
        // Seeds system DEV with timestamp T0, which is the "T0 0 T0 false" baseline that state()
        // reports while nothing has committed.
        db.createStatement().execute("INSERT INTO RULES010 VALUES ('SYSTEM', 'DEV'), ('TIMESTAMP', 'T0')");
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallevex.utility.jndi.IrInitialContextFactory");
        jndi = new InitialContext(env);
        // rebind replaces any binding that is left under this name.
        jndi.rebind("test/builderimpl", ds);
        xml = new File(tmp.getRoot(), "DEV.xml");
    }

    @After
    public void tearDown() throws Exception {
        jndi.unbind("test/builderimpl");
        // The database outlives the connection, so DROP ALL OBJECTS empties it before the next
        // test runs the script again.
        db.createStatement().execute("DROP ALL OBJECTS");
        db.close();
    }

    private static Option.ClassProperties listener(Class<?> c, String... params) {
        Properties props = new Properties();
        // Parameters are read as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) props.setProperty(params[i], params[i + 1]);
        return new Option.ClassProperties(c.getName(), props);
    }

    private BuilderServiceImpl builder(final Option.ClassProperties... listeners) throws Exception {
        BuilderServiceImpl builder = new BuilderServiceImpl(new Option() {
            public String getName() { return "test"; }
            public String getProperty(String name) { return null; }
            public Option.System getDevSystem() { return new Option.System(null, "test/builderimpl", "c", false, false); }
            public Option.System getProdSystem() { return null; }
            // The listeners are handed over in the order given, and the expected prepare events
            // follow that order.
            public Iterator<ClassProperties> getRuleChangeListeners() { return Arrays.asList(listeners).iterator(); }
        });
        builder.initialize();
        return builder;
    }

    private String change(BuilderService builder, Collection<String> warnings) throws BuilderException {
        events.clear();
        // Changes the single RULE entry R1 on DEV as user tester; the result reads, for example,
        // "false [prepare A, prepare B, prepare C, rollback C, rollback A]".
        boolean done = builder.change("DEV", Arrays.asList(new RuleChangeEntry("RULE", "R1")), "tester", null, false, warnings);
        return done + " " + events;
    }

    private String state() throws Exception {
        ResultSet rs = db.createStatement().executeQuery("SELECT R01_2, (SELECT COUNT(*) FROM RULES190) FROM RULES010 WHERE R01_1 = 'TIMESTAMP'");
        rs.next();
        // The regex keeps only the text between TIMESTAMP"> and the next <; readAllBytes throws if
        // the XML file does not exist.
        String fileTimestamp = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replaceAll("(?s).*TIMESTAMP\">([^<]*)<.*", "$1");
        // For example, "T0 0 T0 false": database timestamp, RULES190 row count, file timestamp,
        // and whether the backup exists.
        return rs.getString(1) + " " + rs.getInt(2) + " " + fileTimestamp + " " + new File(xml.getPath() + ".bak").exists();
    }

    @Test
    public void listenersAroundTheCommitAndTheirRollbacks() throws Exception {
        BuilderServiceImpl builder = builder(listener(Recorder.class, "name", "A"), listener(Plain.class, "name", "B"),
                listener(XMLExportListener.class, "file-path-DEV", xml.getPath()), listener(Recorder.class, "name", "C"));
        try {
            ArrayList<String> warnings = new ArrayList<String>();
            // a listener that throws is not rolled back; those before it are, the last first
            answerOfC = "throw";
            try {
                change(builder, warnings);
                fail();
            } catch (BuilderException e) {
                assertEquals("C fails", e.getMessage());
            }
            // C threw, so C itself gets no rollback; B is a Plain listener, which leaves only A.
            assertEquals("[prepare A, prepare B, prepare C, rollback A]", events.toString());
            // Neither the database nor the file changed, and no backup file is left behind.
            assertEquals("T0 0 T0 false", state());
            // one that answers false is rolled back too
            answerOfC = "false";
            // A listener that answers false is rolled back like the others, from the last one back
            // to the first.
            assertEquals("false [prepare A, prepare B, prepare C, rollback C, rollback A]", change(builder, warnings));
            assertEquals(Arrays.asList("C says no"), warnings);
            assertEquals("T0 0 T0 false", state());
            assertEquals("T0", builder.getTimestamp("DEV"));
            // committed: the export in the transaction saw the new TIMESTAMP
            answerOfC = "true";
            assertEquals("true [prepare A, prepare B, prepare C, changed A, changed B, changed C]", change(builder, warnings));
            String timestamp = builder.getTimestamp("DEV");
            assertNotEquals("T0", timestamp);
            // The new timestamp shows in both the database and the file, RULES190 gains one row,
            // and the backup is gone.
            assertEquals(timestamp + " 1 " + timestamp + " false", state());
        } finally {
            builder.destroy();
        }
    }

    @Test
    public void aFailedBackupLeavesTheRuleFile() throws Exception {
        BuilderServiceImpl builder = builder(listener(XMLExportListener.class, "file-path-DEV", xml.getPath()));
        try {
            // the backup cannot be made where a directory that is not empty stands
            File bak = new File(xml.getPath() + ".bak");
            // Creating bak/x turns the .bak path into a directory that is not empty.
            assertTrue(new File(bak, "x").mkdirs());
            ArrayList<String> warnings = new ArrayList<String>();
            // The export listener is the only listener here, so no events are recorded; the
            // refusal shows up as false and a warning.
            assertEquals("false []", change(builder, warnings));
            assertEquals(Arrays.asList("Can not make the backup file."), warnings);
            // The rule file still holds T0, and the .bak directory is still there.
            assertEquals("T0 0 T0 true", state());
        } finally {
            builder.destroy();
        }
    }
}
