/*
 * Holds rules and items, each indexed by trimmed ID, by name and by alias, and holds dbinfos with
 * DataSources made lazily and cached. initialize() fills it through the loader, and the reload
 * methods keep it current one entry at a time. getVersion fetches a version's data on first use,
 * under a lock on that version. Its lifetime is counted: each attach is paired with a detach, and
 * after retire() the repository is destroyed once that count is zero. Destroying clears every map
 * and closes only the DataSources the repository built itself.
 */
package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.utility.jdbc.JDBCDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A rule repository in memory: rules, items and dbinfos by ID, name and alias, filled by its loader.
 * The data of a version is loaded through the loader when the version is first used. The DataSource
 * of a dbinfo is looked up in JNDI under its connection property "dsname" (with the repository
 * properties JNDI.FACTORYCLASS and JNDI.PROVIDERURL), or made from its connection properties
 * driverClassName, url, username and password.
 */
public class Repository implements IManageableRepository {

	private static final Logger logger = Logger.getLogger(Repository.class);

	/**
	 * This map is sorted so that getRules and listRules give rules in ID order; its keys pass
	 * through key(), but name and alias keys are used as given.
	 */
	private final Map<String, Rule> rulesByID = new ConcurrentSkipListMap<String, Rule>();
	private final Map<String, Rule> rulesByName = new ConcurrentHashMap<String, Rule>();
	private final Map<String, Rule> rulesByAlias = new ConcurrentHashMap<String, Rule>();
	private final Map<String, Item> itemsByID = new ConcurrentSkipListMap<String, Item>();
	private final Map<String, Item> itemsByName = new ConcurrentHashMap<String, Item>();
	private final Map<String, Item> itemsByAlias = new ConcurrentHashMap<String, Item>();
	/**
	 * Sorted by dbinfo ID, so initialize builds DataSources in ascending ID order.
	 */
	private final Map<Short, DBInfo> dbinfos = new ConcurrentSkipListMap<Short, DBInfo>();
	/**
	 * This is a cache filled by getDataSource and cleared per key by dropDataSource, whenever a
	 * dbinfo is replaced, removed or destroyed.
	 */
	private final ConcurrentHashMap<Short, DataSource> dataSources = new ConcurrentHashMap<Short, DataSource>();
	/**
	 * The DataSources that this repository made from connection properties, and so closes.
	 */
	private final Map<Short, JDBCDataSource> ownDataSources = new ConcurrentHashMap<Short, JDBCDataSource>();
	private final Properties props = new Properties();
	/**
	 * The map is synchronized per call, but iterating it needs a lock on the map itself, as
	 * attributeKeys and copyTo take.
	 */
	private final Map<Object, Object> attributes = Collections.synchronizedMap(new HashMap<Object, Object>());
	/**
	 * Counts the attach calls not yet matched by a detach.
	 */
	private final AtomicInteger attached = new AtomicInteger();
	private volatile boolean retired;
	private Loader loader;
	/**
	 * Becomes true only after loadAll and every DataSource succeed, and destroy sets it false
	 * before clearing anything.
	 */
	private volatile boolean initialized;

	public boolean initialized() {
		return initialized;
	}

	/**
	 * Building a DataSource for every dbinfo right after loadAll makes a bad connection setting
	 * fail here with ConfigurationException, not at first use; initialized then stays false.
	 */
	public void initialize() throws RuleRuntimeException {
		if (loader == null) throw new ConfigurationException("The repository has no loader.");
		loader.loadAll(this);
		for (Iterator<DBInfo> itr = dbinfos.values().iterator(); itr.hasNext();)
			getDataSource(itr.next().getID());
		initialized = true;
	}

	/**
	 * Clearing the flag first means initialized() already reports false while the maps are being
	 * emptied.
	 */
	public void destroy() throws RuleRuntimeException {
		initialized = false;
		rulesByID.clear();
		rulesByName.clear();
		rulesByAlias.clear();
		itemsByID.clear();
		itemsByName.clear();
		itemsByAlias.clear();
		dbinfos.clear();
		// The iterator of a ConcurrentHashMap key set allows dropDataSource to remove entries
		// during the loop without a ConcurrentModificationException.
		for (Iterator<Short> itr = dataSources.keySet().iterator(); itr.hasNext();)
			dropDataSource(itr.next());
	}

