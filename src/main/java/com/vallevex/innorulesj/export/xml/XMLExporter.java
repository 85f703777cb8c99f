package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.abstractcompiler.Type;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.exceptions.SystemException;
import com.vallevex.innorulesj.export.RuleExporter;
import com.vallevex.innorulesj.repository.DBInfo;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.IRepository;
import com.vallevex.innorulesj.repository.Item;
import com.vallevex.innorulesj.repository.Loader;
import com.vallevex.innorulesj.repository.MonitorEventHandler;
import com.vallevex.innorulesj.repository.Rule;
import com.vallevex.innorulesj.repository.Version;
import com.vallevex.innorulesj.repository.jdbc.LoadAllDBInfos;
import com.vallevex.innorulesj.repository.jdbc.LoadAllItems;
import com.vallevex.innorulesj.repository.jdbc.LoadSystemProperty;
import com.vallevex.innorulesj.repository.jdbc.singlecursor.LoadAllRules;

import java.io.Console;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.sql.DataSource;

public class XMLExporter implements RuleExporter, IManageableRepository {
	private static final Rule2XML[] ruleReaders;
	private StringBuilder buff;
	private Connection conn;
	private static final String EMPTY = "";

	static {
		// indexed by rule type code
		Rule2XML[] xmls = new Rule2XML[10];
		xmls[1] = new TableRule2XML();
		xmls[2] = new DBAccessRule2XML();
		xmls[3] = new VariableRule2XML();
		xmls[5] = new LoopRule2XML();
		xmls[6] = new CallbackRule2XML();
		xmls[7] = new FlowRule2XML();
		xmls[8] = new DecisionTable2XML2();
		ruleReaders = xmls;
	}

	public XMLExporter() {
	}

	public void export(Connection conn, String filePath, int estimatedSize)
			throws SQLException, IOException, RuleRuntimeException {
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(filePath), "UTF-8");
		try {
			writer.write(dump(conn, estimatedSize));
			writer.flush();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}
	public void export(Connection conn, OutputStream out)
			throws SQLException, IOException, RuleRuntimeException{
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write(dump(conn, 0));
			writer.flush();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}
		
	private String dump(Connection conn, int estimatedSize)
			throws SQLException, RuleRuntimeException {

		StringBuilder buff = this.buff = estimatedSize > 0 ? new StringBuilder(
				estimatedSize) : new StringBuilder();
		this.conn = conn;
		try {
			int historyId = getHistoryId(conn);
			buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			buff.append("<repository history=\"").append(historyId)
					.append("\">\n");

			Properties props = LoadSystemProperty.load(conn);
			buff.append("<properties>\n");
			for (Iterator<Map.Entry<Object, Object>> itr = props.entrySet()
					.iterator(); itr.hasNext();) {
				Map.Entry entry = itr.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				buff.append("<property name=\"").append(replaceXML(key)).append("\">")
						.append(replaceXML(value)).append("</property>\n");
			}
			buff.append("</properties>\n");

			buff.append("<dbinfos>\n");
			LoadAllDBInfos.load(this, conn, props.getProperty("SYSTEM"));
			buff.append("</dbinfos>\n");

			buff.append("<items>\n");
			LoadAllItems.load(this, conn);
			buff.append("</items>\n");

			buff.append("<rules>\n");
			LoadAllRules.load(this, conn, true);
			buff.append("</rules>\n");

			buff.append("</repository>");
			return buff.toString();
		} finally {
			this.buff = null;
			this.conn = null;
		}
	}

