package com.vallevex.rulesclient.addon.intf.log;

import com.vallevex.rulesclient.RulesException;
import com.vallevex.rulesclient.addon.intf.RuleLoggingTracer;
import com.vallevex.rulesclient.addon.intf.log.converter.ConverterPool;
import com.vallevex.rulesclient.ioadaptor.converters.Converter;
import com.vallevex.rulesclient.ioadaptor.map.MapItemProvider;
import com.vallevex.rulesclient.ioadaptor.map.MapResultConsumer;
import com.vallevex.rulesclient.log.RuleExecuteEvent;
import com.vallevex.utility.log.log4j.AsyncJdbcAppender;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>Log appender that writes rule execution events with map based input
 	and output items to the CALL_LOG, CALL_LOG_DATA, CALL_LOG_SUBRULE
 	and CALL_LOG_INFO tables.
 	<br/>Parameters of this appender:
 <pre>
     <param name="SystemCode" value="IFC"/>
     <!--  -->
     <param name="DoLoggingInput" value="true"/>
     <param name="DoLoggingOutput" value="true"/>
     <param name="DoLoggingSubRule" value="true"/>
     <param name="DoLoggingErrorOnly" value="false"/>
     <!--  -->
     <param name="ProductCdCode" value="PC"/>
     <param name="ObjAliasNameCode" value="OA"/>
     <param name="ObjTypeCode" value="OT"/>
</pre>  
  
 */
public class IOAMapLoggingJDBCAppender extends AsyncJdbcAppender {
    private static final Logger logger = Logger.getLogger(IOAMapLoggingJDBCAppender.class);
    
    public static final String nullValues = "(null)";
    
    private static final String logDataTypeInput = "I";
    private static final String logDataTypeOutput = "O";
    
    // separator written between an item name and its value
    private static final char SEP = '\u0001';
    
    private String systemCode;
    private boolean doLoggingInput;
    private boolean doLoggingOutput;
    private boolean doLoggingSubRule;
    private boolean doLoggingErrorOnly;
    
    private String productCdCode;
    private String objAliasNameCode;
    private String objTypeCode;

    private static final int commitBatchCount = 200;
    
    private int insertCallLogBatchCount = 0;
    private int insertCallLogDataBatchCount = 0;
    private int insertCallLogSubBatchCount = 0;
    private int insertCallLogInfoBatchCount = 0;
    
    private static final String select_CallLogMaxSeq = 
        "SELECT MAX(CALL_SEQ) FROM CALL_LOG " +
        "WHERE SYSTEM_CODE = ? " +
        "AND CALL_DATE = ? " +
        "AND CALL_TIME = ? ";

    private static final String insert_CallLog = 
        "INSERT INTO CALL_LOG ( " +
            "SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, USERID, APPID, " +
            "RULECODE, CALL_TYPE, RULE_DATE, OBJ_ALIAS_NAME, PRODUCT_CODE, OBJ_TYPE, " +
            "RESULT_CODE, ERR_CODE, ERR_MSG, ST_DT, ED_DT, CALL_YEAR, " +
            "CALL_MONTH, CALL_DAY, CALL_HOUR, CALL_MIN " +
        ")" +
        "VALUES ( " +
            "?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ? " +
        ") ";

    private static final String insert_CallLogData = 
        "INSERT INTO CALL_LOG_DATA ( " +
            "SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, " +
            "DATA_TYPE, DATA_SEQ, DATA_VALUE " +
        ") VALUES ( " +
            "?, ?, ?, ?, " +
            "?, ?, ? " +
        ") ";

    private static final String insert_CallLogSub = 
        "INSERT INTO CALL_LOG_SUBRULE ( " +
            "SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, " +
            "SUBRULE_SEQ, RULECODE, RESULT_CODE, EXEC_TIME " +
        ") VALUES ( " +
            "?, ?, ?, ?, " +
            "?, ?, ?, ? " +
        ") ";

    private static final String insert_CallLogInfo = 
        "INSERT INTO CALL_LOG_INFO ( " +
            "SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ, " +
            "INFO_SEQ, INFO_NAME, INFO_VALUE " +
        ") VALUES ( " +
            "?, ?, ?, ?, " +
            "?, ?, ? " +
        ") ";

    
    /**
     * Configuration parameter.
     */
    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public void setProductCdCode(String productCdCode) {
        this.productCdCode = productCdCode;
    }

