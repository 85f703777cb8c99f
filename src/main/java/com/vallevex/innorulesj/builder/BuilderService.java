package com.vallevex.innorulesj.builder;

import java.util.Collection;

import javax.sql.DataSource;

/**
 * The rule builder service: the rule systems it serves, their TIMESTAMPs, its locks, and the
 * rule changes that it commits and tells its rule-change listeners of.
 */
public interface BuilderService {

	Option getOption();

	System getDevSystem();

	System getProdSystem();

	/**
	 * @return the system of that name, or null
	 */
	System getSystem(String name);

	/**
	 * @return the TIMESTAMP of the system's rule database, or null for an unknown system
	 */
	String getTimestamp(String systemName);

	LockManager getLockManager();

	void initialize() throws Exception;

	void destroy();

	/**
	 * Commits a change of the entries (RuleChangeEntry) of a system: a new TIMESTAMP and a history
	 * row, written in one transaction that the rule-change listeners prepare on before it is
	 * committed and are told of after.
	 *
	 * @return true when committed; false when a listener asks for the author's confirmation (the
	 *         reasons are in warnings, nothing is committed, and the change may be sent again with
	 *         ignoreError)
	 * @throws BuilderException when the change is refused or fails; nothing is committed
	 */
	boolean change(String systemName, Collection entries, String user, String comment, boolean ignoreError, Collection warnings) throws BuilderException;

	/**
	 * A rule system with its rule database.
	 */
	public interface System {

		String getName();

		String getTimestamp();

		DataSource getDataSource();
	}
}