	private int getHistoryId(Connection conn) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("SELECT MAX(R19_1) FROM RULES190");
			if (!rs.next()) {
				throw new IllegalStateException("History not found.");
			}
			int historyId = rs.getInt(1);
			rs.close();
			return historyId;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public void addRule(Rule rule) throws RuleRuntimeException {
		final StringBuilder buff = this.buff;
		buff.append("<rule id=\"").append(rule.getID()).append("\" ")
				.append("name=\"").append(replaceXML(rule.getName()))
				.append("\" ").append("alias=\"")
				.append(replaceXML(rule.getAlias())).append("\" ")
				.append("rule-type=\"").append(rule.getRuleType())
				.append("\" ").append("is-occ=\"").append(rule.isOCC())
				.append("\" ").append("is-acc=\"").append(rule.isACC())
				.append("\" ").append("is-vrtarget=\"")
				.append(rule.isVRTarget()).append("\" ")
				.append("return-count=\"").append(rule.getReturnCount())
				.append("\">\n");

		int retcnt = rule.getReturnCount();

		buff.append("<returns>\n");
		for (int i = 0; i < retcnt; i++) {
			buff.append("<return name=\"")
					.append(replaceXML(rule.getReturnName(i))).append("\" ")
					.append("alias=\"")
					.append(replaceXML(rule.getReturnAlias(i))).append("\" ")
					.append("type=\"").append(rule.getReturnType(i))
					.append("\"/>\n");
		}
		buff.append("</returns>\n");

		ArrayList versions = rule.getVersions();
		final int vercnt = versions.size();
		buff.append("<versions>\n");

		for (int i = 0; i < vercnt; i++) {
			Version ver = (Version) versions.get(i);
			buff.append("<version seq=\"").append(ver.getVersionNo())
					.append("\" ").append("date=\"")
					.append(replaceXML(ver.getStartDate())).append("\" is-error=\"")
					.append(ver.isError()).append("\">\n");

			Map<String, String> props = ver.getOptions();
			if (props.size() > 0) {
				buff.append("<options>\n");

				for (Map.Entry<String, String> entry : props.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					buff.append("<option name=\"").append(replaceXML(key)).append("\">")
							.append(replaceXML(value)).append("</option>\n");
				}

				buff.append("</options>\n");
			}

			if (!ver.isError()) {
				exportVersionData(buff, conn, rule.getRuleType(), rule.getID(), ver.getVersionNo());
			}
			buff.append("</version>\n");
		}
		buff.append("</versions>\n");
		buff.append("</rule>\n");
	}

	/**
	 * Appends the body of a rule version, read from the rule database by the writer of its rule
	 * type.
	 */
	public static void exportVersionData(StringBuilder buff, Connection conn, byte type, String ruleID, short versionNo)
			throws RuleRuntimeException {
		if (type <= 0 || type >= ruleReaders.length) {
			throw new SystemException("Unsupported rule type: " + type);
		}
		final Rule2XML reader = ruleReaders[type];
		if (reader == null) {
			throw new SystemException("Unsupported rule type: " + type);
		}
		reader.export(buff, conn, ruleID, versionNo);
	}

	@Override
	public void addItem(Item item) throws RuleRuntimeException {
		buff.append("<item id=\"").append(item.getID()).append("\" ")
				.append("name=\"").append(replaceXML(item.getName()))
				.append("\" ").append("alias=\"").append(replaceXML(item.getAlias()))
				.append("\" ").append("type=\"").append(item.getType())
				.append("\"/>\n");
	}

	@Override
	public void addDBInfo(DBInfo dbinfo) throws RuleRuntimeException {
		buff.append("<dbinfo id =\"").append(dbinfo.getID()).append("\" ")
				.append("name=\"").append(replaceXML(dbinfo.getName()))
				.append("\">\n");

		StringTokenizer tok = new StringTokenizer(dbinfo.getConnectionString(),
				"\u0001");
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();

			int index = s.indexOf('=');
			if (index == -1)
				continue;

			String key = s.substring(0, index).trim();
			String value = s.substring(index + 1).trim();

			buff.append("<property name=\"").append(replaceXML(key))
					.append("\">").append(replaceXML(value))
					.append("</property>\n");
		}