    public void setObjAliasNameCode(String objAliasNameCode) {
        this.objAliasNameCode = objAliasNameCode;
    }

    public void setObjTypeCode(String objTypeCode) {
        this.objTypeCode = objTypeCode;
    }
    
    /**
     * Configuration parameter.
     */
    public void setDoLoggingInput(boolean doLoggingInput) {
        this.doLoggingInput = doLoggingInput;
    }

    /**
     * Configuration parameter.
     */
    public void setDoLoggingOutput(boolean doLoggingOutput) {
        this.doLoggingOutput = doLoggingOutput;
    }

    /**
     * Configuration parameter.
     */
    public void setDoLoggingSubRule(boolean doLoggingSubRule) {
        this.doLoggingSubRule = doLoggingSubRule;
    }

    /**
     * Configuration parameter.
     */
    public void setDoLoggingErrorOnly(boolean doLoggingErrorOnly) {
        this.doLoggingErrorOnly = doLoggingErrorOnly;
    }

    protected boolean isLoggableEvent(LoggingEvent event) {
        if (event.getMessage() instanceof RuleExecuteEvent) {
            RuleExecuteEvent re = (RuleExecuteEvent) event.getMessage();
            if(re.inputItems instanceof MapItemProvider && re.outputItems instanceof MapResultConsumer) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected void logToDB(Connection conn, LinkedList messages) throws Exception {
        PreparedStatement psInsertCallLog = null;
        PreparedStatement psInsertCallLogData = null;
        PreparedStatement psInsertCallLogSub = null;
        PreparedStatement psInsertCallLogInfo = null;

        try {
            psInsertCallLog = conn.prepareStatement(insert_CallLog);
            psInsertCallLogData = conn.prepareStatement(insert_CallLogData);
            psInsertCallLogSub = conn.prepareStatement(insert_CallLogSub);
            psInsertCallLogInfo = conn.prepareStatement(insert_CallLogInfo);

            insertCallLogBatchCount = 0;
            insertCallLogDataBatchCount = 0;
            insertCallLogSubBatchCount = 0;
            insertCallLogInfoBatchCount = 0;
            int maxSeq = 0;
            // the last CALL_SEQ given in this batch to each start date and time
            Map<String, Integer> maxSeqs = new HashMap<String, Integer>();
            
            RuleExecuteEvent event = null;
            Iterator itr = messages.iterator();
            while (itr.hasNext()) {
                event = (RuleExecuteEvent) itr.next();
                if (doLoggingErrorOnly && !event.resultCode.equals("ERR")) {
                    continue;
                }
                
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
                if (doLoggingSubRule && event.ruleTrace != null) {
                    insertCallLogSubRule(psInsertCallLogSub, event, maxSeq);
                }
                if (event.loggingInfo != null) {
                    insertCallLogInfo(psInsertCallLogInfo, event, maxSeq);
                }
            }
            
            if (insertCallLogBatchCount > 0) {
                psInsertCallLog.executeBatch();
            }
            if (insertCallLogDataBatchCount > 0) {
                psInsertCallLogData.executeBatch();
            }
            if (insertCallLogSubBatchCount > 0) {
                psInsertCallLogSub.executeBatch();
            }
            if (insertCallLogInfoBatchCount > 0) {
                psInsertCallLogInfo.executeBatch();
            }
            
        } catch (SQLException sqle) {
            StringBuilder buf = new StringBuilder();
            buf.append(sqle.getMessage() + " ERROR CODE: " + sqle.getErrorCode());
            SQLException chained = sqle.getNextException();
            while (chained != null) {
                buf.append("    Chained: " + chained.getMessage() + "ERROR CODE: " + chained.getErrorCode());
                chained = chained.getNextException();
            }
            if (logger.isEnabledFor(Level.ERROR)) logger.error(buf.toString(), sqle);
        } catch (Exception e) {
            if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
            throw e;
        } finally {
            if (psInsertCallLog != null) {
                try {
                    psInsertCallLog.close();
                } catch (SQLException e) {
                }
            }
            if (psInsertCallLogData != null) {
                try {
                    psInsertCallLogData.close();
                } catch (SQLException e) {
                }
            }
            if (psInsertCallLogSub != null) {
                try {
                    psInsertCallLogSub.close();
                } catch (SQLException e) {
                }
            }
            if (psInsertCallLogInfo != null) {
                try {
                    psInsertCallLogInfo.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Returns the next call sequence for the event's start date and time.
     * @throws SQLException
     * @throws Exception
     */
    private int selectMaxSeq(Connection conn, RuleExecuteEvent event) 
    throws SQLException, Exception {
        int maxSeq = 1;
        String stdt = event.startDT;
        PreparedStatement pStmtMaxSeq = conn.prepareStatement(select_CallLogMaxSeq);
        try {
            pStmtMaxSeq.setString(1, RuleLoggingUtility.empty2space(systemCode));
            pStmtMaxSeq.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
            pStmtMaxSeq.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
            ResultSet rs = pStmtMaxSeq.executeQuery();
            if (rs.next()) {
                maxSeq += rs.getInt(1);
            }
            rs.close();
        } finally {
            // closing the statement closes its result set as well
            pStmtMaxSeq.close();
        }
        return maxSeq;
    }
    
    /**
     * Adds the CALL_LOG row of the event to the batch.
     * @throws SQLException
     */
    private void insertCallLog(PreparedStatement pstmt, 
        RuleExecuteEvent event, int maxSeq) throws SQLException {

        Object value = null;
        String pcCode = " ";
        String oaCode = " ";
        String otCode = " ";
        
        MapItemProvider in = (MapItemProvider) event.inputItems;

        try {
            if ((value = in.getAsString(productCdCode)) != null) {
                @SuppressWarnings("rawtypes")
                Converter converter = (Converter) ConverterPool.get(value.getClass());
                if (converter != null) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(productCdCode).append(SEP);
                    converter.toString(buf, value);
                    pcCode = buf.toString();
                }
            }
            if ((value = in.getAsString(objAliasNameCode)) != null) {
                @SuppressWarnings("rawtypes")
                Converter converter = (Converter) ConverterPool.get(value.getClass());
                if (converter != null) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(objAliasNameCode).append(SEP);
                    converter.toString(buf, value);
                    oaCode = buf.toString();
                }
            }
            if ((value = in.getAsString(objTypeCode)) != null) {
                @SuppressWarnings("rawtypes")
                Converter converter = (Converter) ConverterPool.get(value.getClass());
                if (converter != null) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(objTypeCode).append(SEP);
                    converter.toString(buf, value);
                    otCode = buf.toString();
                }
            }
        } catch (RulesException e) {
            if (logger.isEnabledFor(Level.ERROR)) logger.error(e.getMessage(), e);
        }
        
        String stdt = event.startDT;

        pstmt.setString(1, RuleLoggingUtility.empty2space(systemCode));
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
        pstmt.setString(18, RuleLoggingUtility.empty2space(stdt.substring(0, 4)));
        pstmt.setString(19, RuleLoggingUtility.empty2space(stdt.substring(4, 6)));
        pstmt.setString(20, RuleLoggingUtility.empty2space(stdt.substring(6, 8)));
        pstmt.setString(21, RuleLoggingUtility.empty2space(stdt.substring(8, 10)));
        pstmt.setString(22, RuleLoggingUtility.empty2space(stdt.substring(10, 12)));

        pstmt.addBatch();
        insertCallLogBatchCount++;

        if (insertCallLogBatchCount >= commitBatchCount) {
            pstmt.executeBatch();
            insertCallLogBatchCount = 0;
        }
    }

    /**
     * Adds the input items of the event to the CALL_LOG_DATA batch.
     * @throws SQLException
     */
    private void insertCallLogInput(PreparedStatement pstmt, 
        RuleExecuteEvent event, int maxSeq) throws SQLException {

        ArrayList<String> inputs = getItemsAsStringList(((MapItemProvider) event.inputItems).getEntrySet());
        if (inputs == null) {
            return;
        }
        
        String stdt = event.startDT;

        pstmt.setString(1, RuleLoggingUtility.empty2space(systemCode));
        pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
        pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
        pstmt.setInt(4, maxSeq);
        pstmt.setString(5, logDataTypeInput);
        
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i) != null) {
                pstmt.setInt(6, (i + 1));
                pstmt.setString(7, RuleLoggingUtility.empty2space(inputs.get(i)));

                pstmt.addBatch();
                insertCallLogDataBatchCount++;

                if (insertCallLogDataBatchCount >= commitBatchCount) {
                    pstmt.executeBatch();
                    insertCallLogDataBatchCount = 0;
                }
            }
        }
    }

