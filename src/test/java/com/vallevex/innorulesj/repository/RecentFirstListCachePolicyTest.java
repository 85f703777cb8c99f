/*
 * Tests RecentFirstListCachePolicy, which keeps loaded rule versions in a list with the most
 * recently referenced first, each with a reference count, shown by getListElements as id:count.
 * Setup creates six rules, A to F, each with a version 1 holding TableRule data, and sets an upper
 * limit of 3 and a lower limit of 1 as repository properties that configure reads. Once the list
 * grows past the upper limit, unreferenced entries are unloaded from the tail down to the lower
 * limit. Referenced entries stay in the list, unload refuses them, and clear passes over them.
 */
package com.vallevex.innorulesj.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class RecentFirstListCachePolicyTest {

    private Repository repo;
    private RecentFirstListCachePolicy policy;

    @Before
    public void setUp() {
        repo = new Repository();
        for (String id : new String[] { "A", "B", "C", "D", "E", "F" }) {
            Rule rule = new Rule(id, id, "", 0, (byte) 1, "", false, false, false, false, 1);
            Version ver = new Version(rule, (short) 1, "2026-01-01", false, "", "");
            ver.setData(new TableRule());
            rule.addVersion(ver);
            repo.addRule(rule);
        }
        // The limit properties are keyed by the policy's full class name plus a suffix.
        repo.setProperty(RecentFirstListCachePolicy.class.getName() + ".upper-limit", "3");
        repo.setProperty(RecentFirstListCachePolicy.class.getName() + ".lower-limit", "1");
        policy = new RecentFirstListCachePolicy();
        policy.configure(repo);
    }

    private Version ver(String id) {
        return repo.getRuleByID(id).getVersion((short) 1);
    }

    /**
     * A reference followed by a dereference leaves the count at 0 but still moves the rule to the
     * head of the list.
     */
    private void use(String id) {
        policy.onReference(ver(id));
        policy.onDereference(ver(id));
    }

    private String list() {
        StringBuilder sb = new StringBuilder();
        for (Object[] e : policy.getListElements())
            sb.append(e[0]).append(':').append(e[1]).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void keepsMostRecentFirstAndShrinksToTheLowerLimit() {
        use("A");
        use("B");
        // C stays referenced, with count 1, for the rest of the test.
        policy.onReference(ver("C"));
        use("B");
        // Trace: A, then B in front of it, then C in front of both; using B again moves it to the
        // front, giving B, C, A.
        assertEquals("B:0 C:1 A:0", list());
        // D makes four entries, above the upper limit of 3. Walking from the tail, A and B have
        // count 0 and are unloaded; C is referenced and stays, so the list stops at two entries
        // rather than one.
        use("D");
        // over the upper limit: unreferenced rules are unloaded from the tail down to the lower one
        assertEquals("D:0 C:1", list());
        assertNull(ver("A").getData());
        assertNotNull(ver("C").getData());
        // unload refuses a rule while its count is above zero and leaves its data in place.
        assertFalse(policy.unload("C"));
        policy.onDereference(ver("C"));
        assertTrue(policy.unload("C"));
        assertNull(ver("C").getData());
        boolean[] results = new boolean[2];
        // results is filled position by position for the ids given; X is not in the list, so its
        // slot is false.
        policy.unload(new String[] { "D", "X" }, results);
        assertTrue(Arrays.equals(new boolean[] { true, false }, results));
    }

    @Test
    public void clearKeepsAConsistentListOfTheReferencedRules() {
        use("C");
        policy.onReference(ver("B"));
        policy.onReference(ver("A"));
        // clear returns false because B and A are still referenced, but it still unloads the
        // unreferenced C.
        assertFalse(policy.clear());
        assertNull(ver("C").getData());
        policy.onDereference(ver("B"));
        assertTrue(policy.unload("B"));
        assertEquals("A:1", list());
    }

    @Test
    public void shrinkingTheWholeListLeavesNoGhostBehind() {
        // D, the one kept, behind the unloaded E and F
        policy.onReference(ver("D"));
        use("E");
        use("F");
        // With these limits the three entries exceed the upper bound; the unreferenced E and F are
        // unloaded and the referenced D is kept.
        policy.setLimits(0, 1);
        assertEquals("D:1", list());
        policy.onDereference(ver("D"));
        assertTrue(policy.unload("D"));
        policy.onReference(ver("E"));
        // Only E is listed, so no entry for the unloaded D lingers in the list.
        assertEquals("E:1", list());
    }
}