	/**
	 * Here it never throws and always returns this same repository.
	 */
	public IRepository attach() throws RuleRuntimeException {
		attached.incrementAndGet();
		return this;
	}

	public void detach() {
		// Only the detach that brings the count to zero destroys, and only after retire(); a
		// repository that is never retired is never destroyed here.
		if (attached.decrementAndGet() == 0 && retired) destroy();
	}

	/**
	 * Its provider no longer serves this repository: it is destroyed once nobody holds it.
	 */
	public void retire() {
		// With nobody attached, it is destroyed at once; otherwise the last detach does it.
		retired = true;
		if (attached.get() == 0) destroy();
	}

	public Loader getLoader() {
		return loader;
	}

	public void setLoader(Loader loader) {
		this.loader = loader;
	}

	/**
	 * @return the rules by ID, in the order of their IDs
	 */
	public Map<String, Rule> getRules() {
		// This returns the live map, not a copy, so reloads show through it.
		return rulesByID;
	}

	// properties and attributes

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public String getProperty(String name, String def) {
		return props.getProperty(name, def);
	}

	public void setProperty(String name, String value) {
		props.setProperty(name, value);
	}

	public void setProperties(Properties props) {
		this.props.putAll(props);
	}

	public Properties getProperties() {
		// This returns the live Properties object.
		return props;
	}

	public Iterator propertyKeys() {
		// Returns a snapshot of the keys, so a later setProperty does not disturb the iteration.
		return new ArrayList<Object>(props.keySet()).iterator();
	}

	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	public Object setAttribute(Object key, Object value) {
		return attributes.put(key, value);
	}

	public void setAttributes(Map<Object, Object> attributes) {
		this.attributes.putAll(attributes);
	}

	public Map<Object, Object> getAttributes() {
		// This is the live synchronized map, so callers iterating it must lock on it.
		return attributes;
	}

	public Object removeAttribute(Object key) {
		return attributes.remove(key);
	}

	public Iterator attributeKeys() {
		synchronized (attributes) {
			// The copy is taken under the map's lock because iterating a synchronized map is not
			// otherwise guarded.
			return new ArrayList<Object>(attributes.keySet()).iterator();
		}
	}

	/**
	 * Properties and attributes are added to whatever the target already holds, and the same
	 * loader object is then shared by both repositories.
	 */
	public void copyTo(IManageableRepository repository) {
		repository.setProperties(props);
		synchronized (attributes) {
			repository.setAttributes(attributes);
		}
		repository.setLoader(loader);
	}

	// rules

	private static String key(String id) {
		// IDs are trimmed, so " R1 " and "R1" name the same entry; a null ID throws
		// NullPointerException, which the get methods avoid by checking for null first.
		return id.trim();
	}

	public void addRule(Rule rule) throws RuleRuntimeException {
		// A rule with the same ID replaces the old one. The old name and alias are removed before
		// the new ones go in, so a renamed rule is no longer found under its old name, and an
		// unchanged name still ends up mapped.
		Rule old = rulesByID.put(key(rule.getID()), rule);
		if (old != null) {
			rulesByName.remove(old.getName());
			// An empty alias means none, so it is never indexed.
			if (old.getAlias().length() > 0) rulesByAlias.remove(old.getAlias());
		}
		rulesByName.put(rule.getName(), rule);
		if (rule.getAlias().length() > 0) rulesByAlias.put(rule.getAlias(), rule);
	}

	public Rule getRuleByID(String id) {
		return id == null ? null : rulesByID.get(key(id));
	}

	public Rule getRuleByName(String name) {
		return name == null ? null : rulesByName.get(name);
	}

	public Rule getRuleByAlias(String alias) {
		return alias == null ? null : rulesByAlias.get(alias);
	}

	/**
	 * @return the rule of that ID, name or alias in the repository, or null
	 */
	public static Rule findRule(IRepository repo, String code) {
		// The lookup tries ID, then name, then alias: a code that is one rule's ID and another
		// rule's name finds the first rule.
		Rule rule = repo.getRuleByID(code);
		if (rule == null) rule = repo.getRuleByName(code);
		if (rule == null) rule = repo.getRuleByAlias(code);
		return rule;
	}