    /**
     * Adds the output items of the event to the CALL_LOG_DATA batch.
     * @throws SQLException
     */
    private void insertCallLogOutput(PreparedStatement pstmt, 
        RuleExecuteEvent event, int maxSeq) throws SQLException {

        ArrayList<String> outputs = getItemsAsStringList(((MapResultConsumer) event.outputItems).getEntrySet());
        if (outputs == null) {
            return;
        }
        
        String stdt = event.startDT;

        pstmt.setString(1, RuleLoggingUtility.empty2space(systemCode));
        pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
        pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
        pstmt.setInt(4, maxSeq);
        pstmt.setString(5, logDataTypeOutput);
        
        for (int i = 0; i < outputs.size(); i++) {
            if (outputs.get(i) != null) {
                pstmt.setInt(6, (i + 1));
                pstmt.setString(7, RuleLoggingUtility.empty2space(outputs.get(i)));

                pstmt.addBatch();
                insertCallLogDataBatchCount++;

                if (insertCallLogDataBatchCount >= commitBatchCount) {
                    pstmt.executeBatch();
                    insertCallLogDataBatchCount = 0;
                }
            }
        }
    }
     
    /**
     * Adds the traced sub rules of the event to the CALL_LOG_SUBRULE batch;
     * the last trace entry is not written.
     * @throws SQLException
     */
    private void insertCallLogSubRule(PreparedStatement pstmt, 
        RuleExecuteEvent event, int maxSeq) throws SQLException {

        RuleLoggingTracer trace = (RuleLoggingTracer)event.ruleTrace;

        String stdt = event.startDT;

        pstmt.setString(1, RuleLoggingUtility.empty2space(systemCode));
        pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
        pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
        pstmt.setInt(4, maxSeq);
        
        int idx = 1;
        RuleLoggingTracer.RuleLogging tlog;
        Vector<RuleLoggingTracer.RuleLogging> tracelog = trace.getRuleTracer();
        for(int i = 0; i < tracelog.size() - 1; i++) {
            tlog = tracelog.get(i);
            pstmt.setInt(5, idx++);
            pstmt.setString(6, RuleLoggingUtility.empty2space(tlog.ruleId));
            pstmt.setString(7, RuleLoggingUtility.empty2space(tlog.states));
            pstmt.setLong(8, tlog.execTime);

            pstmt.addBatch();
            insertCallLogSubBatchCount++;

            if (insertCallLogSubBatchCount >= commitBatchCount) {
                pstmt.executeBatch();
                insertCallLogSubBatchCount = 0;
            }
        }
    }
     
