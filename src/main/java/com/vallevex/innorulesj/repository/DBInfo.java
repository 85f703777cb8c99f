package com.vallevex.innorulesj.repository;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A database that DB-access rules run against. The connection string holds key=value pairs
 * separated by \u0001.
 */
public class DBInfo {

	private final short id;
	private final String name;
	private final String connectionString;

	public DBInfo(short id, String name, String connectionString) {
		this.id = id;
		this.name = name;
		this.connectionString = connectionString;
	}

	public short getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * @return the pairs of the connection string
	 */
	public Properties getConnectionProperties() {
		Properties props = new Properties();
		for (StringTokenizer tok = new StringTokenizer(connectionString == null ? "" : connectionString, "\u0001"); tok.hasMoreTokens();) {
			String s = tok.nextToken();
			int index = s.indexOf('=');
			if (index > 0) props.setProperty(s.substring(0, index).trim(), s.substring(index + 1).trim());
		}
		return props;
	}
}
