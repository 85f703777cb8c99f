package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.DBInfo;
import com.vallevex.innorulesj.repository.IManageableRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the dbinfos of the rule database, each with its connection string.
 */
public final class LoadAllDBInfos {

	private static final String SQL = "SELECT R26_1, R26_2, R26_5 FROM RULES260 WHERE R19_1 = 0";

	private LoadAllDBInfos() {
	}

	/**
	 * @param systemName
	 *            the SYSTEM property; a rule database holds the dbinfos of its one system
	 */
	public static void load(IManageableRepository repo, Connection conn, String systemName) throws SQLException, RuleRuntimeException {
		List<DBInfo> dbinfos = load(conn, null);
		for (int i = 0; i < dbinfos.size(); i++)
			repo.addDBInfo(dbinfos.get(i));
	}

	/**
	 * @return the dbinfos by ID, or the dbinfo of the ID when it is not null
	 */
	static List<DBInfo> load(Connection conn, Short id) throws SQLException {
		final List<DBInfo> dbinfos = new ArrayList<DBInfo>();
		new Query(id == null ? SQL + " ORDER BY R26_1" : SQL + " AND R26_1 = ?") {
			protected void row(ResultSet rs) throws SQLException {
				dbinfos.add(new DBInfo(rs.getShort(1), rs.getString(2), text(rs.getString(3))));
			}
		}.run(conn, id == null ? new Object[0] : new Object[] { id });
		return dbinfos;
	}
}
