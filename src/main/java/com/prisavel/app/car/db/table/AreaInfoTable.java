/*
 * Defines the area_info table: an autoincrement integer _ID plus area name and code as text. It is
 * created with a new database, or on an upgrade from before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Area names with their codes, as used for oil prices.
 */
public class AreaInfoTable extends DatabaseTable {

	public static final String TABLE_NAME = "area_info";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Builds CREATE TABLE IF NOT EXISTS area_info with _id INTEGER PRIMARY KEY AUTOINCREMENT,
		// area_name TEXT and area_code TEXT.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(AreaInfoColumns._ID, SqliteField.INTEGER)
				.field(AreaInfoColumns.AREA_NAME, SqliteField.TEXT)
				.field(AreaInfoColumns.AREA_CODE, SqliteField.TEXT)
				.pk(AreaInfoColumns._ID)
				.autoincrement(AreaInfoColumns._ID)
				.toString();
		// While DataBaseHelperUtil runs this, db() is the database being created or upgraded.
		db().execSQL(sql);
	}

	/**
	 * An upgrade from before version 16 creates the table if it is missing.
	 */
	@Override
	public void alter(int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			// IF NOT EXISTS leaves an existing table and its rows untouched. Example: an upgrade
			// from 15 runs create, while one from 16 or later changes nothing.
			create();
		}
	}

	/**
	 * _ID comes from BaseColumns; the other names are the literal column names in SQL.
	 */
	public static interface AreaInfoColumns extends BaseColumns {

		public static final String AREA_NAME = "area_name";
		public static final String AREA_CODE = "area_code";
	}

}
