/*
 * Loads rules from a database: loadAll fills a repository over one connection with system
 * properties, items, rules and dbinfos, then, when LOAD.VERSION asks for it, compiles version data
 * at once. The single-object and per-type load methods each take and release their own connection.
 * Version data always goes through loadData, which wraps the exporter's output and hands it to the
 * shared compiler field. loadAll replaces that compiler with one built from the trace and
 * branch-list settings, so versions loaded before any loadAll call use the default one.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.common.xml.XMLInputFactoryLoader;
import com.vallevex.innorulesj.exceptions.ConfigurationException;
import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.InvalidOperationException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.export.xml.XMLExporter;
import com.vallevex.innorulesj.export.xml.XMLLoader;
import com.vallevex.innorulesj.repository.CallbackRule;
import com.vallevex.innorulesj.repository.DBAccessRule;
import com.vallevex.innorulesj.repository.DBInfo;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.Item;
import com.vallevex.innorulesj.repository.Loader;
import com.vallevex.innorulesj.repository.LoopRule;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.SAPRFCRule;
import com.vallevex.innorulesj.repository.TableRule;
import com.vallevex.innorulesj.repository.VariableRule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.repository.jdbc.singlecursor.LoadAllRules;
import com.vallevex.innorulesj.runtime.Helper;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * The default loader: it loads a repository from the working copy of the rule database through a
 * DataSource. Every database access goes through getConnection() and releaseConnection(), which a
 * subclass may override. The data of a version is read by the exporter's writer of its rule type
 * and compiled from that version element as XMLLoader compiles it, so both loaders give the same
 * data. Like XMLLoader, it reads the loader property TRACE.DISABLED and the repository properties
 * CHECK.VRBRANCHLIST and LOAD.VERSION.
 */
public class JDBCLoader implements Loader {

	private final DataSource ds;
	private final Properties props = new Properties();
	private final Map options = new HashMap();
	/**
	 * Volatile so that a compiler set by loadAll is seen by threads that later load versions; the
	 * arguments match what loadAll builds when neither TRACE.DISABLED nor CHECK.VRBRANCHLIST is
	 * set.
	 */
	private volatile XMLLoader compiler = new XMLLoader(false, true);

	public JDBCLoader(DataSource ds) {
		this.ds = ds;
	}

	public void initialize() throws RuleRuntimeException {
	}

	public void uninitialize() {
	}