	private Rule rule(String code) throws RuleRuntimeException {
		Rule rule = findRule(this, code);
		if (rule == null) throw new ConfigurationException("Unknown rule: " + code);
		return rule;
	}

	/**
	 * Despite the parameter name, any ID, name or alias is accepted through rule().
	 */
	public String getRuleName(String id) throws RuleRuntimeException {
		return rule(id).getName();
	}

	public String getRuleAlias(String id) throws RuleRuntimeException {
		return rule(id).getAlias();
	}

	public Iterator<Rule> listRules() throws RuleRuntimeException {
		return new ArrayList<Rule>(rulesByID.values()).iterator();
	}

	public Type getRuleType(String code) throws RuleRuntimeException {
		Rule rule = rule(code);
		// A rule with no returns gives Type.UNKNOWN.
		return new Type(rule.getReturnCount() > 0 ? rule.getReturnType(0) : Type.UNKNOWN);
	}

	/**
	 * A null from the loader means the rule no longer exists, so it is dropped from all three
	 * indexes.
	 */
	public void reloadRule(String id) throws RuleRuntimeException {
		Rule rule = loader.loadRule(id);
		if (rule != null) {
			addRule(rule);
			return;
		}
		Rule old = rulesByID.remove(key(id));
		if (old != null) {
			rulesByName.remove(old.getName());
			if (old.getAlias().length() > 0) rulesByAlias.remove(old.getAlias());
		}
	}

	/**
	 * The version in force on the date is the one with the latest start date not after it, among
	 * those without error.
	 */
	public Version getVersion(String ruleID, String date) throws RuleRuntimeException {
		// The rule is found by ID only, not by name or alias.
		Rule rule = getRuleByID(ruleID);
		if (rule == null) return null;
		Version found = null;
		List<Version> versions = rule.getVersions();
		for (int i = 0; i < versions.size(); i++) {
			Version ver = versions.get(i);
			// Start dates are compared as yyyy-MM-dd strings, whose text order matches date order.
			// For a date between two versions' start dates, the later version is skipped here and
			// the earlier one kept.
			if (ver.isError() || ver.getStartDate().compareTo(date) > 0) continue;
			// Using >= means that, of versions with equal start dates, the last one in the list
			// wins.
			if (found == null || ver.getStartDate().compareTo(found.getStartDate()) >= 0) found = ver;
		}
		// Data is checked again under the version's lock, so threads racing on the first use load
		// it only once; if the loader returns null, the data stays null and is tried again on the
		// next call.
		if (found != null && found.getData() == null) {
			synchronized (found) {
				if (found.getData() == null) found.setData(loadData(rule, found));
			}
		}
		return found;
	}

	private Object loadData(Rule rule, Version ver) throws RuleRuntimeException {
		String id = rule.getID();
		short seq = ver.getVersionNo();
		// Rule types 1 table, 2 DB access, 3 variable, 4 SAP RFC, 5 loop and 7 flow have their own
		// loaders; any other type, such as 6 or 8, goes to loadCustomRule with the whole version.
		switch (rule.getRuleType()) {
		case 1:
			return loader.loadTableRule(this, id, seq);
		case 2:
			return loader.loadDBAccessRule(this, id, seq);
		case 3:
			return loader.loadVariableRule(this, id, seq);
		case 4:
			return loader.loadSAPRFCRule(this, id, seq);
		case 5:
			return loader.loadLoopRule(this, id, seq);
		case 7:
			return loader.loadFlowRule(this, id, seq);
		default:
			return loader.loadCustomRule(this, rule.getRuleType(), ver);
		}
	}

	/**
	 * The list always has getReturnCount entries, and an entry is null where the loader gave no
	 * name.
	 */
	public List<String> getReturnNameArray(Rule rule) throws RuleRuntimeException {
		loadReturns(rule);
		List<String> names = new ArrayList<String>(rule.getReturnCount());
		for (int i = 0; i < rule.getReturnCount(); i++)
			names.add(rule.getReturnName(i));
		return names;
	}

	public List<String> getReturnAliasArray(Rule rule) throws RuleRuntimeException {
		loadReturns(rule);
		List<String> aliases = new ArrayList<String>(rule.getReturnCount());
		for (int i = 0; i < rule.getReturnCount(); i++)
			aliases.add(rule.getReturnAlias(i));
		return aliases;
	}

