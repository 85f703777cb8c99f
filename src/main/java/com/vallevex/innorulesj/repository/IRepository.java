package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

/**
 * The read side of a rule repository: its rules, items, dbinfos, properties and attributes. Codes
 * are IDs, names or aliases.
 */
public interface IRepository {

	boolean initialized();

	/**
	 * Marks a use of the repository; each attach is paired with a detach().
	 */
	IRepository attach() throws RuleRuntimeException;

	void detach();

	Loader getLoader();

	String getProperty(String name);

	String getProperty(String name, String def);

	Iterator propertyKeys();

	Object getAttribute(Object key);

	Iterator attributeKeys();

	Rule getRuleByID(String id);

	Rule getRuleByName(String name);

	Rule getRuleByAlias(String alias);

	String getRuleName(String id) throws RuleRuntimeException;

	String getRuleAlias(String id) throws RuleRuntimeException;

	Iterator<Rule> listRules() throws RuleRuntimeException;

	Item getItemByID(String id);

	Item getItemByName(String name);

	Item getItemByAlias(String alias);

	String getItemName(String id) throws RuleRuntimeException;

	String getItemAlias(String id) throws RuleRuntimeException;

	Iterator<Item> listItems() throws RuleRuntimeException;

	DBInfo getDBInfoByID(short id) throws RuleRuntimeException;

	/**
	 * @return the version of the rule that is in force on the date (yyyy-MM-dd), with its data
	 *         loaded; null when none is
	 */
	Version getVersion(String ruleID, String date) throws RuleRuntimeException;

	DataSource getDataSource(short dbinfoID) throws RuleRuntimeException;

	/**
	 * @return the type of the rule's (first) result
	 */
	Type getRuleType(String code) throws RuleRuntimeException;

	Type getItemType(String code) throws RuleRuntimeException;

	/**
	 * @return the index of the rule's return named by its name, alias or number
	 */
	int getReturnIndex(String ruleCode, String indexString) throws RuleRuntimeException;

	List<String> getReturnNameArray(Rule rule) throws RuleRuntimeException;

	List<String> getReturnAliasArray(Rule rule) throws RuleRuntimeException;
}
