/*
 * Creates the bind_apply table. It has an autoincrement _ID, owner, requester and device fields as
 * text, a bind count as integer and a state as text. alter creates the table only on upgrades from
 * before version 16.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Bind applies of other users for the owner's devices, cached with their read state (an
 * ApplyState name).
 */
public class BindApplyTable extends DatabaseTable {

	public static final String TABLE_NAME = "bind_apply";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// Columns are written in this order, with _ID as INTEGER PRIMARY KEY AUTOINCREMENT and
		// N_BIND_COUNT as the only other integer column.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(BindApplyColumns._ID, SqliteField.INTEGER)
				.field(BindApplyColumns.OWNER, SqliteField.TEXT)
				.field(BindApplyColumns.C_USER_ID, SqliteField.TEXT)
				.field(BindApplyColumns.C_DEV_CDE, SqliteField.TEXT)
				.field(BindApplyColumns.C_LCN_NO, SqliteField.TEXT)
				.field(BindApplyColumns.C_CNM, SqliteField.TEXT)
				.field(BindApplyColumns.C_NICK_NAME, SqliteField.TEXT)
				.field(BindApplyColumns.N_BIND_COUNT, SqliteField.INTEGER)
				.field(BindApplyColumns.STATE, SqliteField.TEXT)
				.pk(BindApplyColumns._ID)
				.autoincrement(BindApplyColumns._ID)
				.toString();
		// Because the built SQL says IF NOT EXISTS, alter can call create on a database that
		// already has the table.
		db().execSQL(sql);
	}

	/**
	 * An upgrade from before version 16 creates the table if it is missing.
	 */
	@Override
	public void alter(int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			// Example: an upgrade from 15 creates the table; one from 16 or later adds nothing,
			// and existing rows stay as they are.
			create();
		}
	}

	/**
	 * _ID comes from BaseColumns. BindApplyDaoImpl queries and reads rows by these names, so a
	 * renamed column must match there.
	 */
	public static interface BindApplyColumns extends BaseColumns {

		/**
		 * Account the row was cached for; every query in BindApplyDaoImpl filters on it.
		 */
		public static final String OWNER = "owner";
		public static final String C_USER_ID = "c_user_id";
		public static final String C_DEV_CDE = "c_dev_cde";
		public static final String C_LCN_NO = "c_lcn_no";
		public static final String C_CNM = "c_cnm";
		public static final String C_NICK_NAME = "c_nick_name";
		public static final String N_BIND_COUNT = "n_bind_count";
		/**
		 * Holds an ApplyState constant name as text, or NULL.
		 */
		public static final String STATE = "state";
	}

}
