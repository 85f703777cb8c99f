package com.vallevex.rulesclient;

import java.util.Map;

/**
 * A connection to a rule engine. Rules and items are named by their codes: IDs, names or aliases,
 * as the code type says. A date (yyyy-MM-dd; null for today) picks the rule versions in force.
 */
public interface RulesInterface {

	/** Codes are IDs. */
	int CODETYPE_ID = 0;
	/** Codes are names. */
	int CODETYPE_NAME = 1;
	/** Codes are aliases. */
	int CODETYPE_ALIAS = 2;

	/**
	 * @return whether the connection can serve calls
	 */
	boolean available();

	/**
	 * Gives the connection back to its pool, or closes it.
	 */
	void close();

	boolean isClosed();

	Trace createTrace();

	String getInterfaceFactoryClassName();

	ResultSet execute(RuleReq req, int codetype) throws RulesException;

	ResultSet execute(RuleReq req, int codetype, Object ctx) throws RulesException;

	ResultSet execute(String rule, ItemProvider itemProvider, int codetype, String date, Object ctx) throws RulesException;

	void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx)
			throws RulesException;

	void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx, Trace trace)
			throws RulesException;

	/**
	 * @param callctx
	 *            the call context (may be null); an engine Interrupter under the key
	 *            "com.vallevex.innorulesj.engine.vm.Interrupter" is told of every rule that starts
	 *            and ends
	 */
	void execute(String rule, ItemProvider itemProvider, ResultConsumer consumer, int codetype, String date, Object ctx, Trace trace,
			Map callctx) throws RulesException;

	/**
	 * Runs a rule with its inputs and outputs in Maps (item code to value, return name to value).
	 */
	void execute(String rule, Object inputs, Object outputs, int codetype, String date, Object ctx) throws RulesException;

	void execute(String rule, Object inputs, Object outputs, int codetype, String date) throws RulesException;

	/**
	 * @return one row per return of the rule: NAME, ALIAS, TYPE
	 */
	ResultSet listReturns(String rule, int codetype) throws RulesException;

	/**
	 * @return one row per rule: ID, NAME, ALIAS, TYPE
	 */
	ResultSet listRules() throws RulesException;

	/**
	 * @param main
	 *            only the rules that are not variable-rule targets
	 */
	ResultSet listRules(boolean main) throws RulesException;

	/**
	 * @return one row per item the version of the rule uses: ID, NAME, ALIAS, TYPE
	 */
	ResultSet listUsedItems(String rule, int codetype, short verNo) throws RulesException;

	/**
	 * @return one row per version of the rule: VERSION, DATE, ERROR
	 */
	ResultSet listVersions(String rule, int codetype) throws RulesException;
}