	/**
	 * Return names are loaded once per rule, under the rule's lock; the arrays are sized to the
	 * return count for the loader to fill.
	 */
	private void loadReturns(Rule rule) throws RuleRuntimeException {
		synchronized (rule) {
			if (rule.hasReturnNames()) return;
			String[] names = new String[rule.getReturnCount()];
			String[] aliases = new String[rule.getReturnCount()];
			loader.loadRuleReturns(rule.getID(), names, aliases);
			rule.setReturnNames(names, aliases);
		}
	}

	/**
	 * @param indexString
	 *            the return's name or alias, or its index from 0
	 */
	public int getReturnIndex(String ruleCode, String indexString) throws RuleRuntimeException {
		Rule rule = rule(ruleCode);
		try {
			// A number is tried first and never falls back to names. With 2 returns, "1" gives 1,
			// while "5" throws even if some return is named "5".
			int index = Integer.parseInt(indexString.trim());
			if (index >= 0 && index < rule.getReturnCount()) return index;
		} catch (NumberFormatException e) {
			// Names are matched before aliases, and only when the text is not a number; unlike the
			// number, the text is not trimmed.
			int index = getReturnNameArray(rule).indexOf(indexString);
			if (index < 0) index = getReturnAliasArray(rule).indexOf(indexString);
			if (index >= 0) return index;
		}
		// Reached for an out-of-range number or for text that matches no name or alias.
		throw new ConfigurationException("Rule " + ruleCode + " has no return " + indexString);
	}

	// items

	public void addItem(Item item) throws RuleRuntimeException {
		// Same replacement rule as addRule: the old name and alias entries are removed before the
		// new ones are added.
		Item old = itemsByID.put(key(item.getID()), item);
		if (old != null) {
			itemsByName.remove(old.getName());
			if (old.getAlias().length() > 0) itemsByAlias.remove(old.getAlias());
		}
		itemsByName.put(item.getName(), item);
		if (item.getAlias().length() > 0) itemsByAlias.put(item.getAlias(), item);
	}

	public Item getItemByID(String id) {
		return id == null ? null : itemsByID.get(key(id));
	}

	public Item getItemByName(String name) {
		return name == null ? null : itemsByName.get(name);
	}

	public Item getItemByAlias(String alias) {
		return alias == null ? null : itemsByAlias.get(alias);
	}

	/**
	 * @return the item of that ID, name or alias in the repository, or null
	 */
	public static Item findItem(IRepository repo, String code) {
		Item item = repo.getItemByID(code);
		if (item == null) item = repo.getItemByName(code);
		if (item == null) item = repo.getItemByAlias(code);
		return item;
	}

	private Item item(String code) throws RuleRuntimeException {
		Item item = findItem(this, code);
		if (item == null) throw new ConfigurationException("Unknown item: " + code);
		return item;
	}

	public String getItemName(String id) throws RuleRuntimeException {
		return item(id).getName();
	}

	public String getItemAlias(String id) throws RuleRuntimeException {
		return item(id).getAlias();
	}

	public Iterator<Item> listItems() throws RuleRuntimeException {
		return new ArrayList<Item>(itemsByID.values()).iterator();
	}

	public Type getItemType(String code) throws RuleRuntimeException {
		// The item's type byte (1 number, 2 string, 3 boolean) is passed to Type as it is.
		return new Type(item(code).getType());
	}

	/**
	 * A null from the loader means the item is gone, so it is removed from all three indexes.
	 */
	public void reloadItem(String id) throws RuleRuntimeException {
		Item item = loader.loadItem(id);
		if (item != null) {
			addItem(item);
			return;
		}
		Item old = itemsByID.remove(key(id));
		if (old != null) {
			itemsByName.remove(old.getName());
			if (old.getAlias().length() > 0) itemsByAlias.remove(old.getAlias());
		}
	}

	// dbinfos

	public void addDBInfo(DBInfo dbinfo) throws RuleRuntimeException {
		// Replacing a dbinfo drops its cached DataSource, so the next getDataSource builds one
		// from the new connection string.
		dbinfos.put(Short.valueOf(dbinfo.getID()), dbinfo);
		dropDataSource(Short.valueOf(dbinfo.getID()));
	}

