package com.vallevex.rulesclient.addon.intf.log;

import com.vallevex.rulesclient.ResultSet;
import com.vallevex.rulesclient.ResultSetMetaData;
import com.vallevex.rulesclient.RuleReq;
import com.vallevex.rulesclient.addon.intf.log.converter.ConverterConstants;
import com.vallevex.rulesclient.log.RuleExecuteEvent;
import com.vallevex.utility.log.log4j.AsyncJdbcAppender;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class RuleReqLoggingJDBCAppender extends AsyncJdbcAppender {

	private final static Logger logger = Logger
			.getLogger(RuleReqLoggingJDBCAppender.class);

	public final static String nullValues = "(null)";

	private final static String logDataTypeInput = "I";
	private final static String logDataTypeOutput = "O";

	//////////////////////////////////// properties
	private String systemCode;
	private boolean doLoggingInput;
	private boolean doLoggingOutput;
	private boolean doLoggingErrorOnly;
	//////////////////////////////////// properties
	private String productCdCode;
	private String objAliasNameCode;
	private String objTypeCode;

	/**
	 * Each statement is flushed every 200 added rows. Input and output rows share one
	 * CALL_LOG_DATA statement and one counter.
	 */
	private final static int commitBatchCount = 200;

	private int insertCallLogBatchCount = 0;
	private int insertCallLogDataBatchCount = 0;
	private int insertCallLogInfoBatchCount = 0;

	private final static String select_CallLogMaxSeq = "SELECT MAX(CALL_SEQ) FROM CALL_LOG "
			+ "WHERE SYSTEM_CODE = ? "
			+ "AND CALL_DATE = ? "
			+ "AND CALL_TIME = ? ";

	private final static String insert_CallLog = "INSERT INTO CALL_LOG "
			+ "( SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, "
			+ "USERID, APPID, RULECODE, CALL_TYPE, RULE_DATE, "
			+ "OBJ_ALIAS_NAME, PRODUCT_CODE, OBJ_TYPE, "
			+ "RESULT_CODE, ERR_CODE, ERR_MSG, ST_DT, ED_DT, "
			+ "CALL_YEAR, CALL_MONTH, CALL_DAY, CALL_HOUR, CALL_MIN )"
			+ "VALUES ( ?, ?, ?, ?, " + "?, ?, ?, ?, ?, "
			+ "?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ? ) ";

	private final static String insert_CallLogData = "INSERT INTO CALL_LOG_DATA "
			+ "( SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, DATA_TYPE, DATA_SEQ, DATA_VALUE ) "
			+ "VALUES ( ?, ?, ?, ?, ?, ?, ? ) ";

	private final static String insert_CallLogSub = "INSERT INTO CALL_LOG_SUBRULE "
			+ "( SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, SUBRULE_SEQ, RULECODE, RESULT_CODE, EXEC_TIME ) "
			+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ) ";
	
	private final static String insert_CallLogInfo = "INSERT INTO CALL_LOG_INFO "
			+ "( SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, INFO_SEQ, INFO_NAME, INFO_VALUE ) "
			+ "VALUES ( ?, ?, ?, ?, ?, ?, ? ) ";


	/**
	 * 시스템 코드를 지정한다.
	 * 
	 * @param systemCode
	 *            시스템 코드
	 */
	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}


	/**
	 * 제품코드 식별 Item 을 지정한다.
	 * 
	 * @param productCdCode
	 *            제품코드 식별 Item
	 */
	public void setProductCdCode(String productCdCode) {
		this.productCdCode = productCdCode;
	}

	/**
	 * 식별자 Item 을 지정한다.
	 * 
	 * @param objAliasNameCode objAliasNameCode
	 */
	public void setObjAliasNameCode(String objAliasNameCode) {
		this.objAliasNameCode = objAliasNameCode;
	}

	/**
	 * 피식별자 타입 Item 코드를 지정한다.
	 * 
	 * @param objTypeCode
	 *            피식별자 타입 Item 코드
	 */
	public void setObjTypeCode(String objTypeCode) {
		this.objTypeCode = objTypeCode;
	}

	/**
	 * 입력데이터를 로깅하는지 지정한다.
	 * 
	 * @param doLoggingInput
	 *            입력데이터를 로깅하는지 또는 아닌지 여부
	 */
	public void setDoLoggingInput(boolean doLoggingInput) {
		this.doLoggingInput = doLoggingInput;
	}

	/**
	 * 출력데이터를 로깅하는지 지정한다.
	 * 
	 * @param doLoggingOutput
	 *            출력데이터를 로깅하는지 또는 아닌지 여부
	 */
	public void setDoLoggingOutput(boolean doLoggingOutput) {
		this.doLoggingOutput = doLoggingOutput;
	}

	/**
	 * 오류인 경우에만 로깅 하는지 지정한다.
	 * 
	 * @param doLoggingErrorOnly
	 *            오류인 경우에만 로깅하는지 또는 아닌지 여부
	 */
	public void setDoLoggingErrorOnly(boolean doLoggingErrorOnly) {
		this.doLoggingErrorOnly = doLoggingErrorOnly;
	}

	/**
	 * Only RuleExecuteEvent messages with a RuleReq input and a ResultSet output, or none (a failed
	 * call), pass, which is what the casts in logToDB and the insert methods depend on.
	 */
	protected boolean isLoggableEvent(LoggingEvent event) {
		if (event.getMessage() instanceof RuleExecuteEvent) {
			RuleExecuteEvent re = (RuleExecuteEvent) event.getMessage();
			if (re.inputItems instanceof RuleReq
					&& (re.outputItems == null || re.outputItems instanceof ResultSet)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * db 에 logging 작업을 수행한다.
	 * 
	 * @param conn
	 *            Database Connection
	 * @param messages
	 *            로깅할 RuleExecuteEvent
	 * @exception Exception
	 */
	protected void logToDB(Connection conn, LinkedList messages)
			throws Exception {
		PreparedStatement psInsertCallLog = null;
		PreparedStatement psInsertCallLogData = null;
		PreparedStatement psInsertCallLogSub = null;
		PreparedStatement psInsertCallLogInfo = null;
		try {
			psInsertCallLog = conn.prepareStatement(insert_CallLog);
			psInsertCallLogData = conn.prepareStatement(insert_CallLogData);
			psInsertCallLogSub = conn.prepareStatement(insert_CallLogSub);
			psInsertCallLogInfo = conn.prepareStatement(insert_CallLogInfo);

			// The counters are fields, so they are reset here; otherwise leftovers from an earlier
			// call would shift the flush points.
			insertCallLogBatchCount = 0;
			insertCallLogDataBatchCount = 0;
			insertCallLogInfoBatchCount = 0;

			int maxSeq = 0;
			// the last CALL_SEQ given in this batch to each start date and time
			Map<String, Integer> maxSeqs = new HashMap<String, Integer>();

			RuleExecuteEvent event = null;
			Iterator itr = messages.iterator();
			while (itr.hasNext()) {
				event = (RuleExecuteEvent) itr.next();

				// With error-only logging, only events whose resultCode is exactly "ERR" are
				// written, and a null resultCode throws here.
				if (doLoggingErrorOnly && !event.resultCode.equals("ERR")) {
					continue;
				}

				// The first logged event of each start date and time queries the table. Later
				// events of that date and time in the same call take the previous CALL_SEQ plus
				// one, as the rows batched in this call are not all in the table yet.
				Integer lastSeq = maxSeqs.get(event.startDT.substring(0, 14));
				if (lastSeq == null) {
					maxSeq = selectMaxSeq(conn, event);
				} else {
					maxSeq = lastSeq.intValue() + 1;
				}
				maxSeqs.put(event.startDT.substring(0, 14), Integer.valueOf(maxSeq));

				insertCallLog(psInsertCallLog, event, maxSeq);

				if (doLoggingInput && event.inputItems != null) {
					insertCallLogInput(psInsertCallLogData, event, maxSeq);
				}

				if (doLoggingOutput && event.outputItems != null) {
					insertCallLogOutput(psInsertCallLogData, event, maxSeq);
				}

				//logging info 처리
				if(event.loggingInfo != null){
					insertCallLogInfo(psInsertCallLogInfo, event, maxSeq);
				}
			}

			// This flushes the rows left after the in-loop flushes, which run every
			// commitBatchCount rows per statement.
			if (insertCallLogBatchCount > 0) {
				psInsertCallLog.executeBatch();
			}

			if (insertCallLogDataBatchCount > 0) {
				psInsertCallLogData.executeBatch();
			}

			if (insertCallLogInfoBatchCount > 0) {
				psInsertCallLogInfo.executeBatch();
			}

		} catch (SQLException sqle) {
			StringBuilder buf = new StringBuilder();

			buf.append(sqle.getMessage() + " ERROR CODE: " + sqle.getErrorCode());

			SQLException chained = sqle.getNextException();
			while (chained != null) {
				buf.append("    Chained: " + chained.getMessage()
						+ "ERROR CODE: " + chained.getErrorCode());
				chained = chained.getNextException();
			}

			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(buf.toString(), sqle);
			}

		} catch (Exception e) {
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error(e.getMessage(), e);
			}
			throw e;
		} finally {
			if (psInsertCallLog != null) {
				try {
					psInsertCallLog.close();
				} catch (SQLException ex) { }
			}
			if (psInsertCallLogData != null) {
				try {
					psInsertCallLogData.close();
				} catch (SQLException ex) { }
			}
			if (psInsertCallLogSub != null) {
				try {
					psInsertCallLogSub.close();
				} catch (SQLException ex) { }
			}
			if (psInsertCallLogInfo != null) {
				try {
					psInsertCallLogInfo.close();
				} catch (SQLException ex) { }
			}
		}

	}

	/*
	 * 입력정보와 출력정보가 있는 경우 같은 호출 log 를 insert 하기 위해 insert_CallLog table 의 MAX SEQ 번호를 얻는다.
	 * @param conn Database connection
	 * @param event 로깅할 RuleExecuteEvent
	 * @return int MAX SEQ value
	 */
	private int selectMaxSeq(Connection conn, RuleExecuteEvent event)
			throws SQLException, Exception {
		// MAX over no rows yields SQL NULL, which getInt reads as 0, so the first sequence for a
		// new system, date and time is 1. If the existing maximum is 5, this returns 6.
		int maxSeq = 1;

		String stdt = event.startDT;

		PreparedStatement pStmtMaxSeq = conn.prepareStatement(select_CallLogMaxSeq);
		try {
			pStmtMaxSeq.setString(1,
					RuleLoggingUtility.empty2space(this.systemCode));
			// startDT must be at least 14 characters, or substring throws. Characters 0 to 7 form
			// CALL_DATE and 8 to 13 form CALL_TIME, and every insert splits it the same way.
			pStmtMaxSeq.setString(2, RuleLoggingUtility.empty2space(stdt.substring(
					0, 8)));
			pStmtMaxSeq.setString(3, RuleLoggingUtility.empty2space(stdt.substring(
					8, 14)));

			java.sql.ResultSet rs = pStmtMaxSeq.executeQuery();
			if (rs.next()) {
				maxSeq = maxSeq + rs.getInt(1);
			}

			rs.close();
		} finally {
			// closing the statement closes its result set as well
			pStmtMaxSeq.close();
		}

		return maxSeq;
	}

	/*
	 * 호출정보를 insert_CallLog table 에 insert 한다.
	 * @param pstmt insert_CallLog table 에 insert 하기 위한 PreparedStatement
	 * @param event insert 대상 RuleExecuteEvent
	 * @param maxSeq insert_CallLog 의 comp key 인 CALL_SEQ
	 * @exception SQLException
	 */
	private void insertCallLog(PreparedStatement pstmt, RuleExecuteEvent event,
			int maxSeq) throws SQLException {
		String pcCode = " ";
		String oaCode = " ";
		String otCode = " ";

		RuleReq in = (RuleReq) (event.inputItems);

		Enumeration<com.vallevex.rulesclient.ItemValue> em = in.getItems();
		while (em.hasMoreElements()) {
			com.vallevex.rulesclient.ItemValue item = em.nextElement();
			String code = item.getCode();
			// If several configured codes are equal, only the first branch is taken. If a code
			// repeats among the items, the last one wins. Unmatched columns keep " ". The stored
			// value includes the item code prefix produced by getItemAsString.
			if (code.equals(productCdCode)) {
				pcCode = this.getItemAsString(item);
			} else if (code.equals(objAliasNameCode)) {
				oaCode = this.getItemAsString(item);
			} else if (code.equals(objTypeCode)) {
				otCode = this.getItemAsString(item);
			}
		}

		String stdt = event.startDT;

		pstmt.setString(1, RuleLoggingUtility.empty2space(this.systemCode));
		pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
		pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
		pstmt.setInt(4, maxSeq);
		pstmt.setString(5, RuleLoggingUtility.empty2space(event.userId));
		pstmt.setString(6, RuleLoggingUtility.empty2space(event.applicationId));
		pstmt.setString(7, RuleLoggingUtility.empty2space(event.rule));
		pstmt.setInt(8, event.codeType);
		pstmt.setString(9, RuleLoggingUtility.empty2space(event.date));
		pstmt.setString(10, RuleLoggingUtility.empty2space(oaCode));
		pstmt.setString(11, RuleLoggingUtility.empty2space(pcCode));
		pstmt.setString(12, RuleLoggingUtility.empty2space(otCode));
		pstmt.setString(13, RuleLoggingUtility.empty2space(event.resultCode));
		pstmt.setString(14, RuleLoggingUtility.empty2space(event.errorCode));
		pstmt.setString(15, RuleLoggingUtility.empty2space(event.errorMessage));
		pstmt.setString(16, RuleLoggingUtility.empty2space(stdt));
		pstmt.setString(17, RuleLoggingUtility.empty2space(event.endDT));

		// CALL_YEAR to CALL_MIN are cut from the same startDT: year 0-3, month 4-5, day 6-7, hour
		// 8-9, minute 10-11.
		pstmt.setString(18, RuleLoggingUtility.empty2space(stdt.substring(0, 4))); //CALL_YEAR
		pstmt.setString(19, RuleLoggingUtility.empty2space(stdt.substring(4, 6))); //CALL_MONTH
		pstmt.setString(20, RuleLoggingUtility.empty2space(stdt.substring(6, 8))); //CALL_DAY
		pstmt.setString(21, RuleLoggingUtility.empty2space(stdt.substring(8, 10))); //CALL_HOUR
		pstmt.setString(22, RuleLoggingUtility.empty2space(stdt.substring(10, 12))); //CALL_MIN

		pstmt.addBatch();

		insertCallLogBatchCount++;

		if (insertCallLogBatchCount >= commitBatchCount) {
			pstmt.executeBatch();
			insertCallLogBatchCount = 0;
		}
	}

	/*
	 * 입력정보를 insert_CallLogData table 에 insert 한다.
	 * @param pstmt insert_CallLogData table 에 insert 하기 위한 PreparedStatement
	 * @param event insert 대상 RuleExecuteEvent
	 * @param maxSeq insert_CallLog 의 comp key 인 CALL_SEQ
	 * @exception SQLException
	 */
	private void insertCallLogInput(PreparedStatement pstmt,
			RuleExecuteEvent event, int maxSeq) throws SQLException {

		RuleReq in = (RuleReq) (event.inputItems);

		Enumeration<com.vallevex.rulesclient.ItemValue> em = in.getItems();
		ArrayList<String> inputs = getItemsAsStringList(em);

		if (inputs == null) {
			return;
		}

		String stdt = event.startDT;

		// Parameters 1 to 5 are set once and stay in force for every addBatch in the loop, because
		// JDBC keeps parameter values until they are cleared or replaced.
		pstmt.setString(1, RuleLoggingUtility.empty2space(this.systemCode));
		pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
		pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
		pstmt.setInt(4, maxSeq);

		pstmt.setString(5, RuleReqLoggingJDBCAppender.logDataTypeInput);

		for (int i = 0; i < inputs.size(); i++) {
			if (inputs.get(i) == null) {
				continue;
			}
			// DATA_SEQ is the 1-based position in the list and restarts at 1 for input and for
			// output; DATA_TYPE tells them apart. Skipped null entries leave gaps in the
			// numbering.
			pstmt.setInt(6, i + 1);
			pstmt.setString(7, RuleLoggingUtility.empty2space(inputs.get(i)));
			pstmt.addBatch();
			insertCallLogDataBatchCount++;

			if (insertCallLogDataBatchCount >= commitBatchCount) {
				pstmt.executeBatch();
				insertCallLogDataBatchCount = 0;
			}
		}
	}

	/*
	 * 출력정보를 insert_CallLogData table 에 insert 한다.
	 * @param pstmt insert_CallLogData table 에 insert 하기 위한 PreparedStatement
	 * @param event insert 대상 RuleExecuteEvent
	 * @param maxSeq insert_CallLog 의 comp key 인 CALL_SEQ
	 * @exception SQLException
	 */
	private void insertCallLogOutput(PreparedStatement pstmt,
			RuleExecuteEvent event, int maxSeq) throws SQLException {

		ResultSet rs = (ResultSet) (event.outputItems);
		ArrayList<String> outputs = getOutputAsStringList(rs);

		if (outputs == null) {
			return;
		}

		String stdt = event.startDT;

		pstmt.setString(1, RuleLoggingUtility.empty2space(this.systemCode));
		pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
		pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
		pstmt.setInt(4, maxSeq);

		pstmt.setString(5, RuleReqLoggingJDBCAppender.logDataTypeOutput);

		for (int i = 0; i < outputs.size(); i++) {
			if (outputs.get(i) == null) {
				continue;
			}

			pstmt.setInt(6, i + 1);
			pstmt.setString(7, RuleLoggingUtility.empty2space(outputs.get(i)));
			pstmt.addBatch();
			insertCallLogDataBatchCount++;

			if (insertCallLogDataBatchCount >= commitBatchCount) {
				pstmt.executeBatch();
				insertCallLogDataBatchCount = 0;
			}
		}

	}

	private void insertCallLogInfo(PreparedStatement pstmt,
			RuleExecuteEvent event, int maxSeq) throws SQLException {

		Properties info = (Properties) (event.loggingInfo);

		String stdt = event.startDT;

		pstmt.setString(1, RuleLoggingUtility.empty2space(this.systemCode));
		pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
		pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
		pstmt.setInt(4, maxSeq);

		int idx = 1;
		// INFO_SEQ follows the key order of the Properties hash table, not insertion order. A key
		// that is not a String throws ClassCastException.
		for (Enumeration em = info.keys(); em.hasMoreElements();) {
			String code = (String)em.nextElement();
			String value = info.getProperty(code);
			pstmt.setInt(5, idx++);
			pstmt.setString(6, RuleLoggingUtility.empty2space(code));
			pstmt.setString(7, RuleLoggingUtility.empty2space(value));
			pstmt.addBatch();
			insertCallLogInfoBatchCount++;

			if (insertCallLogInfoBatchCount >= commitBatchCount) {
				pstmt.executeBatch();
				insertCallLogInfoBatchCount = 0;
			}
		}

	}
	
	/*
	 * ItemValue 에 있는 값을 String 로 변환한다.
	 * 값이 여러개의 값을 갖고 있는 경우에는 0x01 문자로 구분해서 1개의  String 객체에 담는다
	 * @param item 대상 ItemValue Object
	 * @return String
	 */
	private String getItemAsString(com.vallevex.rulesclient.ItemValue item) {

		// The result is the code, then each value, all separated by char 1; for example code A
		// with string values x and y gives "A", 1, "x", 1, "y". Type 2 is strings, 1 is doubles
		// and 3 is booleans.
		StringBuilder buf = new StringBuilder();

		String code = item.getCode();
		buf.append(code);
		buf.append(ConverterConstants.DataValueDelimiter);

		if (item.getType() == com.vallevex.rulesclient.ItemValue.STRING) {
			for (Enumeration<String> em = item.getValues(); em.hasMoreElements();) {
				buf.append(em.nextElement());
				buf.append(ConverterConstants.DataValueDelimiter);
			}
			// This removes the trailing separator. With no values, it removes the one after the
			// code, leaving just the code.
			buf.deleteCharAt(buf.length() - 1); // ultimate 1 char delete
			return buf.toString();

		} else if (item.getType() == com.vallevex.rulesclient.ItemValue.NUMBER) {
			for (Enumeration<Double> em = item.getValues(); em.hasMoreElements();) {
				buf.append(em.nextElement());
				buf.append(ConverterConstants.DataValueDelimiter);
			}
			buf.deleteCharAt(buf.length() - 1); // ultimate 1 char delete
			return buf.toString();

		} else if (item.getType() == com.vallevex.rulesclient.ItemValue.BOOLEAN) {
			for (Enumeration<Boolean> em = item.getValues(); em.hasMoreElements();) {
				buf.append(em.nextElement());
				buf.append(ConverterConstants.DataValueDelimiter);
			}
			buf.deleteCharAt(buf.length() - 1); // ultimate 1 char delete
			return buf.toString();

		} else if (item.getType() == 0) {
			if (logger.isEnabledFor(Level.WARN)) {
				logger.warn(code + " : Item Type none!");
			}
		}

		// For type 0 or an unknown type, the code and its trailing separator are returned
		// unchanged.
		return buf.toString();
	}

	/*
	 * Enumeration<com.vallevex.rulesclient.ItemValue> 에 있는 항목들을 List<String> 로 변환한다.
	 * 값이 여러개의 값을 갖고 있는 경우에는 0x01 문자로 구분해서 1개의  String 객체에 담는다.
	 * @param inputEnum Enumeration<com.vallevex.rulesclient.ItemValue> Object
	 * @return List [String]
	 */
	private ArrayList<String> getItemsAsStringList(
			Enumeration<com.vallevex.rulesclient.ItemValue> inputEnum) {
		// A null enumeration gives null, which insertCallLogInput treats as nothing to log.
		if (inputEnum == null) {
			return null;
		}

		ArrayList<String> items = new ArrayList<String>();

		while (inputEnum.hasMoreElements()) {
			items.add(getItemAsString(inputEnum.nextElement()));
		}

		return items;
	}

	/*
	 * ResultSet 에 있는 결과 정보를 ArrayList [String] 로 변환한다.
	 * 컬럼정보와 값정보를 함께 담는다.
	 * @param rs com.vallevex.rulesclient.ResultSet Object
	 * @return List [String]
	 */
	private ArrayList<String> getOutputAsStringList(ResultSet rs) {
		ArrayList<String> outputs = new ArrayList<String>();

		ResultSetMetaData rsmd = rs.getMetaData();

		int iColCnt = rsmd.getColumnCount();
		// Slots are indexed from 1 to match column numbers, and slot 0 is unused. Each column
		// becomes one string: its name, then every row's value, separated by char 1, for example
		// "AMT", 1, "1.0", 1, "2.5" for two rows.
		StringBuffer[] outs = new StringBuffer[iColCnt + 1];

		for (int i = 1; i <= iColCnt; i++) {
			outs[i] = new StringBuffer();

			outs[i].append(rsmd.getColumnName(i));
			outs[i].append(ConverterConstants.DataValueDelimiter);

		}

		// Row values are appended only when isLast() is true; otherwise each string holds only the
		// column name.
		if (rs.isLast()) {
			if (rs.first()) {
				do {
					for (int i = 1; i <= iColCnt; i++) {

						// Types 1, 2 and 3 read as double, string and boolean; any other type adds
						// only the separator, leaving an empty value.
						if (rsmd.getColumnType(i) == 1) {

							outs[i].append(rs.getDouble(i));

						} else if (rsmd.getColumnType(i) == 2) {
							outs[i].append(rs.getString(i));

						} else if (rsmd.getColumnType(i) == 3) {
							outs[i].append(rs.getBoolean(i));

						}

						outs[i].append(ConverterConstants.DataValueDelimiter);
					}
				} while (rs.next());
			}

			// This puts the cursor back on the first row after the loop has moved it past the
			// last.
			rs.first();
		}

		for (int i = 1; i <= iColCnt; i++) {
			// This drops the trailing separator. When no rows were read, it drops the one after
			// the column name.
			outs[i].deleteCharAt(outs[i].length() - 1); // ultimate 1 char
			// delete
			outputs.add(outs[i].toString());
		}

		return outputs;
	}
}
