/*
 * Declares the server_msg_info table, holding a msg_id and its frag value as TEXT in each row.
 * create() builds the CREATE TABLE text with SimpleSqlStatementBuilder and runs it on db().
 * alter() reuses create() for databases older than version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Feedback messages already seen: the message id with its mark.
 */
public class ServerMsgTable extends DatabaseTable {

	public static final String TABLE_NAME = "server_msg_info";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Only _ID is a key here; msg_id has no unique constraint, so the same id can be inserted
		// twice unless the caller checks first.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(ServerMsgColumns._ID, SqliteField.INTEGER)
				.field(ServerMsgColumns.MSG_ID, SqliteField.TEXT)
				.field(ServerMsgColumns.FRAG, SqliteField.TEXT)
				.pk(ServerMsgColumns._ID)
				.autoincrement(ServerMsgColumns._ID)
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

	public static interface ServerMsgColumns extends BaseColumns {

		public static final String MSG_ID = "msg_id";
		public static final String FRAG = "frag";
	}

}
