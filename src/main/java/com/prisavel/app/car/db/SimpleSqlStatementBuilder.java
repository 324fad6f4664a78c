/*
 * Collects a table name and a list of columns through chained calls. The statement is written only
 * in toString.
 */
package com.prisavel.app.car.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE IF NOT EXISTS statement: columns in call order, the primary key (and
 * AUTOINCREMENT) written on its column. toString() returns the SQL.
 */
public class SimpleSqlStatementBuilder {

	public enum SqliteField {
		INTEGER, TEXT
	}

	private String table;

	/**
	 * columns and types are parallel lists: entry i of one belongs to entry i of the other.
	 */
	private final List<String> columns = new ArrayList<String>();

	private final List<SqliteField> types = new ArrayList<SqliteField>();

	private String pk;

	private String autoincrement;

	public SimpleSqlStatementBuilder createTable(String table) {
		this.table = table;
		return this;
	}

	public SimpleSqlStatementBuilder field(String column, SqliteField type) {
		columns.add(column);
		types.add(type);
		return this;
	}

	public SimpleSqlStatementBuilder pk(String column) {
		pk = column;
		return this;
	}

	public SimpleSqlStatementBuilder autoincrement(String column) {
		autoincrement = column;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(column).append(' ').append(types.get(i).name());
			// The key is written only on a column added with field; a pk naming no field adds no
			// key.
			if (column.equals(pk)) {
				sb.append(" PRIMARY KEY");
				// AUTOINCREMENT is written only when the same column is also the primary key.
				// Example: field(_id, INTEGER), field(name, TEXT), pk(_id), autoincrement(_id)
				// give CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY AUTOINCREMENT, name
				// TEXT).
				if (column.equals(autoincrement)) {
					sb.append(" AUTOINCREMENT");
				}
			}
		}
		return sb.append(")").toString();
	}
}
