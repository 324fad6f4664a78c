/*
 * Declares the news_index table for the DatabaseTable framework. name() supplies the table name.
 * create() turns a column list into a CREATE TABLE statement with SimpleSqlStatementBuilder and
 * runs it on db(). alter() reuses create(). Column names come from NewsIndexColumns, whose _ID is
 * inherited from BaseColumns.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * One row per news push: its id and the time it arrived.
 */
public class NewsIndexTable extends DatabaseTable {

	public static final String TABLE_NAME = "news_index";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// _ID is made the autoincrementing primary key. push_time is a TEXT column, so any
		// ordering on it compares strings, not numbers.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(NewsIndexColumns._ID, SqliteField.INTEGER)
				.field(NewsIndexColumns.PUSH_ID, SqliteField.TEXT)
				.field(NewsIndexColumns.PUSH_TIME, SqliteField.TEXT)
				.pk(NewsIndexColumns._ID)
				.autoincrement(NewsIndexColumns._ID)
				.toString();
		db().execSQL(sql);
	}

	/**
	 * An upgrade from before version 16 creates the table if it is missing.
	 */
	@Override
	public void alter(int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			create();
		}
	}

	public static interface NewsIndexColumns extends BaseColumns {

		public static final String PUSH_ID = "push_id";
		public static final String PUSH_TIME = "push_time";
	}

}
