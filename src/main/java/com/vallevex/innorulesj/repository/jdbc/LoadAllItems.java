/*
 * Reads item rows with one query, either every row ordered by ID, to add to a repository, or only
 * the row of a single ID.
 */
package com.vallevex.innorulesj.repository.jdbc;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.IManageableRepository;
import com.vallevex.innorulesj.repository.Item;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the items of the rule database.
 */
public final class LoadAllItems {

	private static final String SQL = "SELECT R10_1, R10_2, R10_3, R10_4 FROM RULES100 WHERE R19_1 = 0";

	private LoadAllItems() {
	}

	public static void load(IManageableRepository repo, Connection conn) throws SQLException, RuleRuntimeException {
		List<Item> items = load(conn, null);
		for (int i = 0; i < items.size(); i++)
			repo.addItem(items.get(i));
	}

	/**
	 * @return the items by ID, or the item of the ID when it is not null
	 */
	static List<Item> load(Connection conn, String id) throws SQLException {
		final List<Item> items = new ArrayList<Item>();
		// The ID form adds one bind parameter; the stored ID and the third column are trimmed
		// before the Item is built.
		new Query(id == null ? SQL + " ORDER BY R10_1" : SQL + " AND R10_1 = ?") {
			protected void row(ResultSet rs) throws SQLException {
				// The fourth column is narrowed to a byte, so a value above 127 wraps, as 300
				// becomes 44; every item gets the constant 1 as its last argument.
				items.add(new Item(rs.getString(1).trim(), rs.getString(2), text(rs.getString(3)).trim(), (byte) rs.getInt(4), (short) 1));
			}
		}.run(conn, id == null ? new Object[0] : new Object[] { id });
		return items;
	}
}
