package com.vallevex.utility;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the rows of a result set one ahead, so that the reader can look at the next row while it
 * handles the current one. fetch() fills the rows, which are made from a class with a public
 * no-argument constructor.
 */
public abstract class Prefetcher<T> {

	private final ResultSet rs;
	private final Class<T> rowClass;
	private T pending;

	protected Prefetcher(ResultSet rs, Class<T> rowClass) throws SQLException {
		this.rs = rs;
		this.rowClass = rowClass;
		this.pending = prefetch(null);
	}

	/**
	 * Completes current from the record the cursor is on (null before the first), then moves to
	 * the following record and fills the key columns of next from it.
	 * 
	 * @return false when there is no following record
	 */
	protected abstract boolean fetch(ResultSet rs, T current, T next) throws SQLException;

	private T prefetch(T current) throws SQLException {
		T row;
		try {
			row = rowClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot make a row of " + rowClass.getName() + ": " + e, e);
		}
		return fetch(rs, current, row) ? row : null;
	}

	/**
	 * @return the pending row, complete, or null at the end; the row after it becomes pending
	 */
	public T next() throws SQLException {
		T row = pending;
		if (row != null) pending = prefetch(row);
		return row;
	}

	/**
	 * @return the pending row (its key columns only), or null at the end
	 */
	public T nextRow() {
		return pending;
	}
}
