/*
 * Defines the diagnose table: an autoincrement _ID plus device number, content and date as text.
 * It is created with a new database, or on an upgrade from before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Results of car diagnoses.
 */
public class DiagnoseTable extends DatabaseTable {

	public static final String TABLE_NAME = "diagnose";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Builds the statement with _id INTEGER PRIMARY KEY AUTOINCREMENT followed by three TEXT
		// columns, in call order.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(DiagnoseColumns._ID, SqliteField.INTEGER)
				.field(DiagnoseColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(DiagnoseColumns.CONTENT, SqliteField.TEXT)
				.field(DiagnoseColumns.DATE, SqliteField.TEXT)
				.pk(DiagnoseColumns._ID)
				.autoincrement(DiagnoseColumns._ID)
				.toString();
		// IF NOT EXISTS in the statement makes a repeated call harmless when the table exists.
		db().execSQL(sql);
	}

	/**
	 * An upgrade from before version 16 creates the table if it is missing.
	 */
	@Override
	public void alter(int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			// Example: an upgrade from 15 runs create; one from 16 or later changes nothing.
			create();
		}
	}

	/**
	 * _ID comes from BaseColumns; DATE is plain text, so dates sort as strings.
	 */
	public static interface DiagnoseColumns extends BaseColumns {

		public static final String DEVICE_NUM = "device_num";
		public static final String CONTENT = "content";
		public static final String DATE = "date";
	}

}
