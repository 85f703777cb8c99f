/*
 * Copies every RULES010 row into a Properties object, keyed by the trimmed name, with a NULL value
 * stored as an empty string; a repeated name keeps its last row.
 */
package com.vallevex.innorulesj.repository.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Loads the system properties of the rule database (SYSTEM, TIMESTAMP, ...).
 */
public final class LoadSystemProperty {

	private LoadSystemProperty() {
	}

	public static Properties load(Connection conn) throws SQLException {
		final Properties props = new Properties();
		// Run rather than load, so an SQLException reaches the caller unwrapped.
		new Query("SELECT R01_1, R01_2 FROM RULES010") {
			protected void row(ResultSet rs) throws SQLException {
				props.setProperty(rs.getString(1).trim(), text(rs.getString(2)));
			}
		}.run(conn);
		return props;
	}
}
