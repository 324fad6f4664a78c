/*
 * Declares the news table, whose rows are single articles: title, image URL, link URL and update
 * time, all TEXT. create() builds the statement with SimpleSqlStatementBuilder and executes it on
 * db(). alter() calls create() only for databases older than version 16. Rows are tied to
 * news_index only by the push_id column both tables have; no foreign key is declared.
 */
package com.prisavel.app.car.db.table;

import android.provider.BaseColumns;

import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder;
import com.prisavel.app.car.db.SimpleSqlStatementBuilder.SqliteField;

/**
 * Official account news items; the items of one push share push_id.
 */
public class NewsTable extends DatabaseTable {

	public static final String TABLE_NAME = "news";

	@Override
	public String name() {
		return TABLE_NAME;
	}

	@Override
	public void create() {
		// _ID alone is the autoincrementing primary key, so any number of rows can carry the same
		// push_id.
		final String sql = new SimpleSqlStatementBuilder().createTable(name())
				.field(NewsColumns._ID, SqliteField.INTEGER)
				.field(NewsColumns.PUSH_ID, SqliteField.TEXT)
				.field(NewsColumns.N_TITLE, SqliteField.TEXT)
				.field(NewsColumns.N_IMG_URL, SqliteField.TEXT)
				.field(NewsColumns.N_URL, SqliteField.TEXT)
				.field(NewsColumns.T_UPD_TM, SqliteField.TEXT)
				.pk(NewsColumns._ID)
				.autoincrement(NewsColumns._ID)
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

	public static interface NewsColumns extends BaseColumns {

		public static final String PUSH_ID = "push_id";
		public static final String N_TITLE = "n_title";
		public static final String N_IMG_URL = "n_img_url";
		public static final String N_URL = "n_url";
		public static final String T_UPD_TM = "t_upd_tm";
	}

}
