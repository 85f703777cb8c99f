package com.vallevex.rulesclient.log;

import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.ioadaptor.map.MapItemProvider;
import com.vallevex.rulesclient.ioadaptor.map.MapResultConsumer;

import java.util.Properties;

/**
 * One rule call as RuleLoggingInterface logs it: who called which rule, how the call ended, when
 * it ran (startDT and endDT are yyyyMMddHHmmssSSS) and its inputs and outputs. The call-log
 * appenders pick the events whose inputs and outputs they know.
 */
public class RuleExecuteEvent {

	public String userId;
	public String applicationId;
	public String rule;
	public int codeType;
	public String date;
	/** "OK" or "ERR" */
	public String resultCode;
	public String errorCode;
	public String errorMessage;
	public String startDT;
	public String endDT;
	/** a RuleReq, or the ItemProvider of the call */
	public Object inputItems;
	/** a ResultSet (null for a failed call), or the ResultConsumer of the call */
	public Object outputItems;
	/** the Properties of the call's log information, or null */
	public Object loggingInfo;
	/** the RuleLoggingTracer of the call, or null */
	public Object ruleTrace;

	public RuleExecuteEvent(String userId, String appId, String rule, int codeType, String date, String resultCode,
			String errorCode, String errorMessage, String startDT, String endDT, Object input, Object output,
			Object loggingInfo) {
		this(userId, appId, rule, codeType, date, resultCode, errorCode, errorMessage, startDT, endDT, input, output,
				loggingInfo, null);
	}

	public RuleExecuteEvent(String userId, String appId, String rule, int codeType, String date, String resultCode,
			String errorCode, String errorMessage, String startDT, String endDT, Object input, Object output,
			Object loggingInfo, Object ruleTrace) {
		this.userId = userId;
		this.applicationId = appId;
		this.rule = rule;
		this.codeType = codeType;
		this.date = date;
		this.resultCode = resultCode;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.startDT = startDT;
		this.endDT = endDT;
		// The appenders read the call from their own thread, after it has returned to the caller, who
		// may move a result's cursor or reuse its maps; they get copies.
		this.inputItems = input instanceof MapItemProvider ? new MapItemProvider((MapItemProvider) input) : input;
		if (output instanceof ResultSet) output = new ResultSet((ResultSet) output);
		else if (output instanceof MapResultConsumer) output = new MapResultConsumer((MapResultConsumer) output);
		this.outputItems = output;
		this.loggingInfo = loggingInfo instanceof Properties ? ((Properties) loggingInfo).clone() : loggingInfo;
		this.ruleTrace = ruleTrace;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(startDT).append(' ').append(endDT).append(' ').append(rule).append(' ').append(resultCode);
		if ("ERR".equals(resultCode)) sb.append(' ').append(errorCode).append(' ').append(errorMessage);
		return sb.append(" user=").append(userId).append(" app=").append(applicationId).toString();
	}
}
