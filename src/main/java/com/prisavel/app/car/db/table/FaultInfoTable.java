/*
 * Defines the fault_info table: an autoincrement _ID plus device number, fault code, description
 * and date as text. It is created with a new database, or on an upgrade from before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Faults reported by the OBD terminal during a link session.
 */
public class FaultInfoTable extends DatabaseTable {

	public static final String TABLE_NAME = "fault_info";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Columns follow call order. _id becomes INTEGER PRIMARY KEY AUTOINCREMENT, which
		// FaultInfoDaoImpl orders by to return reports oldest first.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(FaultInfoColumns._ID, SqliteField.INTEGER)
				.field(FaultInfoColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(FaultInfoColumns.FAULT_CODE, SqliteField.TEXT)
				.field(FaultInfoColumns.FAULT_DESC, SqliteField.TEXT)
				.field(FaultInfoColumns.DATE, SqliteField.TEXT)
				.pk(FaultInfoColumns._ID)
				.autoincrement(FaultInfoColumns._ID)
				.toString();
		// IF NOT EXISTS in the statement lets alter call this again without an error.
		db().execSQL(sql);
	}

	/**
	 * An upgrade from before version 16 creates the table if it is missing.
	 */
	@Override
	public void alter(int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			// Example: an upgrade from 15 runs create; one from 16 or later changes nothing,
			// keeping stored reports.
			create();
		}
	}

	/**
	 * FaultInfoDaoImpl reads and writes exactly these four columns.
	 */
	public static interface FaultInfoColumns extends BaseColumns {

		public static final String DEVICE_NUM = "device_num";
		public static final String FAULT_CODE = "fault_code";
		public static final String FAULT_DESC = "fault_desc";
		public static final String DATE = "date";
	}

}
