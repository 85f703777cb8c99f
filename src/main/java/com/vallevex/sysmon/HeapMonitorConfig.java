/*
 * Holds the settings for watching one memory pool: its MemoryPoolMXBean, the max and threshold
 * figures, the recheck delay, and MBean operations to invoke on each recheck. Every field except
 * the trigger list is fixed at construction. getTriggers hands out the live list, which callers
 * fill.
 */
package com.vallevex.sysmon;

import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;

import javax.management.ObjectName;

/**
 * Heap Monitoring 설정을 저장하고 있는 클래스이다.  
 * 
 */
final class HeapMonitorConfig {

	/**
	 * 모니터링 트리거 설정을 나타내는 객체<br>
	 *
	 */
	static final class Trigger {

		private final ObjectName on;
		private final String operation;

		Trigger(ObjectName on, String operation) {
			this.on = on;
			this.operation = operation;
		}

		ObjectName getOn() { return on; }
		String getOperation() { return operation; }

	}

	private final String name;
	private final MemoryPoolMXBean mxbean;
	private final long max;
	private final long threshold;
	/**
	 * The watchdog passes this to Thread.sleep, so it is in milliseconds and must not be negative.
	 */
	private final long recheckInterval;

	/**
	 * Returned as is by getTriggers, so entries added there are the operations the watchdog
	 * invokes.
	 */
	private final ArrayList<Trigger> triggers = new ArrayList<Trigger>();

	HeapMonitorConfig(String name, MemoryPoolMXBean mxbean, long max, long threshold, long recheckInterval) {
		this.name = name;
		this.mxbean = mxbean;
		this.max = max;
		this.threshold = threshold;
		this.recheckInterval = recheckInterval;
	}

	String getName() { return name; }

	MemoryPoolMXBean getMxBean() { return mxbean; }

	long getMax() { return max; }

	long getThreshold() { return threshold; }

	long getRecheckInterval() { return recheckInterval; }

	ArrayList<Trigger> getTriggers() { return triggers; }

}
