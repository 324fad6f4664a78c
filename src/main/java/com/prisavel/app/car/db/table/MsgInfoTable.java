/*
 * Defines the SQLite table that stores messages. create() builds a CREATE TABLE statement through
 * SimpleSqlStatementBuilder, with an auto-incrementing INTEGER _ID primary key and ten TEXT
 * columns, and runs it on db(). alter() reuses create() when upgrading from an early schema
 * version, and the nested column interface supplies the names that both methods use.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * The accounts' messages kept by NotificationService, one row per message with its owner and
 * read state.
 */
public class MsgInfoTable extends DatabaseTable {

	public static final String TABLE_NAME = "msg_info";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Every column except _ID is declared TEXT, so dates, states and types are stored as
		// strings and must be converted by whoever reads or writes rows.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(MsgInfoColumns._ID, SqliteField.INTEGER)
				.field(MsgInfoColumns.OWNER, SqliteField.TEXT)
				.field(MsgInfoColumns.MESSAGE_ID, SqliteField.TEXT)
				.field(MsgInfoColumns.TITLE, SqliteField.TEXT)
				.field(MsgInfoColumns.CONTENT, SqliteField.TEXT)
				.field(MsgInfoColumns.DATE, SqliteField.TEXT)
				.field(MsgInfoColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(MsgInfoColumns.TYPE, SqliteField.TEXT)
				.field(MsgInfoColumns.STATE, SqliteField.TEXT)
				.field(MsgInfoColumns.BUSINESS_ID,SqliteField.TEXT)
				.field(MsgInfoColumns.CAR_CODE,SqliteField.TEXT)
				.pk(MsgInfoColumns._ID)
				.autoincrement(MsgInfoColumns._ID)
				.toString();
		db().execSQL(sql);
	}

	@Override
	public void alter(int oldVersion, int newVersion) {
		// Only upgrades from version 15 or lower create the table; for example, oldVersion 15 runs
		// create(), while oldVersion 16 leaves the schema unchanged.
		if(oldVersion <= 15)
		{
			create();
		}
	}

	/**
	 * Extending BaseColumns supplies the _ID constant that create() uses as the primary key.
	 */
	public static interface MsgInfoColumns extends BaseColumns {

		public static final String OWNER = "owner";
		public static final String MESSAGE_ID = "message_id";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String DATE = "date";
		public static final String DEVICE_NUM = "device_num";
		public static final String TYPE = "type";
		public static final String STATE = "state";
		public static final String BUSINESS_ID = "business_id";
		public static final String CAR_CODE = "car_code";
	}

}
