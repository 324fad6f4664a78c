/*
 * Defines the fault table: an autoincrement _ID plus fault code, flash code, description,
 * phenomenon, reason, repair advice and recommended goods, all as text. It is created with a new
 * database, or on an upgrade from before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * The OBD fault dictionary kept for use while the phone is on the terminal's Wi-Fi.
 */
public class FaultTable extends DatabaseTable {

	public static final String TABLE_NAME = "fault";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Seven TEXT columns follow _id INTEGER PRIMARY KEY AUTOINCREMENT, in call order.
		// FAULT_CODE has no unique constraint, so one code can appear in several rows.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(FaultColumns._ID, SqliteField.INTEGER)
				.field(FaultColumns.FAULT_CODE, SqliteField.TEXT)
				.field(FaultColumns.FLASH_CODE, SqliteField.TEXT)
				.field(FaultColumns.FAULT_DESC, SqliteField.TEXT)
				.field(FaultColumns.FAULT_PHENOM, SqliteField.TEXT)
				.field(FaultColumns.FAULT_REASON, SqliteField.TEXT)
				.field(FaultColumns.REPAIR_ADVISE, SqliteField.TEXT)
				.field(FaultColumns.RECOM_GOOD, SqliteField.TEXT)
				.pk(FaultColumns._ID)
				.autoincrement(FaultColumns._ID)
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
			// keeping the stored dictionary.
			create();
		}
	}

	/**
	 * FaultDaoImpl writes all seven columns, but getFault reads back only FAULT_CODE and
	 * FAULT_DESC.
	 */
	public static interface FaultColumns extends BaseColumns {

		public static final String FAULT_CODE = "fault_code";
		public static final String FLASH_CODE = "flash_code";
		public static final String FAULT_DESC = "fault_desc";
		public static final String FAULT_PHENOM = "fault_phenom";
		public static final String FAULT_REASON = "fault_reason";
		public static final String REPAIR_ADVISE = "repair_advise";
		public static final String RECOM_GOOD = "recom_good";
	}

}
