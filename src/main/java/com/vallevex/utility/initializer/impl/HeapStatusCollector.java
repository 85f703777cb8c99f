package com.vallevex.utility.initializer.impl;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Properties;

import javax.management.MBeanServer;

import org.apache.axiom.om.OMElement;

/**
 * A status collector for &lt;status-collector&gt; of &lt;mbs-proxy&gt;: the heap usage of this process
 * and the number of MBeans in the MBean server. It takes no attributes.
 */
public class HeapStatusCollector implements ConfigurableStatusCollector {

	@Override
	public void configure(OMElement elm, Properties env) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public String collectStatus(MBeanServer server) {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		return "heap used=" + heap.getUsed() + " committed=" + heap.getCommitted() + " max=" + heap.getMax()
				+ ", mbeans=" + server.getMBeanCount();
	}
}
