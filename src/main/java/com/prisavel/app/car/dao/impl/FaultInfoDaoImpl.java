/*
 * Implements FaultInfoDao on the table named at construction, writing and reading device number,
 * fault code, description and date as text.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.db.table.FaultInfoTable.FaultInfoColumns;
import com.prisavel.app.car.entity.FaultInfo;

import java.util.ArrayList;
import java.util.List;

public class FaultInfoDaoImpl implements FaultInfoDao {

	private final String tableName;

	public FaultInfoDaoImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void deleteAll(SQLiteDatabase db) {
		// A null where clause removes every report.
		db.delete(tableName, null, null);
	}

	@Override
	public void insert(SQLiteDatabase db, FaultInfo info) {
		ContentValues cv = new ContentValues();
		cv.put(FaultInfoColumns.DEVICE_NUM, info.getDeviceNum());
		cv.put(FaultInfoColumns.FAULT_CODE, info.getFaultCode());
		cv.put(FaultInfoColumns.FAULT_DESC, info.getFaultDesc());
		cv.put(FaultInfoColumns.DATE, info.getDate());
		// Each call adds a row, so the same fault reported twice is stored twice.
		db.insert(tableName, null, cv);
	}

	@Override
	public List<FaultInfo> getAll(SQLiteDatabase db) {
		// Ordered by _ID, so reports come back in insertion order. An empty table gives an empty
		// list.
		Cursor c = db.query(tableName, null, null, null, null, null, FaultInfoColumns._ID);
		List<FaultInfo> result = new ArrayList<FaultInfo>();
		try {
			while (c.moveToNext()) {
				FaultInfo info = new FaultInfo();
				info.setDeviceNum(c.getString(c.getColumnIndexOrThrow(FaultInfoColumns.DEVICE_NUM)));
				info.setFaultCode(c.getString(c.getColumnIndexOrThrow(FaultInfoColumns.FAULT_CODE)));
				info.setFaultDesc(c.getString(c.getColumnIndexOrThrow(FaultInfoColumns.FAULT_DESC)));
				info.setDate(c.getString(c.getColumnIndexOrThrow(FaultInfoColumns.DATE)));
				result.add(info);
			}
		} finally {
			// Closed in finally, even if reading a row throws.
			c.close();
		}
		return result;
	}
}
