/*
 * Declares clearing, adding and listing the stored fault reports.
 */
package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.FaultInfo;

import java.util.List;

/**
 * Fault codes reported by the terminal during the current link session.
 */
public interface FaultInfoDao {

	/**
	 * Removes every stored report.
	 */
	void deleteAll(SQLiteDatabase db);

	void insert(SQLiteDatabase db, FaultInfo info);

	/**
	 * Every stored report, oldest first, never null.
	 */
	List<FaultInfo> getAll(SQLiteDatabase db);
}
