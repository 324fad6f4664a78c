/*
 * Base class for a table definition. Its database field is set only while DataBaseHelperUtil runs
 * create or alter.
 */
package com.prisavel.app.car.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One table of the app database. DataBaseHelperUtil calls create() on a new database and
 * alter(old, new) on an upgrade, with db() returning the database being created or upgraded.
 */
public abstract class DatabaseTable {

	/**
	 * Null except during create or alter.
	 */
	private SQLiteDatabase db;

	public abstract String name();

	public abstract void create();

	public abstract void alter(int oldVersion, int newVersion);

	/**
	 * Package-private, so only code in this package can set or clear the database.
	 */
	void attach(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * The database handed to the running create/alter; outside them the writable database.
	 */
	protected SQLiteDatabase db() {
		return db != null ? db : DataBaseHelperUtil.getWritableDatabase();
	}
}