	public DBInfo getDBInfoByID(short id) throws RuleRuntimeException {
		DBInfo dbinfo = dbinfos.get(Short.valueOf(id));
		if (dbinfo == null) throw new ConfigurationException("Unknown dbinfo: " + id);
		return dbinfo;
	}

	public DataSource getDataSource(short dbinfoID) throws RuleRuntimeException {
		Short key = Short.valueOf(dbinfoID);
		DataSource ds = dataSources.get(key);
		if (ds != null) return ds;
		DBInfo dbinfo = getDBInfoByID(dbinfoID);
		Properties conn = dbinfo.getConnectionProperties();
		JDBCDataSource own = null;
		try {
			// A url with no dsname makes a JDBCDataSource owned by the repository. Otherwise JNDI
			// is searched for dsname, or for the dbinfo name when dsname is unset.
			if (conn.getProperty("dsname") == null && conn.getProperty("url") != null) {
				ds = own = new JDBCDataSource(conn);
			} else {
				Hashtable<String, String> env = new Hashtable<String, String>();
				// Unset JNDI properties leave InitialContext to its defaults.
				if (getProperty("JNDI.FACTORYCLASS") != null) env.put(Context.INITIAL_CONTEXT_FACTORY, getProperty("JNDI.FACTORYCLASS"));
				if (getProperty("JNDI.PROVIDERURL") != null) env.put(Context.PROVIDER_URL, getProperty("JNDI.PROVIDERURL"));
				ds = (DataSource) new InitialContext(env).lookup(conn.getProperty("dsname", dbinfo.getName()));
			}
		} catch (NamingException e) {
			throw new ConfigurationException("Cannot find the DataSource of dbinfo " + dbinfoID + ": " + e.getMessage(), e);
		} catch (SQLException e) {
			throw new ConfigurationException("Cannot make the DataSource of dbinfo " + dbinfoID + ": " + e.getMessage(), e);
		}
		// Two threads may both build a DataSource; putIfAbsent keeps one, and the loser closes its
		// own copy and returns the kept one.
		DataSource found = dataSources.putIfAbsent(key, ds);
		if (found != null) {
			if (own != null) own.close();
			return found;
		}
		// An owned DataSource is recorded only after it wins the race, so dropDataSource can close
		// it later; DataSources found through JNDI are never closed here.
		if (own != null) ownDataSources.put(key, own);
		return ds;
	}

	/**
	 * A JNDI DataSource is just forgotten here; one the repository built is also closed.
	 */
	private void dropDataSource(Short key) {
		dataSources.remove(key);
		JDBCDataSource own = ownDataSources.remove(key);
		if (own != null) own.close();
	}

	public void reloadDBInfo(short id) throws RuleRuntimeException {
		// The loader is passed this class's name as clazz.
		DBInfo dbinfo = loader.loadDBInfo(id, getClass().getName());
		if (dbinfo != null) {
			addDBInfo(dbinfo);
		} else {
			dbinfos.remove(Short.valueOf(id));
			dropDataSource(Short.valueOf(id));
		}
	}

	/**
	 * Entries are handled in order, with types matched case-insensitively. A DBINFO ID must parse
	 * as a short after trimming. An unknown type stops the loop with ConfigurationException, so
	 * earlier entries stay reloaded and later ones are skipped.
	 */
	public void reload(Collection<MonitorEventHandler.ReloadEntry> entries) throws RuleRuntimeException {
		for (Iterator<MonitorEventHandler.ReloadEntry> itr = entries.iterator(); itr.hasNext();) {
			MonitorEventHandler.ReloadEntry entry = itr.next();
			String type = entry.getType();
			if (MonitorEventHandler.ReloadEntry.RULE.equalsIgnoreCase(type)) reloadRule(entry.getID());
			else if (MonitorEventHandler.ReloadEntry.ITEM.equalsIgnoreCase(type)) reloadItem(entry.getID());
			else if (MonitorEventHandler.ReloadEntry.DBINFO.equalsIgnoreCase(type)) reloadDBInfo(Short.parseShort(entry.getID().trim()));
			else throw new ConfigurationException("Unknown reload entry type: " + type);
			// The log line is written only after that entry's reload has succeeded.
			if (logger.isEnabledFor(Level.INFO)) logger.info("Reloaded " + type + " " + entry.getID());
		}
	}
}
