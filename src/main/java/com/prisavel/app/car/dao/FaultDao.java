/*
 * Declares clearing, bulk insertion and lookup by code for the fault dictionary.
 */
package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.Fault;

import java.util.List;

/**
 * The OBD fault dictionary kept on the phone.
 */
public interface FaultDao {

	/**
	 * Removes every entry of the dictionary.
	 */
	void deleteAll(SQLiteDatabase db);

	/**
	 * Stores the faults in one transaction.
	 */
	void insertAll(SQLiteDatabase db, List<Fault> faults);

	/**
	 * The code and description of the fault code's entry, or null.
	 */
	Fault getFault(SQLiteDatabase db, String faultCode);
}
