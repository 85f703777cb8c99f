/*
 * Stand-in for the rule engine's profiler, which is not part of this source: it times the jobs that
 * a thread starts and ends, and logs each at DEBUG.
 */
package com.vallevex.innorulesj.engine.profiler;

import java.util.ArrayDeque;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ProfilerManager {

	private static final Logger logger = Logger.getLogger(ProfilerManager.class);

	private static final ProfilerManager theOne = new ProfilerManager();

	private final ThreadLocal<ArrayDeque<Object[]>> jobs = new ThreadLocal<ArrayDeque<Object[]>>() {
		protected ArrayDeque<Object[]> initialValue() {
			return new ArrayDeque<Object[]>();
		}
	};

	public static ProfilerManager get() {
		return theOne;
	}

	public void startJob(String name) {
		jobs.get().push(new Object[] { name, Long.valueOf(System.currentTimeMillis()) });
	}

	public void endJob() {
		Object[] job = jobs.get().poll();
		if (job != null && logger.isEnabledFor(Level.DEBUG))
			logger.debug(job[0] + " took " + (System.currentTimeMillis() - ((Long) job[1]).longValue()) + " ms");
	}
}
