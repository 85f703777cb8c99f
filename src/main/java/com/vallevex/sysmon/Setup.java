/*
 * Reads a monitoring configuration as XML and connects JMX notifications to one shared
 * NotificationListenerImpl, which is given this Setup so it can read the MBean server and heap
 * settings through the package getters. Each component-monitor pattern registers the listener on
 * every matching MBean. A heap-monitor element sets a usage threshold on the named memory pool,
 * builds a HeapMonitorConfig with its triggers, and registers the listener on the platform Memory
 * MBean. destroy undoes these registrations and then shuts the listener down.
 */
package com.vallevex.sysmon;

import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.utility.jmx.MBeanServerLocator;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Setup {
	private static final Logger logger = Logger.getLogger(Setup.class);

	private MBeanServer mbs;
	/**
	 * Holds only names whose listener registration succeeded, so destroy removes exactly these.
	 */
	private final ArrayList<ObjectName> components = new ArrayList<ObjectName>();
	private HeapMonitorConfig heapConfig;
	private final NotificationListenerImpl listener = new NotificationListenerImpl(this);

	public void configure(InputStream in, Properties env) throws Exception {
		XMLInputFactory factory = XMLInputFactoryLoader.newInputFactory(Setup.class);

		XMLStreamReader reader = factory.createXMLStreamReader(in);

		StAXOMBuilder builder = new StAXOMBuilder(reader);

		// Parsing errors from the reader propagate to the caller, and the tree-based overload does
		// the rest.
		configure(builder.getDocumentElement(), env);
	}

	public void configure(OMElement root, Properties env) {
		mbs = MBeanServerLocator.locateMBeanServer();

		for (Iterator itr = root.getChildrenWithName(new QName("component-monitor")); itr.hasNext();) {
			OMElement nodeComponentMonitor = (OMElement) itr.next();

			String mbeanName = nodeComponentMonitor.getAttributeValue(new QName("mbean-name"));
			if (mbeanName != null) {
				try {
					// pattern query: matches every MBean that carries the configured key properties
					ObjectName on = new ObjectName(mbeanName + ",*");
					String domain = on.getDomain();
					// The category key becomes the handback delivered with each notification from
					// the matched MBeans, and patterns without it are skipped.
					String category = on.getKeyProperty("category");

					if (domain != null && category != null) {
						// Only MBeans registered at this moment are matched, so ones registered
						// later get no listener.
						Set<ObjectName> names = mbs.queryNames(on, null);

						for (ObjectName name : names) {
							try {
								mbs.addNotificationListener(name, listener, null, category);

								components.add(name);
							} catch (InstanceNotFoundException e) {
								if (logger.isEnabledFor(Level.WARN))
									logger.warn("Component instance not found: " + name.getCanonicalName(), e);
							}
						}
					}
				} catch (MalformedObjectNameException e) {
					if (logger.isEnabledFor(Level.ERROR))
						logger.error("<db-connection-pool-monitor> configuration error. " + e.getMessage(), e);
				}
			}
		}

		OMElement nodeHeapMonitor = root.getFirstChildWithName(new QName("heap-monitor"));
		if (nodeHeapMonitor != null) {
			try {
				String memPoolName = nodeHeapMonitor.getAttributeValue(new QName("pool-name"));
				String thresholdPt = nodeHeapMonitor.getAttributeValue(new QName("threshold"));
				String recheckInterval = nodeHeapMonitor.getAttributeValue(new QName("recheck-interval"));

				// A missing threshold attribute makes parseDouble below throw, so each failure in
				// this block ends in the warning logged by the outer catch.
				if (memPoolName == null) throw new Exception("Memory pool name is not set.");

				MemoryPoolMXBean memPool = null;
				for (MemoryPoolMXBean mxbean : ManagementFactory.getMemoryPoolMXBeans()) {
					if (memPoolName.equals(mxbean.getName())) {
						memPool = mxbean;
						break;
					}
				}
				if (memPool == null) throw new Exception("Memory pool not found.");

				long max = memPool.getUsage().getMax();
				double thresholdRatio = Double.parseDouble(thresholdPt) / 100d;
				long recheckIntervalMillis = (recheckInterval != null)? Long.parseLong(recheckInterval) * 1000 : 30000;

				// Example: max 1,000,000 bytes with threshold "80" gives ratio 0.8 and threshold
				// 800,000, and recheck-interval "10" gives 10000 ms, or 30000 ms when absent. "0"
				// and "100" are rejected.
				if (thresholdRatio <= 0d || thresholdRatio >= 1d)
					throw new Exception("Invalid threshold value.");
				if (recheckIntervalMillis <= 0)
					throw new Exception("Invalid recheck interval value.");

				long threshold = (long) (max * thresholdRatio);
				// If the pool has no defined maximum, getMax is -1 and the negative threshold
				// makes setUsageThreshold throw IllegalArgumentException. Pools without threshold
				// support throw UnsupportedOperationException.
				memPool.setUsageThreshold(threshold);

				heapConfig = new HeapMonitorConfig(memPoolName, memPool, max, threshold, recheckIntervalMillis);

				// Registered after heapConfig is assigned, so the listener can read the
				// configuration once heap notifications start.
				mbs.addNotificationListener(new ObjectName("java.lang", "type", "Memory"), listener, null, "heap");

				for (Iterator itr1 = nodeHeapMonitor.getChildrenWithName(new QName("trigger")); itr1.hasNext();) {
					OMElement nodeTrigger = (OMElement) itr1.next();

					String mbean = nodeTrigger.getAttributeValue(new QName("mbean"));
					String operationName = nodeTrigger.getAttributeValue(new QName("operation"));

					if (mbean != null && operationName != null) {
						try {
							// Each MBean matching the trigger pattern at configure time becomes
							// one Trigger with the same operation name.
							Set<ObjectName> names = mbs.queryNames(new ObjectName(mbean + ",*"), null);

							for (ObjectName name : names) {
								heapConfig.getTriggers().add(
										new HeapMonitorConfig.Trigger(name, operationName));
							}
						} catch (MalformedObjectNameException e) {
							if (logger.isEnabledFor(Level.WARN))
								logger.warn("<heap-monitor><trigger> configuration error. " + e.getMessage(), e);
						}
					}
				}
			} catch (Exception e) {
				// Heap-monitor failures are logged, not thrown, so the component registrations
				// made above stay in place.
				if (logger.isEnabledFor(Level.WARN))
					logger.warn("<heap-monitor> configuration error. " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Each removal is tried on its own so one failure does not stop the rest, and listener.destroy
	 * runs after all removals have been attempted.
	 */
	public void destroy() {
		try {
			mbs.removeNotificationListener(new ObjectName("java.lang", "type",
					"Memory"), listener);
		} catch (Exception e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
		}
		
		for (ObjectName on : components) {
			try {
				mbs.removeNotificationListener(on, listener);
			} catch (Exception e) {
				if (logger.isEnabledFor(Level.WARN)) logger.warn(e.getMessage(), e);
			}
		}
		
		listener.destroy();
	}

	MBeanServer getMBeanServer() {
		return mbs;
	}

	HeapMonitorConfig getHeapMonitorConfig() {
		return heapConfig;
	}
}