	public Connection getConnection() throws RuleRuntimeException {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new DBException("Error while getting a database connection: " + e.getMessage(), e);
		}
	}

	/**
	 * A failure to close is ignored, so a finally block that releases the connection does not
	 * replace the exception that ended the work.
	 */
	public void releaseConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}

	public void loadAll(IManageableRepository repo) throws RuleRuntimeException {
		// Only YES, Y or TRUE, in any case, turn the check on; NO, an empty value or 1 all turn it
		// off.
		String checkBranchList = repo.getProperty("CHECK.VRBRANCHLIST", "YES");
		// Boolean.valueOf is true only for the text true in any case, so a value such as YES
		// leaves tracing on.
		compiler = new XMLLoader(Boolean.valueOf(getProperty(XMLLoader.PROP_TRACE_DISABLED, "false")).booleanValue(),
				checkBranchList.equalsIgnoreCase("YES") || checkBranchList.equalsIgnoreCase("Y") || checkBranchList.equalsIgnoreCase("TRUE"));
		String loadVersion = repo.getProperty("LOAD.VERSION", "NONE");

		// One connection serves all four loads and is released in finally; an SQLException becomes
		// a DBException, while a RuleRuntimeException from the repository passes through
		// unchanged.
		Connection conn = getConnection();
		try {
			Properties sysProps = LoadSystemProperty.load(conn);
			repo.setProperties(sysProps);
			LoadAllItems.load(repo, conn);
			LoadAllRules.load(repo, conn, false);
			LoadAllDBInfos.load(repo, conn, sysProps.getProperty("SYSTEM"));
		} catch (SQLException e) {
			throw new DBException("Error while loading the rule repository: " + e.getMessage(), e);
		} finally {
			releaseConnection(conn);
		}

		// Only ALL and CURRENT, matched case-sensitively, load data here; the default NONE and any
		// other value load no version data.
		if (!loadVersion.equals("ALL") && !loadVersion.equals("CURRENT")) return;
		// The date test compares text, so it orders dates only while today's date and the start
		// dates share one zero-padded, year-first form such as the yyyy-MM-dd that Version
		// documents.
		String today = Helper.sysDate();
		for (Iterator<Rule> itr = repo.listRules(); itr.hasNext();) {
			Rule rule = itr.next();
			List<Version> versions = rule.getVersions();
			for (int i = 0; i < versions.size(); i++) {
				Version ver = versions.get(i);
				// Error versions are never loaded. Under CURRENT only versions that start after
				// today are skipped, so every earlier version of a rule is compiled too, not just
				// the one in force.
				if (ver.isError() || (loadVersion.equals("CURRENT") && today.compareTo(ver.getStartDate()) < 0)) continue;
				// Each version takes its own connection inside loadData, so N loadable versions
				// mean N further connections, taken one after another.
				ver.setData(loadData(repo, rule.getID(), rule.getRuleType(), ver.getVersionNo()));
			}
		}
	}

	/**
	 * Compiles the data of a version from the version element that the exporter writes for it.
	 */
	private Object loadData(IRepository repo, String id, int ruleType, short versionNo) throws RuleRuntimeException {
		// The exporter writes only the inner content, so it is wrapped in a version element to
		// give the parser one root; the connection is released before parsing, so a parse failure
		// never holds it.
		StringBuilder buff = new StringBuilder("<version>");
		Connection conn = getConnection();
		try {
			XMLExporter.exportVersionData(buff, conn, (byte) ruleType, id, versionNo);
		} finally {
			releaseConnection(conn);
		}
		buff.append("</version>");
		try {
			StAXOMBuilder builder = new StAXOMBuilder(XMLInputFactoryLoader.newInputFactory(JDBCLoader.class).createXMLStreamReader(
					new StringReader(buff.toString())));
			return compiler.loadVersionData(repo, id, ruleType, builder.getDocumentElement());
		} catch (XMLStreamException e) {
			throw new SystemException("Invalid data of the rule " + id + " version " + versionNo + ": " + e.getMessage());
		}
	}

	/**
	 * Reads every system property on each call and returns the one asked for, or null when the
	 * name is absent.
	 */
	public String loadSystemProperty(String name) throws RuleRuntimeException {
		Connection conn = getConnection();
		try {
			return LoadSystemProperty.load(conn).getProperty(name);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * @return the rule, without the names of its returns, or null when there is none of the ID
	 */
	public Rule loadRule(String id) throws RuleRuntimeException {
		return loadRule(id, false);
	}

	/**
	 * withReturnNames decides whether the query also fills the return names; only the first
	 * matching rule is used, and null means no rule has the ID.
	 */
	private Rule loadRule(String id, boolean withReturnNames) throws RuleRuntimeException {
		Connection conn = getConnection();
		try {
			List<Rule> rules = LoadAllRules.load(conn, id, withReturnNames);
			return rules.isEmpty() ? null : rules.get(0);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			releaseConnection(conn);
		}
	}

	public Item loadItem(String id) throws RuleRuntimeException {
		Connection conn = getConnection();
		try {
			List<Item> items = LoadAllItems.load(conn, id);
			return items.isEmpty() ? null : items.get(0);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			releaseConnection(conn);
		}
	}

	public DBInfo loadDBInfo(short id, String clazz) throws RuleRuntimeException {
		Connection conn = getConnection();
		try {
			List<DBInfo> dbinfos = LoadAllDBInfos.load(conn, Short.valueOf(id));
			return dbinfos.isEmpty() ? null : dbinfos.get(0);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * These type numbers follow Rule's ruleType codes; the cast throws ClassCastException if the
	 * compiled data is of another class.
	 */
	public TableRule loadTableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (TableRule) loadData(repo, id, 1, versionNo);
	}

	public DBAccessRule loadDBAccessRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (DBAccessRule) loadData(repo, id, 2, versionNo);
	}

	public VariableRule loadVariableRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (VariableRule) loadData(repo, id, 3, versionNo);
	}

	public SAPRFCRule loadSAPRFCRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		throw new InvalidOperationException("SAP RFC is not supported.");
	}

	public LoopRule loadLoopRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (LoopRule) loadData(repo, id, 5, versionNo);
	}

	public CallbackRule loadCallbackRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (CallbackRule) loadData(repo, id, 6, versionNo);
	}

	public FlowRule loadFlowRule(IRepository repo, String id, short versionNo) throws RuleRuntimeException {
		return (FlowRule) loadData(repo, id, 7, versionNo);
	}

	public Object loadCustomRule(IRepository repo, int ruleType, Version version) throws RuleRuntimeException {
		// Only callback (6) and decision table (8) data can be loaded this way; any other type is
		// refused before a connection is taken.
		if (ruleType != 6 && ruleType != 8) throw new com.vallevex.innorulesj.exceptions.RuntimeException("Unsupported rule type: " + ruleType);
		return loadData(repo, version.getRule().getID(), ruleType, version.getVersionNo());
	}

	public void loadRuleReturns(String id, String[] names, String[] aliases) throws RuleRuntimeException {
		Rule rule = loadRule(id, true);
		if (rule == null) throw new com.vallevex.innorulesj.exceptions.RuntimeException("Return information not found. Rule ID: " + id);
		// The slot count comes from names, else aliases, else zero, and is cut at the rule's
		// return count: with five name slots and three returns, slots 0 to 2 are filled and 3 and
		// 4 keep their values; a return with no stored name gives an empty string.
		int count = names != null ? names.length : aliases != null ? aliases.length : 0;
		for (int i = 0; i < count && i < rule.getReturnCount(); i++) {
			if (names != null) names[i] = rule.getReturnName(i);
			if (aliases != null) aliases[i] = rule.getReturnAlias(i);
		}
	}

	/**
	 * Lookups by code are not offered here; both methods fail at once with ConfigurationException.
	 */
	public String queryRuleID(String code, int codetype) throws RuleRuntimeException {
		throw new ConfigurationException("Deferred loading is not supported.");
	}

	public String queryItemID(String code, int codetype) throws RuleRuntimeException {
		throw new ConfigurationException("Deferred loading is not supported.");
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Merges into the held properties; keys that are not in the argument keep their values.
	 */
	public void setProperty(Properties props) {
		this.props.putAll(props);
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defValue) {
		return props.getProperty(key, defValue);
	}

	public void setOption(String key, Object value) {
		options.put(key, value);
	}

	public void setOptions(Map map) {
		options.putAll(map);
	}

	public Object getOption(String key) {
		return options.get(key);
	}
}