		buff.append("</dbinfo>\n");
	}
	
	/**
	 * Replaces the characters &amp;, &lt;, &gt;, &apos; and &quot; with the
	 * following escape strings; &amp;amp;, &amp;lt;, &amp;gt;, &amp;apos; and
	 * &amp;quot;.
	 * 
	 * @param str the string to escape; must not be null
	 * @return the escaped string, or str itself if nothing needs escaping
	 */
	public static String replaceXML(String str) {
		if (str == null) {
			throw new NullPointerException();
		}
		StringBuilder buff = null;
		int i = 0, len = str.length();
		for (; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == '&') {
				buff = new StringBuilder();
				buff.append(str, 0, i).append("&amp;");
				break;
			}
			if (ch == '<') {
				buff = new StringBuilder();
				buff.append(str, 0, i).append("&lt;");
				break;
			}
			if (ch == '>') {
				buff = new StringBuilder();
				buff.append(str, 0, i).append("&gt;");
				break;
			}
			if (ch == '\'') {
				buff = new StringBuilder();
				buff.append(str, 0, i).append("&apos;");
				break;
			}
			if (ch == '"') {
				buff = new StringBuilder();
				buff.append(str, 0, i).append("&quot;");
				break;
			}
		}
		if (buff == null) {
			return str;
		}
		// escape the rest of the string
		for (i++; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == '&') {
				buff.append("&amp;");
			} else if (ch == '<') {
				buff.append("&lt;");
			} else if (ch == '>') {
				buff.append("&gt;");
			} else if (ch == '\'') {
				buff.append("&apos;");
			} else if (ch == '"') {
				buff.append("&quot;");
			} else {
				buff.append(ch);
			}
		}
		return buff.toString();
	}

	@Override
	public boolean initialized() {
		return false;
	}

	@Override
	public IRepository attach() throws RuleRuntimeException {
		return null;
	}

	@Override
	public void detach() {
	}

	@Override
	public Loader getLoader() {
		return null;
	}

	@Override
	public String getProperty(String key) {
		return null;
	}

	@Override
	public String getProperty(String key, String def) {
		return null;
	}

	@Override
	public Iterator propertyKeys() {
		return null;
	}

	@Override
	public Object getAttribute(Object key) {
		return null;
	}

	@Override
	public Iterator attributeKeys() {
		return null;
	}

	@Override
	public Rule getRuleByID(String id) {
		return null;
	}

	@Override
	public Rule getRuleByName(String name) {
		return null;
	}

	@Override
	public Rule getRuleByAlias(String alias) {
		return null;
	}

	@Override
	public String getRuleName(String id) throws RuleRuntimeException {
		return null;
	}

	@Override
	public String getRuleAlias(String id) throws RuleRuntimeException {
		return null;
	}

	@Override
	public Iterator<Rule> listRules() throws RuleRuntimeException {
		return null;
	}

	@Override
	public Item getItemByID(String id) {
		return null;
	}

	@Override
	public Item getItemByName(String name) {
		return null;
	}

	@Override
	public Item getItemByAlias(String alias) {
		return null;
	}

	@Override
	public String getItemName(String id) throws RuleRuntimeException {
		return null;
	}

	@Override
	public String getItemAlias(String id) throws RuleRuntimeException {
		return null;
	}

	@Override
	public Iterator<Item> listItems() throws RuleRuntimeException {
		return null;
	}

	@Override
	public DBInfo getDBInfoByID(short id) throws RuleRuntimeException {
		return null;
	}

	@Override
	public Version getVersion(String ruleID, String date)
			throws RuleRuntimeException {
		return null;
	}

	@Override
	public DataSource getDataSource(short dbinfoID) throws RuleRuntimeException {
		return null;
	}

	@Override
	public Type getRuleType(String code) throws RuleRuntimeException {
		return null;
	}

	@Override
	public Type getItemType(String code) throws RuleRuntimeException {
		return null;
	}

	@Override
	public int getReturnIndex(String ruleCode, String indexString)
			throws RuleRuntimeException {
		return 0;
	}

	@Override
	public void initialize() throws RuleRuntimeException {
	}

	@Override
	public void destroy() throws RuleRuntimeException {
	}

	@Override
	public void setLoader(Loader loader) throws UnsupportedOperationException {
	}

	@Override
	public void setProperty(String key, String value) {
	}

	@Override
	public void setProperties(Properties props) {
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return null;
	}

	@Override
	public void setAttributes(Map<Object, Object> attrs) {
	}

	@Override
	public Map<Object, Object> getAttributes() {
		return null;
	}

	@Override
	public Object removeAttribute(Object key) {
		return null;
	}

	@Override
	public void reloadRule(String id) throws RuleRuntimeException {
	}

	@Override
	public void reloadItem(String id) throws RuleRuntimeException {
	}

	@Override
	public void reloadDBInfo(short id) throws RuleRuntimeException {
	}

	@Override
	public void reload(Collection<MonitorEventHandler.ReloadEntry> set) throws RuleRuntimeException {
	}

	@Override
	public void copyTo(IManageableRepository repo) {
	}
	
	public static void main(String[] args) throws Exception {
		HashMap<String, String> map = parseArgs(args);
		String driver, url, uid, pwd, out;
		
		if(map.containsKey("--help")){
			printHelp();
			return;
		}
		
		driver = map.get("driver");
		url = map.get("url");
		uid = map.get("uid");
		pwd = map.get("pwd");
		out = map.get("out");
		
		if(driver == null)
			driver = readInput("JDBC driver class: ", false, false);
		if(url == null || url.length() == 0)
			url = readInput("JDBC url: ", false, false);
		if(uid == null || uid.length() == 0)
			uid = readInput("User ID: ", false, false);
		if(pwd == null)
			pwd = readInput("Password: ", true, true);
		if(out == null || out.length() == 0)
			out = readInput("Output XML file path: ", false, false);
		
		try{
			Class.forName(driver);
		}catch(ClassNotFoundException e){
			System.err.println("JDBC Driver class is not found: " + driver);
			return;
		}
		
		Connection conn = DriverManager.getConnection(url, uid, pwd);
		try{
			XMLExporter exporter = new XMLExporter();
			exporter.export(conn, out, 0);
		}finally{
			try{
				conn.rollback();
			}catch(SQLException e){
			}
			try{
				conn.close();
			}catch(SQLException e){
			}
		}
		
		System.out.println("Rule XML has been successfully exported to '" + out + "'.");
	}
	
	private static String readInput(String prompt, boolean allowEmpty, boolean isPassword){
		String s = null;
		Console console = System.console();
		if(console != null){
			while(s == null || (!allowEmpty && s.length() == 0)){
				System.out.print(prompt);
				if(isPassword){
					s = new String(console.readPassword());
				}else{
					s = console.readLine();
				}
			}
		}else{
			// one scanner for every prompt: a new one would lose what the last one buffered
			if(scanner == null)
				scanner = new Scanner(System.in);
			while(s == null || (!allowEmpty && s.length() == 0)){
				System.out.print(prompt);
				s = scanner.nextLine();
			}
		}
		
		return s.trim();
	}
	
	private static Scanner scanner;
	
	private static void printHelp(){
		String s = "java com.vallevex.innorulesj.export.xml.XMLExporter [-option value ...]\n    Option list:\n"
			+ "        --help  Prints help\n"
			+ "        -driver JDBC Driver class\n"
			+ "        -url    JDBC Url for the rule DB connection\n"
			+ "        -uid    User ID for the rule DB connection\n"
			+ "        -pwd    Password for the rule DB connection\n"
			+ "        -out    Output XML file path\n"
			;
		System.out.println(s);
	}
	
	private static HashMap<String, String> parseArgs(String[] args){
		HashMap<String, String> map = new HashMap<String, String>();
		
		if(args.length > 0 && args[0].equals("--help")){
			map.put("--help", EMPTY); 
			return map;
		}
		
		String key = null;
		for(String s : args){
			if(s.startsWith("-")){
				key = s.substring(1);
			}else if(key != null){
				map.put(key, s);
				key = null;
			}
		}
		
		return map;
	}

	@Override
	public List<String> getReturnNameArray(Rule rule) throws RuleRuntimeException {
		return null;
	}

	@Override
	public List<String> getReturnAliasArray(Rule rule) throws RuleRuntimeException {
		return null;
	}
}
