/*
 * Tests SQLProcessorImpl.processSQL against a named H2 in-memory table of three rows, one of them
 * holding nulls, which is rebuilt before each test and dropped when tearDown closes the only
 * connection. Queries are checked for one result column per return type, for null cells turned
 * into empty values, and for bound parameters and a row limit. Updates are checked for their
 * affected-row count under auto-commit, and for being refused with the table left unchanged once
 * auto-commit is off.
 */
package com.vallevex.innorulesj.engine.dr.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.runtime.MOValue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLProcessorImplTest {

    private Connection conn;

    /**
     * Builds a rule whose return count is the number of type bytes given, so each byte is the type
     * of one return; the other constructor arguments are fixed.
     */
    private static Rule rule(byte... types) {
        Rule rule = new Rule("R", "r", "", 0, (byte) 2, "", false, false, false, false, types.length);
        rule.setReturnTypes(types);
        return rule;
    }

    @Before
    public void setUp() throws Exception {
        // A named mem database without DB_CLOSE_DELAY lives only while a connection is open, so
        // closing it in tearDown gives each test a fresh table.
        conn = DriverManager.getConnection("jdbc:h2:mem:sqlprocessor");
        conn.createStatement().execute("CREATE TABLE T (N INT, S VARCHAR(10), B BOOLEAN)");
        conn.createStatement().execute("INSERT INTO T VALUES (1, 'a', TRUE), (2, NULL, NULL), (3, 'c', FALSE)");
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    @Test
    public void queryGivesAColumnPerReturnWithNullsAsEmptyValuesUpToTheRowLimit() {
        // Binding 2.0 to the parameter with no limit (-1) returns rows N=2 and N=3. Row 0 is N=2,
        // whose S and B are both NULL, so the string column reads "" and the boolean column reads
        // FALSE.
        MOValue mo = new SQLProcessorImpl().processSQL(rule((byte) 1, (byte) 2, (byte) 3), conn, -1,
                "SELECT N, S, B FROM T WHERE N >= ? ORDER BY N", Arrays.asList((Object) Double.valueOf(2)), 0, true);
        assertEquals(2, mo.getRowCount());
        assertEquals("", mo.getColumn(1).get(0));
        assertEquals(Boolean.FALSE, mo.getColumn(2).get(0));
        // A limit of 1 on a query that matches three rows keeps only the first row.
        mo = new SQLProcessorImpl().processSQL(rule((byte) 1), conn, 1, "SELECT N FROM T ORDER BY N", Collections.EMPTY_LIST, 0, false);
        assertEquals(1, mo.getRowCount());
        try {
            new SQLProcessorImpl().processSQL(rule((byte) 1), conn, -1, "SELECT N, S FROM T", Collections.EMPTY_LIST, 0, false);
            fail();
        } catch (RuleRuntimeException e) {
            // two columns for one return
        }
    }

    @Test
    public void updateGivesItsCountOnlyUnderAutoCommit() throws Exception {
        // N < 3 matches rows 1 and 2, so the single return column carries the count as the Double
        // 2.0.
        MOValue mo = new SQLProcessorImpl().processSQL(rule((byte) 1), conn, -1, "UPDATE T SET S = 'x' WHERE N < 3", Collections.EMPTY_LIST, 0, false);
        assertEquals(Double.valueOf(2), mo.getColumn(0).get(0));
        conn.setAutoCommit(false);
        try {
            new SQLProcessorImpl().processSQL(rule((byte) 1), conn, -1, "DELETE FROM T", Collections.EMPTY_LIST, 0, false);
            fail();
        } catch (RuleRuntimeException e) {
            // refused, and rolled back
        }
        // A count of three rows afterwards shows that none of the refused DELETE took effect.
        conn.setAutoCommit(true);
        java.sql.ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM T");
        rs.next();
        assertEquals(3, rs.getInt(1));
    }
}
