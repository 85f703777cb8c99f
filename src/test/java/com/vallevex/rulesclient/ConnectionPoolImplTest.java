/*
 * These tests exercise ConnectionPoolImpl on two servers, c@0 and c@1, each made by
 * TestInterfaceFactory. Adding a name to TestInterfaceFactory.down makes that server fail.
 * tearDown clears that set and closes the pool, so no state carries into the next test.
 */
package com.vallevex.rulesclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ConnectionPoolImplTest {

	/**
	 * kv holds key/value pairs in turn and must have even length; each pair adds to or overrides
	 * the defaults. SVR1 is named c@0 and SVR2 c@1.
	 */
	private static Properties props(String... kv) {
		Properties p = new Properties();
		p.setProperty("SVRCNT", "2");
		for (int i = 1; i <= 2; i++) {
			p.setProperty("SVR" + i + ".NAME", "c@" + (i - 1));
			p.setProperty("SVR" + i + ".INTERFACEFACTORYCLASS", TestInterfaceFactory.class.getName());
		}
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Returns column 1 of the answer, which names the server that served the connection.
	 */
	private static String server(RulesInterface conn) throws RulesException {
		ResultSet rs = conn.execute(new RuleReq("r", null), RulesInterface.CODETYPE_ID);
		rs.first();
		return rs.getString(1);
	}

	private ConnectionPoolImpl pool;

	@After
	public void tearDown() {
		TestInterfaceFactory.down.clear();
		if (pool != null) pool.close();
	}

	@Test(timeout = 10000)
	public void exhaustedEntryBlocksUpToMaxWaitOrFailsAtOnceAndClosedHandlesComeBack() throws Exception {
		// MAXACTIVE 1 with MAXWAIT 200 makes the second getConnection block at least 200 ms and
		// then fail with "Timed out".
		pool = new ConnectionPoolImpl("c", props("SVR1.MAXACTIVE", "1", "SVR1.MAXWAIT", "200"), getClass().getClassLoader(), null);
		RulesInterface conn = pool.getConnection();
		long start = System.currentTimeMillis();
		try {
			pool.getConnection();
			fail();
		} catch (RulesException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Timed out"));
			assertTrue(System.currentTimeMillis() - start >= 200);
		}
		conn.close();
		assertTrue(conn.isClosed());
		// A closed handle is no longer available, and executing on it fails with CONNECTION.
		assertFalse(conn.available());
		try {
			conn.execute(new RuleReq("r", null), 0);
			fail();
		} catch (RulesException e) {
			assertEquals(RulesException.CONNECTION, e.getErrorCode());
		}
		RulesInterface again = pool.getConnection();
		assertEquals("c@0", server(again));
		pool.close();

		// WHENEXHAUSTEDACTION "fail" makes the exhausted pool fail with "exhausted" at once, in
		// under 200 ms.
		pool = new ConnectionPoolImpl("c", props("SVR1.MAXACTIVE", "1", "WHENEXHAUSTEDACTION", "fail"), getClass().getClassLoader(), null);
		pool.getConnection();
		start = System.currentTimeMillis();
		try {
			pool.getConnection();
			fail();
		} catch (RulesException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exhausted"));
			assertTrue(System.currentTimeMillis() - start < 200);
		}
	}

	@Test
	public void failedEntryGivesWayToTheNextAndIsTriedAgainAfterTheInterval() throws Exception {
		pool = new ConnectionPoolImpl("c", props("RECOVERYCHECKINTERVAL", "100"), getClass().getClassLoader(), null);
		RulesInterface conn = pool.getConnection();
		assertEquals("c@0", server(conn));
		conn.close();
		// the idle connection fails its check and no new one can be made
		TestInterfaceFactory.down.add("c@0");
		assertEquals("c@1", server(pool.getConnection()));
		TestInterfaceFactory.down.clear();
		// Within RECOVERYCHECKINTERVAL (100) the pool stays on c@1 even though c@0 is back; after
		// the 150 ms sleep it returns to c@0.
		assertEquals("c@1", server(pool.getConnection()));
		Thread.sleep(150);
		assertEquals("c@0", server(pool.getConnection()));
		TestInterfaceFactory.down.add("c@1");
		TestInterfaceFactory.down.add("c@0");
		try {
			pool.getConnection();
			fail();
		} catch (RulesException e) {
			// With both servers down, getConnection fails with "No server".
			assertTrue(e.getMessage(), e.getMessage().contains("No server"));
		}
		pool.close();

		pool = new ConnectionPoolImpl("c", props("AUTORECOVERY", "no", "RECOVERYCHECKINTERVAL", "0"), getClass().getClassLoader(), null);
		// c@0 is still in down from above, so this new pool starts on c@1. With AUTORECOVERY "no"
		// it stays there even after c@0 comes back.
		TestInterfaceFactory.down.remove("c@1");
		assertEquals("c@1", server(pool.getConnection()));
		TestInterfaceFactory.down.clear();
		assertEquals("c@1", server(pool.getConnection()));
	}

	@Test
	public void missingFactoryClassIsNamedInTheError() {
		// Cleared first so that only factories destroyed by this failed construction are counted.
		TestInterfaceFactory.destroyed.clear();
		Properties p = props();
		p.setProperty("SVR2.INTERFACEFACTORYCLASS", "no.such.Factory");
		try {
			new ConnectionPoolImpl("c", p, getClass().getClassLoader(), null);
			fail();
		} catch (RulesException e) {
			// The construction fails on SVR2's class, and the error names that class.
			assertTrue(e.getMessage(), e.getMessage().contains("no.such.Factory"));
			// the factory made before it is destroyed
			assertTrue(TestInterfaceFactory.destroyed.contains("c@0"));
		}
	}
}
