/*
 * Implements FaultDao on the table named at construction. deleteAll and insertAll replace the
 * dictionary, and getFault reads an entry back by its code.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.db.table.FaultTable.FaultColumns;
import com.prisavel.app.car.entity.Fault;

import java.util.List;

public class FaultDaoImpl implements FaultDao {

	private final String tableName;

	public FaultDaoImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void deleteAll(SQLiteDatabase db) {
		// A null where clause deletes every row.
		db.delete(tableName, null, null);
	}

	@Override
	public void insertAll(SQLiteDatabase db, List<Fault> faults) {
		// All inserts share one transaction. If anything throws before setTransactionSuccessful,
		// endTransaction rolls back every row of this call.
		db.beginTransaction();
		try {
			for (Fault f : faults) {
				ContentValues cv = new ContentValues();
				cv.put(FaultColumns.FAULT_CODE, f.getFaultCode());
				cv.put(FaultColumns.FLASH_CODE, f.getFlashCode());
				cv.put(FaultColumns.FAULT_DESC, f.getFaultDesc());
				cv.put(FaultColumns.FAULT_PHENOM, f.getFaultPhenom());
				cv.put(FaultColumns.FAULT_REASON, f.getFaultReason());
				cv.put(FaultColumns.REPAIR_ADVISE, f.getRepairAdvise());
				cv.put(FaultColumns.RECOM_GOOD, f.getRecomGood());
				// There is no duplicate check, so inserting a code already present adds another
				// row.
				db.insert(tableName, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public Fault getFault(SQLiteDatabase db, String faultCode) {
		Cursor c = db.query(tableName, null, FaultColumns.FAULT_CODE + "=?", new String[] { faultCode }, null, null, null);
		try {
			// No row gives null; with several rows for the code, only the first is used.
			if (!c.moveToFirst()) {
				return null;
			}
			Fault f = new Fault();
			f.setFaultCode(c.getString(c.getColumnIndexOrThrow(FaultColumns.FAULT_CODE)));
			// Only code and description are read back; the other stored columns stay unset in the
			// result.
			f.setFaultDesc(c.getString(c.getColumnIndexOrThrow(FaultColumns.FAULT_DESC)));
			return f;
		} finally {
			c.close();
		}
	}
}
