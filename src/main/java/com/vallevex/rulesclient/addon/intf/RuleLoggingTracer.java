/*
 * Collects per-rule timings for nested rule calls on a stack of reusable frames shared across
 * calls through index. getExternalCache pushes a frame, addExternalCache pops it and appends an
 * entry, and setTraceLog pops every remaining frame after a failure, marking the innermost as the
 * error. Entries pile up in completion order in a Vector and are never cleared. toString renders
 * them one per line.
 */
package com.vallevex.rulesclient.addon.intf;

import com.vallevex.innorulesj.engine.vm.IVM;
import com.vallevex.innorulesj.engine.vm.Interrupter;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.runtime.Rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class RuleLoggingTracer implements Interrupter {
	/**
	 * One finished rule: start and end in epoch milliseconds, its own time in execTime, and a
	 * state code.
	 */
	public static class RuleLogging {
		public long startdt;
		public long enddt;
		public long execTime;
		public String ruleId;
		public String states;

		public RuleLogging(String ruleId, long startdt, long enddt, long execTime, String states){
			this.ruleId = ruleId;
			this.startdt = startdt;
			this.enddt = enddt;
			this.execTime = execTime;
			this.states = states;
		}
	}

    /**
     * File lines carry start time to the second only. A SimpleDateFormat is not thread-safe, so
     * each thread formats with its own.
     */
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmss");
        }
    };
    /**
     * Fields on each line are separated by this single character, given by its numeric code.
     */
    private static final char logDelimiter = 167;

	/**
	 * States: 0 for normal completion, 1 for the innermost rule open at a failure, 2 for the rules
	 * enclosing it.
	 */
	private static final String RULE_SUCCESS = "0";
	private static final String RULE_ERROR = "1";
	private static final String RULE_SUBRULEERROR = "2";
	
	/**
	 * Frames are reused across pushes; start resets the start time and sub-rule total, and end is
	 * only set by getElapsedTime.
	 */
	private static final class StackElement {
		private String ruleId;
		private long start;
		private long end;
		private long subrule;
		
		void start(String ruleId){
			this.start = System.currentTimeMillis();
			this.subrule = 0;
			this.ruleId = ruleId;
		}
		
		String getRuleId(){
			return ruleId;
		}
		long getStart(){
			return start;
		}
		long getEnd(){
			return end;
		}
		void addSubRule(long time){
			subrule += time;
		}
		long getSubRule(){
			return subrule;
		}
		/**
		 * Also stamps end, so getEnd is valid only after this has run.
		 */
		long getElapsedTime(){
			end = System.currentTimeMillis();
			return end - start;
		}		
	}
	
	private final Vector<RuleLogging> ruleTrace = new Vector<RuleLogging>();
	/**
	 * Number of open frames, which is also the next free slot.
	 */
	private int index = 0;
	private StackElement[] stack = new StackElement[256];

	public RuleLoggingTracer(){
		for(int i = 0; i < stack.length; i++)
			stack[i] = new StackElement();
	}

	// called when a rule finishes: pops its frame and records its own (sub-rule excluded) time
	public void addExternalCache(IVM vm, Rule rule) throws RuleRuntimeException {
		// Must pair with an earlier getExternalCache on this tracer, since it pops the frame that
		// call pushed.
		StackElement elem = stack[--index];
		
		long totalTime = elem.getElapsedTime();
		// Example: outer runs 100 ms and calls inner for 30 ms. Inner pops with index 1, adds 30
		// to outer's sub-rule total and records 30 - 0 = 30. Outer pops with index 0 and records
		// its full 100.
		if(index > 0){
			stack[index-1].addSubRule(totalTime);
		}

		RuleLogging log = null;
		if(index == 0){
			log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime, RULE_SUCCESS);
		}
		else
			log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime - elem.getSubRule(), RULE_SUCCESS);
		
		ruleTrace.add(log);
	}

	// called when a rule starts: pushes a frame, growing the stack when full
	public Rule getExternalCache(IVM vm, String rule)
			throws RuleRuntimeException {
		int size = stack.length;
		// Doubles when full: at 256 open frames it grows to 512, copying slots 0 to 255 and
		// creating fresh frames for 256 to 511.
		if(index >= size){
            StackElement[] stack = new StackElement[size * 2];
            System.arraycopy(this.stack, 0, stack, 0, size);
			for(int i = stack.length - 1; i >= size; i--)
				stack[i] = new StackElement();
			this.stack = stack;
		}
		stack[index++].start(rule);
		// Always returns null; the call only records the start.
		return null;
	}
	public Vector<RuleLogging> getRuleTracer(){
		return ruleTrace;
	}

	// unwinds the frames left open by a failure; the innermost one is the failing rule
	public void setTraceLog() {
		// The first frame popped is the innermost, so only it gets state 1.
		boolean isErrRule = true;
		while(index > 0){
			StackElement elem = stack[--index];
			
			long totalTime = elem.getElapsedTime();
			if(index > 0){
				stack[index-1].addSubRule(totalTime);
			}
			
			RuleLogging log = null;	
			if(isErrRule){
				if(index == 0){
					log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime, RULE_ERROR);
				}
				else
					log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime - elem.getSubRule(), RULE_ERROR);

				isErrRule = false;
			}
			else {
				if(index == 0){
					log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime, RULE_SUBRULEERROR);
				}
				else
					log = new RuleLogging(elem.getRuleId(), elem.getStart(), elem.getEnd(), totalTime - elem.getSubRule(), RULE_SUBRULEERROR);				
			}				

			ruleTrace.add(log);
		}
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < ruleTrace.size(); i++){
			RuleLogging logging = ruleTrace.get(i);
			// One line per entry: start to the second, rule id, state, then execTime.
			builder.append(dateTimeFormat.get().format(new Date(logging.startdt))).append(logDelimiter);
			builder.append(logging.ruleId).append(logDelimiter);
			builder.append(logging.states).append(logDelimiter);
			builder.append(logging.execTime).append('\n');
		}
		return builder.toString();
	}
	
}
