/*
 * Defines the message_info table: an autoincrement _ID plus owner, message id, title, content,
 * date, device number, type and state, all as text. It is created with a new database, or on an
 * upgrade from before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * The message table of versions before msg_info, without business id and car code.
 */
public class MessageInfoTable extends DatabaseTable {

	public static final String TABLE_NAME = "message_info";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Eight TEXT columns follow _id INTEGER PRIMARY KEY AUTOINCREMENT, in call order.
		// MESSAGE_ID is not unique, so the same message can be stored twice.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(MessageInfoColumns._ID, SqliteField.INTEGER)
				.field(MessageInfoColumns.OWNER, SqliteField.TEXT)
				.field(MessageInfoColumns.MESSAGE_ID, SqliteField.TEXT)
				.field(MessageInfoColumns.TITLE, SqliteField.TEXT)
				.field(MessageInfoColumns.CONTENT, SqliteField.TEXT)
				.field(MessageInfoColumns.DATE, SqliteField.TEXT)
				.field(MessageInfoColumns.DEVICE_NUM, SqliteField.TEXT)
				.field(MessageInfoColumns.TYPE, SqliteField.TEXT)
				.field(MessageInfoColumns.STATE, SqliteField.TEXT)
				.pk(MessageInfoColumns._ID)
				.autoincrement(MessageInfoColumns._ID)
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
			// keeping existing messages.
			create();
		}
	}

	/**
	 * _ID comes from BaseColumns; the remaining names are the literal column names in SQL.
	 */
	public static interface MessageInfoColumns extends BaseColumns {

		public static final String OWNER = "owner";
		public static final String MESSAGE_ID = "message_id";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String DATE = "date";
		public static final String DEVICE_NUM = "device_num";
		public static final String TYPE = "type";
		/**
		 * Stored as plain text; nothing in this table limits which values it holds.
		 */
		public static final String STATE = "state";
	}

}
