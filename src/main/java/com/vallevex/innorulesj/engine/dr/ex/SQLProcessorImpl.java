/*
 * Runs one SQL statement for a database-access rule and returns the outcome as an MOValue whose
 * columns follow the rule's declared return types. processSQL executes either a PreparedStatement
 * with positional binds or a plain Statement. It copies result set rows into typed columns or, for
 * statements without a result set, returns the update count in a single number column. Database
 * errors become DBException, a profiler job brackets each call, and the finally block closes JDBC
 * resources and logs the elapsed time.
 */
package com.vallevex.innorulesj.engine.dr.ex;

import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.engine.dr.SQLProcessor;
import com.vallevex.innorulesj.engine.profiler.ProfilerManager;
import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.resources.Messages;
import com.vallevex.innorulesj.runtime.BoolColumn;
import com.vallevex.innorulesj.runtime.MOValue;
import com.vallevex.innorulesj.runtime.NumColumn;
import com.vallevex.innorulesj.runtime.StrColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SQLProcessorImpl implements SQLProcessor {

    private static final Logger logger = Logger.getLogger(SQLProcessorImpl.class);

    /**
     * Builds the result structure first, then runs sql on conn, never committing or closing the
     * connection itself. A negative fetchRowMax means no row limit, timeout in seconds applies
     * only when positive, and binds are used only when usePstmt is true.
     */
    public MOValue
    processSQL(Rule ruleData, Connection conn, long fetchRowMax, String sql, List binds, int timeout,
               boolean usePstmt) throws RuleRuntimeException {

        MOValue mo = new MOValue();
        final byte[] types = ruleData.getReturnTypes();
        final int noCols = types.length;

        // One column is added per declared return type, in order, so result column i matches
        // types[i] and result set column i + 1.
        for (int i = 0; i < noCols; i++) {
            mo.mergeTypeToTail(types[i]);
        }

        Statement stmt = null;
        ResultSet rset = null;

        if (logger.isEnabledFor(Level.TRACE)) {
            logger.trace(new MessageFormat(Messages.get("m93")).format(new Object[] { ruleData.getID(),
                                                                                     sql }));
        }

        // Timing and the profiler job start before the try, so the finally block always ends the
        // job and reports elapsed time, even on failure.
        long start = System.currentTimeMillis();
        ProfilerManager.get().startJob("QuerySQL");

        try {
            boolean isSelect;

            if (usePstmt) {
                PreparedStatement pstmt = conn.prepareStatement(sql);
                stmt = pstmt;

                // JDBC parameter indexes start at 1, and binds are set in list order. Strings,
                // Doubles and Booleans use typed setters; anything else is sent as its toString
                // text.
                if (binds.size() > 0) {
                    int i = 1;
                    for (Iterator itr = binds.iterator(); itr.hasNext();) {
                        Object bind = itr.next();
                        if (bind instanceof String) {
                            pstmt.setString(i, (String) bind);
                        } else if (bind instanceof Double) {
                            pstmt.setDouble(i, (Double) bind);
                        } else if (bind instanceof Boolean) {
                            pstmt.setBoolean(i, (Boolean) bind);
                        } else {
                            pstmt.setString(i, bind.toString());
                        }
                        ++i;
                    }
                }

                // A zero or negative timeout leaves the driver's default query timeout in place.
                if (timeout > 0) {
                    pstmt.setQueryTimeout(timeout);
                }

                // Fetch size is raised to at least 100 rows but capped by a positive max-rows
                // limit. E.g. a driver default of 10 with no max rows becomes 100, with max rows
                // 50 it becomes 50, and a default of 200 is left unchanged.
                int currentFetchSize = stmt.getFetchSize();
                int fetchSize = Math.max(currentFetchSize, 100);

                if (fetchSize != currentFetchSize) {
                    int maxRows = stmt.getMaxRows();
                    if (maxRows > 0 && maxRows < fetchSize) {
                        fetchSize = maxRows;
                    }
                    stmt.setFetchSize(fetchSize);
                }

                // execute reports true when the first result is a result set, and false for an
                // update count or no result.
                isSelect = pstmt.execute();

            } else {
                // On the plain statement path, binds are not applied, so sql must already be
                // complete.
                stmt = conn.createStatement();

                if (timeout > 0) {
                    stmt.setQueryTimeout(timeout);
                }

                int currentFetchSize = stmt.getFetchSize();
                int fetchSize = Math.max(currentFetchSize, 100);

                if (fetchSize != currentFetchSize) {
                    int maxRows = stmt.getMaxRows();
                    if (maxRows > 0 && maxRows < fetchSize) {
                        fetchSize = maxRows;
                    }
                    stmt.setFetchSize(fetchSize);
                }

                isSelect = stmt.execute(sql);
            }

            if (isSelect) {
                rset = stmt.getResultSet();
                // The result set must have exactly as many columns as the rule declares, or the
                // call fails, reporting the expected and actual counts.
                if (rset.getMetaData().getColumnCount() != noCols) {
                    throw new com.vallevex.innorulesj.exceptions.RuntimeException(new MessageFormat(Messages.get("m221")).format(new Object[] {
                                                                                                Integer.valueOf(noCols),
                                                                                                Integer.valueOf(rset.getMetaData()
                                                                                                    .getColumnCount()) }));
                }

                // A negative fetchRowMax reads every row.
                if (fetchRowMax < 0) {
                    while (rset.next()) {
                        for (int i = 0; i < noCols; i++) {
                            // Type codes other than STRING, NUMBER and BOOLEAN append nothing to
                            // their column.
                            switch (types[i]) {
                                case Type.STRING: {
                                    String val = rset.getString(i + 1);
                                    // A SQL NULL string becomes an empty string.
                                    if (rset.wasNull())
                                        ((StrColumn) mo.getColumn(i)).append("");
                                    else
                                        // NUL 문자로 시작하는 값은 빈 문자열로 처리
                                        ((StrColumn) mo.getColumn(i)).append((val.length() > 0
                                                                              && val.charAt(0) == '\0'
                                                                              ? ""
                                                                              : val));

                                    break;
                                }
                                case Type.NUMBER: {
                                    double val = rset.getDouble(i + 1);
                                    // A SQL NULL number becomes 0.0; wasNull is needed because
                                    // getDouble also returns 0 for NULL.
                                    if (rset.wasNull())
                                        ((NumColumn) mo.getColumn(i)).append(0.0);
                                    else
                                        ((NumColumn) mo.getColumn(i)).append(val);

                                    break;
                                }
                                case Type.BOOLEAN: {
                                    boolean val = rset.getBoolean(i + 1);
                                    // A SQL NULL boolean becomes false.
                                    if (rset.wasNull())
                                        ((BoolColumn) mo.getColumn(i)).append(false);
                                    else
                                        ((BoolColumn) mo.getColumn(i)).append(val);

                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise at most fetchRowMax rows are copied; e.g. a limit of 2 copies the
                    // first two rows, and 0 copies none.
                    while (rset.next() && fetchRowMax > 0) {
                        --fetchRowMax;
                        for (int i = 0; i < noCols; i++) {
                            switch (types[i]) {
                                case Type.STRING: {
                                    String val = rset.getString(i + 1);
                                    if (rset.wasNull())
                                        ((StrColumn) mo.getColumn(i)).append("");
                                    else
                                        // NUL 문자로 시작하는 값은 빈 문자열로 처리
                                        ((StrColumn) mo.getColumn(i)).append((val.length() > 0
                                                                              && val.charAt(0) == '\0'
                                                                              ? ""
                                                                              : val));

                                    break;
                                }
                                case Type.NUMBER: {
                                    double val = rset.getDouble(i + 1);
                                    if (rset.wasNull())
                                        ((NumColumn) mo.getColumn(i)).append(0.0);
                                    else
                                        ((NumColumn) mo.getColumn(i)).append(val);

                                    break;
                                }
                                case Type.BOOLEAN: {
                                    boolean val = rset.getBoolean(i + 1);
                                    if (rset.wasNull())
                                        ((BoolColumn) mo.getColumn(i)).append(false);
                                    else
                                        ((BoolColumn) mo.getColumn(i)).append(val);
                                    break;
                                }
                            }
                        }
                    }
                }
                // For result sets, the filled value is returned here; the code below only runs for
                // update counts.
                return mo;
            }

            // Without auto-commit, the statement's changes are rolled back and the call fails, so
            // non-query statements only take effect on an auto-commit connection; a rollback error
            // is only logged.
            if (!conn.getAutoCommit()) {
                try {
                    conn.rollback();
                } catch (SQLException e) {
                    if (logger.isEnabledFor(Level.ERROR)) {
                        logger.error(e.getMessage(), e);
                    }
                }
                throw new com.vallevex.innorulesj.exceptions.RuntimeException(Messages.get("m221_2"));
            }

            // An update count can only be returned into a rule declaring exactly one NUMBER
            // column.
            if (noCols != 1 || types[0] != Type.NUMBER) {
                throw new com.vallevex.innorulesj.exceptions.RuntimeException(Messages.get("m221_1"));
            }

            ((NumColumn) mo.getColumn(0)).append(stmt.getUpdateCount());

        } catch (SQLException e) {
            // JDBC failures during execution or row reading are logged at WARN and rethrown as
            // DBException with the driver message.
            String message =
                new MessageFormat(Messages.get("m122")).format(new Object[] { e.getMessage() });
            if (logger.isEnabledFor(Level.WARN)) {
                logger.log(Level.WARN, message, e);
            }
            throw new DBException(message, e);
        } catch (OutOfMemoryError err) {
            // Large results can exhaust memory here; the rule ID, name and SQL are logged so the
            // query can be identified, then the error is rethrown unchanged.
            if (logger.isEnabledFor(Level.ERROR)) {
                logger.error(
                             new MessageFormat(Messages.get("m320")).format(new Object[] {
                                                                                ruleData.getID(),
                                                                                ruleData.getName(),
                                                                                sql }), err);
            }
            throw err;
        } finally {

            // The result set is closed before its statement. Each close failure is logged
            // separately, so one cannot stop the other or replace an exception already in flight.
            try {
                if (rset != null) {
                    rset.close();
                }
            } catch (SQLException e) {
                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error(e.getMessage(), e);
                }
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error(e.getMessage(), e);
                }
            }

            // Ends the job started before the try, keeping the profiler's start and end calls
            // paired.
            ProfilerManager.get().endJob();

            // Logs wall-clock milliseconds since start, measured after the resources are closed.
            if (logger.isEnabledFor(Level.DEBUG)) {
                StringBuilder buf = new StringBuilder(64);
                buf.append("DB접근룰 '").append(ruleData.getID()).append("'(ID) 수행 소요 시간: ").append(Long.toString(System.currentTimeMillis()
                                                                                                      - start)).append("(ms)");
                logger.debug(buf.toString());
            }
        }
        // Reached only after the update count has been appended to the single number column.
        return mo;
    }
}
