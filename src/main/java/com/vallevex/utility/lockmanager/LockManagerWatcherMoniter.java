/*
 * Runs a daemon thread that repeatedly reads the builder's lock list and writes to the WARN log
 * the stack of each thread holding a lock at least emergencySec old. While such locks exist it
 * rechecks every emergencyInterval seconds instead of every checkInterval seconds. start and stop
 * share the running and stop flags, and stop interrupts the sleeping thread so the loop ends
 * promptly.
 */
package com.vallevex.utility.lockmanager;

import com.vallevex.innorulesj.builder.BuilderService;
import com.vallevex.innorulesj.builder.LockManager;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LockManagerWatcherMoniter implements Runnable {
	private static final Logger logger = Logger.getLogger(LockManagerWatcherMoniter.class);
	
	private BuilderService builder;
	private Thread thread;
	private boolean running = false;
	private boolean stop = false;
	private int checkInterval = 60;
	private int emergencyInterval = 10;
	private int emergencyMillis = 180000;
	private boolean emergencyMode = false;
	
	public LockManagerWatcherMoniter(BuilderService builder, Properties params) {
		
		this.builder = builder;
		// Missing keys fall back to the field defaults; a non-numeric value makes the constructor
		// throw NumberFormatException.
		this.checkInterval = Integer.parseInt(params.getProperty("checkInterval","60"));
		this.emergencyInterval =  Integer.parseInt(params.getProperty("emergencyInterval","10"));
		// Kept in milliseconds to compare with lock ages, e.g. 180 becomes 180000.
		this.emergencyMillis = Integer.parseInt(params.getProperty("emergencySec","180"))*1000;
		
	}
	
	public synchronized void start() {
		// running blocks a second thread; stop is cleared so a stopped monitor can start again.
		if (running) return;
		stop = false;
		this.thread = new Thread(this);
		// Daemon, so the monitor alone never keeps the JVM running.
		this.thread.setDaemon(true);		
		this.thread.start();
		this.running = true;
	}
	
	public void stop() {
		// A thread asleep between checks leaves at once through InterruptedException; the join
		// then waits at most five seconds.
		this.stop = true;
		this.running = false;
		if (thread != null ) {
			Thread watcher = this.thread;
	        this.thread.interrupt();
	        this.thread = null;  // allow the thread to be garbage collected
	        try {
	        	watcher.join(5000);  // wait for it to end
	        } catch (InterruptedException ie) {
	            Thread.currentThread().interrupt();
	        }
		}		
	}
	
	public void run() {
		try {
			while ( !stop) {	
				if(logger.isEnabledFor(Level.TRACE)) {
					logger.trace("builder lock manager lock list check.... ");
				}
				
				// Reset each pass so the next sleep depends only on the locks seen now.
				emergencyMode = false;
				
				ArrayList llist = builder.getLockManager().getLockInfo();		
				
				//emergency mode check and get emergency lock thread list
				HashSet ellist = new HashSet();
				Iterator itr = llist.iterator();
		        while(itr.hasNext()) {
		        	LockManager.Key lock = (LockManager.Key)itr.next();
		        	// For example, a lock created 200 s ago passes the 180 s default; a thread
		        	// holding several old locks is recorded once because ellist is a set.
		        	if(System.currentTimeMillis() - lock.getCreateTime() >= emergencyMillis){
		        		ellist.add(lock.getThread().getId());
		        	}		        	
		        }
		        
		        if(ellist.size() > 0){
		        	
		        	emergencyMode = true;

		        	ThreadMXBean tmxbean = ManagementFactory.getThreadMXBean();
		        	long[] tids = tmxbean.getAllThreadIds();
		        	
		        	for (int i = 0; i < tids.length; i++) {
		        		ThreadInfo tinfo = tmxbean.getThreadInfo(tids[i]);
		        		// null when the thread has ended since the ids were taken
		        		if (tinfo == null) continue;
		        		// Boxed to Long so contains matches the Long ids added from
		        		// getThread().getId().
		        		Long tId = tinfo.getThreadId();
		        		if(ellist.contains(tId)){
		        			// The lookup without a depth carries no stack trace, so the thread is
		        			// queried again for up to 100 frames.
		        			ThreadInfo info = tmxbean.getThreadInfo(tids[i],100);
		        			if (info == null) continue;
		        			StackTraceElement[] ste = info.getStackTrace();
		        			
		        			if(logger.isEnabledFor(Level.WARN)) {		        			
			        			StringBuffer buf = new StringBuffer();
			        		    buf.append("ThreadName : ").append(tinfo.getThreadName()).append(" StackTrace ==>");
			        		    logger.warn(buf.toString());	
			        		    for (int j = 0; j < ste.length; j++) {
			        				 logger.warn("     " + ste[j].toString());
			        			}
		        			}
		        		}
		        	}
		        }
		        
		        if(emergencyMode){
		        	Thread.sleep(this.emergencyInterval*1000);	
		        }
		        else{
		        	Thread.sleep(this.checkInterval*1000);	
		        }
		        
			}
		}
		catch (InterruptedException ie) {
			if(logger.isEnabledFor(Level.INFO)) {				
				logger.info(ie.getMessage(), ie);
			}
			// Restores the interrupt status on the exiting thread after the loop ends.
			Thread.currentThread().interrupt();
		}			
	}	
}
