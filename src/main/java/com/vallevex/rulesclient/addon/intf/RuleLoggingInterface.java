/*
 * Wraps another RulesInterface and forwards every call to it, adding timing and an event record
 * only on the request-based execute and the consumer-based execute overloads. When logging is on,
 * those two paths read a user id and app id from a Properties entry in the request context or call
 * map, time the delegated call, and build a RuleExecuteEvent marked OK, or ERR with the error code
 * when a RulesException is caught and rethrown. With sub-rule tracing also on, the consumer path
 * places a RuleLoggingTracer in the call map handed to the wrapped interface. It then takes start
 * and end times from the tracer's entries and writes the tracer's text next to the event. All
 * other methods delegate with no logging.
 */
package com.vallevex.rulesclient.addon.intf;

import com.vallevex.rulesclient.ItemProvider;
import com.vallevex.rulesclient.ResultConsumer;
import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.RulesInterface;
import com.vallevex.rulesclient.Trace;
import com.vallevex.rulesclient.log.RuleExecuteEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The interface provides logging capabilities for rules execution.
 * The configuration nodes are:
 * <P>
 * <code>(prefix)</code> is set by user (ex. myapp.interfaceInitiator.innorulesLoggingInterface)
 * <P>
 * POOLNAME: define the name of connection pool which to be used.
 * LOGGING: either <i>YES</i> or <i>NO</i> (default), define if rule executions are logged.
 * SUBRULE: either <i>YES</i> or <i>NO</i> (default), define if sub-rule executions are traced as well.
 * <P>
 * The options configuration example: <br>
 * <code>innorules.interfaceInitialiser.innorulesLoggingInterfaceFactory=com.vallevex.rulesclient.addon.intf.RuleLoggingInterfaceFactory
 * <br>innorules.interfaceInitialiser.innorulesLoggingInterfaceFactory.POOLNAME=TESTPoolName
 * <br>innorules.interfaceInitialiser.innorulesLoggingInterfaceFactory.LOGGING=YES
 * <br>innorules.interfaceInitialiser.innorulesLoggingInterfaceFactory.SUBRULE=NO
 * </code>
 * <br>
 * The decorator pattern, it calls the real interface then logs the execution of rules.
 */