    /**
     * Adds the logging info properties of the event to the CALL_LOG_INFO batch.
     * @throws SQLException
     */
    private void insertCallLogInfo(PreparedStatement pstmt, 
        RuleExecuteEvent event, int maxSeq) throws SQLException {

        Properties info = (Properties)event.loggingInfo;

        String stdt = event.startDT;

        pstmt.setString(1, RuleLoggingUtility.empty2space(systemCode));
        pstmt.setString(2, RuleLoggingUtility.empty2space(stdt.substring(0, 8)));
        pstmt.setString(3, RuleLoggingUtility.empty2space(stdt.substring(8, 14)));
        pstmt.setInt(4, maxSeq);
        
        int idx = 1;
        String code;
        String value;
        Enumeration em = info.keys();
        while(em.hasMoreElements()) {
            code = (String)em.nextElement();
            value = info.getProperty(code);
            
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

    private ArrayList<String> getItemsAsStringList(Iterator itr) {
        if (itr == null) {
            return null;
        }

        ArrayList<String> items = new ArrayList<String>();
        
        while (itr.hasNext()) {
            StringBuilder buf = new StringBuilder();

            Map.Entry entry = (Map.Entry) itr.next();
            Object code = entry.getKey();
            Object value = entry.getValue();
            
            if (code instanceof String) {
                if (value == null) {
                    buf.append((String)code);
                    buf.append(SEP);
                    buf.append(nullValues);
                } else {
                    @SuppressWarnings("rawtypes")
                    Converter converter = (Converter) ConverterPool.get(value.getClass());
                    if (converter != null) {
                        buf.append((String)code);
                        buf.append(SEP);
                        converter.toString(buf, value);
                    }
                }
            }
            items.add(buf.toString());
        }
        return items;
    }

    

}
