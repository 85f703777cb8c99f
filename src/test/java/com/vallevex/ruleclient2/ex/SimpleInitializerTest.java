/*
 * These tests check that SimpleInitializer, called directly, and ServletInitializer, at web-app
 * start, build the clusters of a client file whose pools use TestInterfaceFactory. ClusterManager
 * hands out connections to those clusters until they are removed. The ${cb.class} placeholder
 * resolves against the given properties in the direct case and against a system property in the
 * servlet case.
 */
package com.vallevex.ruleclient2.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.TestInterfaceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleInitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A client file with the cluster and a second one that has no pools.
	 */
	static File clusters(File file, String name) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("<irclient-clusters><irclient-cluster name='" + name + "'>"
				+ "<callbacks><factory-class name='svc'>${cb.class}</factory-class></callbacks>"
				+ "<pools><pool><factory-class>" + TestInterfaceFactory.class.getName() + "</factory-class></pool></pools>"
				+ "</irclient-cluster><irclient-cluster name='nopools'/></irclient-clusters>").getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * The "svc" request to a TestInterfaceFactory connection answers with the pool's server name,
	 * here cluster@0, and the resolved callback class.
	 */
	static void assertServes(String cluster) throws RulesException {
		RulesInterface conn = ClusterManager.get().getConnection(cluster);
		try {
			ResultSet rs = conn.execute(new RuleReq("svc", null), RulesInterface.CODETYPE_ID);
			assertTrue(rs.first());
			assertEquals(cluster + "@0", rs.getString(1));
			assertEquals("pkg.Callback", rs.getString(2));
		} finally {
			conn.close();
		}
	}

	/**
	 * A cluster name that ClusterManager does not know fails with a message containing "Unknown".
	 */
	static void assertGone(String cluster) {
		try {
			ClusterManager.get().getConnection(cluster);
			fail();
		} catch (RulesException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown"));
		}
	}

	@Test
	public void buildsThePoolsOfAFileAndClusterManagerHandsOutTheirConnections() throws Exception {
		Properties env = new Properties();
		env.setProperty("cb.class", "pkg.Callback");
		File file = clusters(tmp.newFile("clusters.xml"), "simple");
		assertEquals(Arrays.asList("simple"), SimpleInitializer.initialize(file.getPath(), env));
		try {
			assertServes("simple");
		} finally {
			SimpleInitializer.uninitialize("simple");
		}
		assertGone("simple");
		// Removing the cluster destroyed the factory of its only pool.
		assertTrue(TestInterfaceFactory.destroyed.contains("simple@0"));
		// A null cluster name fails the same way.
		assertGone(null);
	}

	@Test
	public void servletBuildsItsPoolsAtStartAndRemovesThemAtStop() throws Exception {
		// Written under WEB-INF/conf below the resource base, which is where the servlet reads its
		// file.
		clusters(new File(tmp.getRoot(), "WEB-INF/conf/irclient-clusters.xml"), "web");
		// The servlet gets no env properties, so the placeholder value comes from a system
		// property, which is cleared in finally.
		System.setProperty("cb.class", "pkg.Callback");
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(tmp.getRoot().getPath());
		// Init order 1 loads the servlet when the server starts, so its pools exist before
		// assertServes runs.
		context.addServlet(ServletInitializer.class, "/init").setInitOrder(1);
		server.setHandler(context);
		server.start();
		try {
			assertServes("web");
		} finally {
			server.stop();
			System.clearProperty("cb.class");
		}
		assertGone("web");
	}
}