public class RuleLoggingInterface implements RulesInterface {
    /**
     * One per thread, as a SimpleDateFormat is not thread-safe; formats epoch milliseconds as 17
     * digits, year down to milliseconds, for the event start and end fields.
     */
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
    };
	/**
	 * Key under which a RuleLoggingTracer is put into the call map passed to the wrapped
	 * interface; an entry already present under it is left in place.
	 */
	private static final String INTERRUPTER_KEY="com.vallevex.innorulesj.engine.vm.Interrupter";
	/**
	 * Context or call-map key whose value must be a Properties; a value of any other type makes
	 * the cast in execute fail.
	 */
	private static final String RULETRACE_LOGINFO = "ruletrace.loginfo";
	/**
	 * Both ids default to the four-letter string "null" when missing, so events never get a null
	 * id reference.
	 */
	private static final String RULETRACE_LOGINFO_USER = "userid";
	private static final String RULETRACE_LOGINFO_APP = "appid";

	/**
	 * Both loggers are written only at TRACE level: the .file logger gets the tracer's text and
	 * the .db logger gets the event object, each only when log4j enables TRACE for it.
	 */
	private final Logger fllogger = Logger.getLogger("com.vallevex.rulesclient.addon.intf.RuleLoggingInterface.file");
	private final Logger dblogger = Logger.getLogger("com.vallevex.rulesclient.addon.intf.RuleLoggingInterface.db");

	private final RulesInterface intf;
	private final boolean doLogging;
	private final boolean doSubRule;

	/**
	 * Package-private; the factory builds it with the LOGGING and SUBRULE flags it read from
	 * configuration.
	 */
	RuleLoggingInterface(RulesInterface intf, boolean doLogging, boolean doSubRule){
		this.intf = intf;
		this.doLogging = doLogging;
		this.doSubRule = doSubRule;
	}

	public boolean available() {
		return intf.available();
	}

	public void close() {
		intf.close();
	}

	public Trace createTrace() {
		return intf.createTrace();
	}

	public ResultSet execute(RuleReq req, int codetype) throws RulesException {
		// Routes through the context overload with a null ctx, so this form is logged as well.
		return execute(req, codetype, null);
	}

	public ResultSet execute(RuleReq req, int codetype, Object ctx)
			throws RulesException {
		// iStart stays 0 when logging is off; it is read only on logging paths.
		long iStart = 0;
		String sstdt = null;
		String seddt = null;
		String userid = "null";
		String appid = "null";
		Properties pros = null;
		try {
			if(doLogging){
				iStart = System.currentTimeMillis(); // prepare detail info
                // The request context may be null, in which case the ids keep their "null"
                // defaults and pros stays null.
                Map reqCtx = req.getContext();
                if(reqCtx != null){
                    pros = (Properties)reqCtx.get(RULETRACE_LOGINFO);
                    if(pros != null){
                        userid = pros.getProperty(RULETRACE_LOGINFO_USER, "null");
                        // The ids are removed from the caller's own Properties, so the event
                        // receives only the remaining entries, and a later call reusing the same
                        // object falls back to the defaults.
                        pros.remove(RULETRACE_LOGINFO_USER);
                        appid = pros.getProperty(RULETRACE_LOGINFO_APP, "null");
                        pros.remove(RULETRACE_LOGINFO_APP);
                    }
                }

				ResultSet rs = intf.execute(req, codetype, ctx);
				// Both stamps are formatted after the wrapped call returns; the end time is taken
				// at that point, so the span covers the whole delegated call.
				sstdt = dateTimeFormat.get().format(new Date(iStart));
				seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
				RuleExecuteEvent event = new RuleExecuteEvent(
                    userid, appid, req.getRuleCode(), codetype, req.getDate(), 
                    "OK", "", "", sstdt, seddt, req, rs, pros);
				
				// No tracer on this path, so only the .db logger can write.
				doLoggingTrace(event, null);
				return rs;
			}
			else
				return intf.execute(req, codetype, ctx);
		}
		catch (RulesException re) {
			// Only RulesException is logged; any other exception passes through with no event. The
			// error event carries no result set, and the original exception is rethrown unchanged.
			if(doLogging){
				sstdt = dateTimeFormat.get().format(new Date(iStart));
				seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
				
				String errcode = Integer.toString(re.getErrorCode());
				RuleExecuteEvent event = new RuleExecuteEvent(
                    userid, appid, req.getRuleCode(), codetype, req.getDate(), 
                    "ERR", errcode, re.getMessage(), 
                    sstdt, seddt, req, null, pros);

				doLoggingTrace(event, null);
			}
			throw re;
		}
	}

	/**
	 * This overload delegates with no logging.
	 */
	public ResultSet execute(String rule, ItemProvider itemProvider,
			int codetype, String date, Object ctx) throws RulesException {
		return intf.execute(rule, itemProvider, codetype, date, ctx);
	}

	public void execute(String rule, ItemProvider itemProvider,
			ResultConsumer consumer, int codetype, String date, Object ctx)
			throws RulesException {
		// Goes to the full overload with a null trace and call map, so logging and sub-rule
		// tracing both apply.
		execute(rule, itemProvider, consumer, codetype, date, ctx, null, null);
	}
	
	public void execute(String rule, ItemProvider itemProvider,
			ResultConsumer consumer, int codetype, String date, Object ctx,
			Trace trace) throws RulesException {
		execute(rule, itemProvider, consumer, codetype, date, ctx, trace, null);
	}

	public void execute(String rule, ItemProvider itemProvider,
			ResultConsumer consumer, int codetype, String date, Object ctx,
			Trace trace, Map callctx) throws RulesException {
		// With no caller map and sub-rule tracing on, a fresh map is built; a caller-supplied map
		// is used as is and gains the tracer entry in place.
		Map tMap = callctx;
		RuleLoggingTracer rTracer = null;
		long iStart = 0;
		Properties pros = null;

        String userid = "null";
        String appid = "null";
        
		if (doLogging) {
			iStart = System.currentTimeMillis(); // prepare detail info
			// Without a caller map, pros stays null, so the ids can only come from a
			// caller-supplied map.
			if (tMap == null) {
				if (doSubRule) {
					tMap = new HashMap();
					tMap.put(INTERRUPTER_KEY, rTracer = new RuleLoggingTracer());
				}
			} else {
				// If the map already holds an interrupter, rTracer stays null; this call then uses
				// wall-clock times and writes no tracer text.
				if (doSubRule && (tMap.get(INTERRUPTER_KEY)) == null)
					tMap.put(INTERRUPTER_KEY, rTracer = new RuleLoggingTracer());

                pros = (Properties)tMap.get(RULETRACE_LOGINFO);
                if(pros != null){
                    userid = pros.getProperty(RULETRACE_LOGINFO_USER, "null");
                    pros.remove(RULETRACE_LOGINFO_USER);
                    appid = pros.getProperty(RULETRACE_LOGINFO_APP, "null");
                    pros.remove(RULETRACE_LOGINFO_APP);
                }
			}
		}

        try{
            intf.execute(rule, itemProvider, consumer, codetype, date, ctx, trace, tMap);		
            if(doLogging){
                String sstdt = null;
                String seddt = null;
                
                // With nested start/finish pairs the outermost rule closes last, so the last entry
                // holds its times: outer A calling B records B then A, and A's start and end are
                // used. With no entries (idx is -1), wall-clock times are used.
                if (doSubRule && rTracer != null) {
                    int idx = rTracer.getRuleTracer().size() - 1;
                    if (idx < 0) {
                        sstdt = dateTimeFormat.get().format(new Date(iStart));
                        seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
                    }
                    else {
                        sstdt = dateTimeFormat.get().format(new Date(rTracer.getRuleTracer().get(idx).startdt));
                        seddt = dateTimeFormat.get().format(new Date(rTracer.getRuleTracer().get(idx).enddt));
                    }
                }
                else {
                    sstdt = dateTimeFormat.get().format(new Date(iStart));
                    seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
                }

				RuleExecuteEvent event = new RuleExecuteEvent(
                    userid, appid, rule, codetype, date, 
                    "OK", "", "", sstdt, seddt, 
                    itemProvider, consumer, pros, rTracer);

                // The tracer goes to the .file logger only when one was created here.
                doLoggingTrace(event, rTracer);
            }
        }
        catch (RulesException re){
            if(doLogging){
                String sstdt = null;
                String seddt = null;
                
                if (doSubRule && rTracer != null) {
                    // Closes every frame still open at the failure, so the last entry becomes the
                    // outermost rule, with its end stamped now.
                    rTracer.setTraceLog();
                    int idx = rTracer.getRuleTracer().size() - 1;
                    
                    if (idx < 0) {
                        sstdt = dateTimeFormat.get().format(new Date(iStart));
                        seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
                    }
                    else {
                        sstdt = dateTimeFormat.get().format(new Date(rTracer.getRuleTracer().get(idx).startdt));
                        seddt = dateTimeFormat.get().format(new Date(rTracer.getRuleTracer().get(idx).enddt));
                    }
                }
                else {
                    sstdt = dateTimeFormat.get().format(new Date(iStart));
                    seddt = dateTimeFormat.get().format(new Date(System.currentTimeMillis()));
                }
                
                // The numeric error code is stored as its decimal string.
                String errcode = Integer.toString(re.getErrorCode());
				RuleExecuteEvent event = new RuleExecuteEvent(
                    userid, appid, rule, codetype, date, 
                    "ERR", errcode, re.getMessage(), 
                    sstdt, seddt, itemProvider, consumer, pros, rTracer);
                
                doLoggingTrace(event, rTracer);
            }
            throw re;
        }
	}
	
    /**
     * Each logger is checked on its own, so either or both writes may be skipped; the tracer is
     * rendered through its toString.
     */
    private void doLoggingTrace(RuleExecuteEvent event, RuleLoggingTracer tracer){
        if(tracer != null && fllogger.isEnabledFor(Level.TRACE)){
	    	fllogger.trace(tracer);
        }

        if(event != null && dblogger.isEnabledFor(Level.TRACE)){
            dblogger.trace(event);
        }
    }
	
	/**
	 * These Object-based overloads delegate without logging.
	 */
	public void execute(String rule, Object inputs, Object outputs,
			int codetype, String date, Object ctx) throws RulesException {
		intf.execute(rule, inputs, outputs, codetype, date, ctx);
	}

	public void execute(String rule, Object inputs, Object outputs,
			int codetype, String date) throws RulesException {
		intf.execute(rule, inputs, outputs, codetype, date);
	}

	/**
	 * The remaining methods only delegate to the wrapped interface.
	 */
	public String getInterfaceFactoryClassName() {
		return intf.getInterfaceFactoryClassName();
	}

	public boolean isClosed() {
		return intf.isClosed();
	}

	public ResultSet listReturns(String rule, int codetype)
			throws RulesException {
		return intf.listReturns(rule, codetype);
	}
	
	public ResultSet listRules() throws RulesException {
		return intf.listRules();
	}
	
	public ResultSet listRules(boolean main) throws RulesException {
		return intf.listRules(main);
	}

	public ResultSet listUsedItems(String rule, int codetype, short verNo)
			throws RulesException {
		return intf.listUsedItems(rule, codetype, verNo);
	}

	public ResultSet listVersions(String rule, int codetype)
			throws RulesException {
		return intf.listVersions(rule, codetype);
	}

}
