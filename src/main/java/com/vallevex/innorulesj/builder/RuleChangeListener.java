package com.vallevex.innorulesj.builder;

import java.sql.Connection;
import java.util.Collection;
import java.util.Properties;

/**
 * Told by the builder service of each rule change. onPrepareChange is called with the open
 * transaction that holds the change and its new TIMESTAMP; onChanged after the commit. items holds
 * RuleChangeEntry, warnings String.
 */
public interface RuleChangeListener {

	void init(BuilderService builder, Properties params) throws BuilderException;

	void destroy(BuilderService builder);

	/**
	 * @return false when the change should not go on unless the author confirms it (sent again
	 *         with ignoreError); the reasons are in warnings
	 */
	boolean onPrepareChange(String clazz, Collection items, Connection conn, boolean ignoreError, Collection warnings) throws BuilderException;

	void onChanged(String clazz, Collection items, Collection warnings);
}
