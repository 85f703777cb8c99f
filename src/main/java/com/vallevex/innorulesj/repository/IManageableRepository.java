package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * A rule repository as its loader and its provider handle it.
 */
public interface IManageableRepository extends IRepository {

	void addRule(Rule rule) throws RuleRuntimeException;

	void addItem(Item item) throws RuleRuntimeException;

	void addDBInfo(DBInfo dbinfo) throws RuleRuntimeException;

	/**
	 * Loads the repository through its loader.
	 */
	void initialize() throws RuleRuntimeException;

	void destroy() throws RuleRuntimeException;

	void setLoader(Loader loader) throws UnsupportedOperationException;

	void setProperty(String name, String value);

	/**
	 * Adds the properties to those already set.
	 */
	void setProperties(Properties props);

	Properties getProperties();

	Object setAttribute(Object key, Object value);

	void setAttributes(Map<Object, Object> attributes);

	Map<Object, Object> getAttributes();

	Object removeAttribute(Object key);

	void reloadRule(String id) throws RuleRuntimeException;

	void reloadItem(String id) throws RuleRuntimeException;

	void reloadDBInfo(short id) throws RuleRuntimeException;

	void reload(Collection<MonitorEventHandler.ReloadEntry> entries) throws RuleRuntimeException;

	/**
	 * Gives another repository this one's properties, attributes and loader.
	 */
	void copyTo(IManageableRepository repository);
}
