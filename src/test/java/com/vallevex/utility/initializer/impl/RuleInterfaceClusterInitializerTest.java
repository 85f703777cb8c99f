/*
 * Runs an InitializerChain from an inline configuration that lists RuleInterfaceClusterInitializer
 * and one cluster, 'chain', with a single pool built by TestInterfaceFactory. A fresh MBean server
 * is handed to MBeanServerLocator. The test opens and returns one connection and reads the cluster
 * MBean. It then checks that destroying the chain unregisters the MBean and removes the cluster
 * from ClusterManager.
 */
package com.vallevex.utility.initializer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.vallevex.ruleclient2.ClusterManager;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.TestInterfaceFactory;
import com.vallevex.utility.initializer.InitializerChain;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.StringReader;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

public class RuleInterfaceClusterInitializerTest {

	@Test
	public void chainRegistersThePoolAndItsMBeanAndDestroyRemovesThem() throws Exception {
		MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		MBeanServerLocator.registerMBeanServer(mbs);
		ObjectName on = new ObjectName("InnoRules:category=irclient-cluster,name=\"chain\"");
		InitializerChain chain = new InitializerChain();
		try {
			chain.initialize(new StringReader("<t><initializers><initializer>" + RuleInterfaceClusterInitializer.class.getName()
					+ "</initializer></initializers><irclient-clusters><irclient-cluster name='chain'><pools>"
					+ "<pool><factory-class>" + TestInterfaceFactory.class.getName() + "</factory-class></pool>"
					+ "</pools></irclient-cluster></irclient-clusters></t>"), null);
			// Taking one connection and closing it leaves one idle connection, which the Servers
			// row reports.
			ClusterManager.get().getConnection("chain").close();
			// The tag sets no recovery interval, so this is the value a cluster gets without one.
			assertEquals(Long.valueOf(30000), mbs.getAttribute(on, "RecoveryCheckInterval"));
			CompositeData[] servers = (CompositeData[]) mbs.getAttribute(on, "Servers");
			// The single pool shows as a server named after the cluster with index 0.
			assertEquals("chain@0", servers[0].get("name"));
			assertEquals(Integer.valueOf(1), servers[0].get("idle"));
		} finally {
			chain.destroy();
			MBeanServerLocator.unregisterMBeanServer();
		}
		// mbs is the local reference, so the removal can be checked after the locator dropped it.
		assertFalse(mbs.isRegistered(on));
		try {
			// get throws RulesException for a cluster no longer registered.
			ClusterManager.get().get("chain");
			fail();
		} catch (RulesException e) {
		}
	}
}
