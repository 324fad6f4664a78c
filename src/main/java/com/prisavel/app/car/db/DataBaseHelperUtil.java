/*
 * init creates the SQLiteOpenHelper once, and the static getters hand out its databases
 * afterwards. On create or upgrade, the helper visits each registered table in list order. It
 * attaches the database to the table before calling it and detaches it after, so the table's SQL
 * runs on the database being opened.
 */
package com.prisavel.app.car.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's one SQLiteOpenHelper. init registers the tables, in order; they are created
 * with a new database and altered on a version upgrade.
 */
public class DataBaseHelperUtil {

	private static SQLiteOpenHelper helper;

	public static synchronized void init(Context ctx, String name, int version, List<DatabaseTable> tables) {
		// Copied, so later changes to the caller's list do not change which tables the helper
		// runs.
		final List<DatabaseTable> all = new ArrayList<DatabaseTable>(tables);
		// The application context is kept because the helper lives in a static field beyond any
		// one activity.
		helper = new SQLiteOpenHelper(ctx.getApplicationContext(), name, null, version) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				for (DatabaseTable table : all) {
					// Attached first, so db() inside create returns this database instead of
					// opening it again.
					table.attach(db);
					try {
						table.create();
					} finally {
						// Detached in finally, so even after a failed create, db() falls back to
						// the helper's writable database.
						table.attach(null);
					}
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				for (DatabaseTable table : all) {
					table.attach(db);
					try {
						table.alter(oldVersion, newVersion);
					} finally {
						table.attach(null);
					}
				}
			}
		};
	}

	private static synchronized SQLiteOpenHelper helper() {
		if (helper == null) {
			// Thrown when a database is asked for before init.
			throw new IllegalStateException("DataBaseHelperUtil.init has not been called");
		}
		return helper;
	}

	public static SQLiteDatabase getWritableDatabase() {
		// The first call opens the database file, which runs onCreate or onUpgrade when needed.
		return helper().getWritableDatabase();
	}

	public static SQLiteDatabase getReadableDatabase() {
		return helper().getReadableDatabase();
	}
}
