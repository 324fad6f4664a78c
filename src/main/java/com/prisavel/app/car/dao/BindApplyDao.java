/*
 * Declares the SQLite operations on cached bind applies. Every method takes the database from the
 * caller, who opens it and runs any transaction.
 */
package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;

import java.util.List;

/**
 * Local cache of bind applies, one owner (the account they were fetched for) per row.
 */
public interface BindApplyDao {

	/**
	 * Every cached apply of the owner, never null.
	 */
	List<BindApply> getAccountBindApply(SQLiteDatabase db, String owner);

	/**
	 * The cached apply of cUserId for cDevCde, or null.
	 */
	BindApply getBindApply(SQLiteDatabase db, String cUserId, String cDevCde, String owner);

	/**
	 * Stores the apply and sets its dbId to the new row id, which is returned.
	 */
	long insert(SQLiteDatabase db, BindApply apply);

	/**
	 * @return the number of rows deleted
	 */
	int delete(SQLiteDatabase db, long dbId);

	/**
	 * Number of the owner's applies still in state Applying.
	 */
	long getUnReadApplyCount(SQLiteDatabase db, String owner);

	/**
	 * Rewrites only the state of the row with this dbId.
	 */
	void updateState(SQLiteDatabase db, long dbId, ApplyState state);
}
