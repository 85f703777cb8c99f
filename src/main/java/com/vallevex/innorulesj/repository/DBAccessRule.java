package com.vallevex.innorulesj.repository;

import java.util.ArrayList;

/**
 * A DB-access rule: SQL run against the database of a dbinfo. In the SQL text, <code>${expr}</code>
 * puts the value of an expression into the text and <code>#{expr}</code> binds it as a statement
 * parameter.
 */
public class DBAccessRule {

	/** Literal SQL text. */
	public static final int LITERAL = 1;
	/** An expression whose value is put into the SQL text. */
	public static final int TEXT = 2;
	/** An expression whose value is bound as a parameter. */
	public static final int BIND = 4;

	public final short dbinfoID;
	public final boolean sqlOnly;
	public final boolean useDefault;
	public final ExpressionHolder defaultExpression;
	public final ExpressionHolder fetchRowMax;
	public final SQL sql;

	public DBAccessRule(short dbinfoID, String sql, boolean useDefault, String defaultExpression, boolean sqlOnly, String fetchRowMax) {
		this.dbinfoID = dbinfoID;
		this.sql = new SQL(sql);
		this.useDefault = useDefault;
		this.defaultExpression = new ExpressionHolder(defaultExpression);
		this.sqlOnly = sqlOnly;
		this.fetchRowMax = new ExpressionHolder(fetchRowMax);
	}

	public static class SQL {
		public final String sql;
		public final ArrayList<SQLElement> elements = new ArrayList<SQLElement>();

		SQL(String sql) {
			this.sql = sql;
			int pos = 0;
			while (pos < sql.length()) {
				int dollar = sql.indexOf("${", pos);
				int hash = sql.indexOf("#{", pos);
				int start = dollar < 0 ? hash : hash < 0 ? dollar : Math.min(dollar, hash);
				int end = start < 0 ? -1 : sql.indexOf('}', start + 2);
				if (end < 0) {
					elements.add(new SQLElement(LITERAL, sql.substring(pos)));
					break;
				}
				if (start > pos) elements.add(new SQLElement(LITERAL, sql.substring(pos, start)));
				elements.add(new SQLElement(start == dollar ? TEXT : BIND, sql.substring(start + 2, end)));
				pos = end + 1;
			}
			elements.trimToSize();
		}
	}

	public static class SQLElement {
		public final int type;
		public final Expression expr;

		SQLElement(int type, String text) {
			this.type = type;
			this.expr = new Expression(text);
		}
	}
}
