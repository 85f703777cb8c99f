package com.vallevex.innorulesj.engine.dr;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.runtime.MOValue;

import java.sql.Connection;
import java.util.List;

/**
 * Runs the SQL of a DB-access rule.
 * 
 * @see com.vallevex.innorulesj.engine.dr.ex.SQLProcessorImpl
 */
public interface SQLProcessor {

	/**
	 * @param fetchRowMax
	 *            the most rows to read; below 0, all
	 * @param binds
	 *            the statement parameters, when usePstmt
	 * @param timeout
	 *            seconds; 0 or less, the driver's default
	 * @return one column per return of the rule
	 */
	MOValue processSQL(Rule rule, Connection conn, long fetchRowMax, String sql, List binds, int timeout, boolean usePstmt)
			throws RuleRuntimeException;
}
