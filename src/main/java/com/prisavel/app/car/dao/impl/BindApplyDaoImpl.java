/*
 * Implements BindApplyDao with plain SQLite calls on the table named at construction. Every column
 * of BindApplyColumns is mapped both ways: insert writes all fields except the id, and read fills
 * a BindApply including dbId. The state is stored as the ApplyState name and turned back with
 * valueOf, so renaming an enum constant makes older rows fail to read.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.BindApplyDao;
import com.prisavel.app.car.db.table.BindApplyTable.BindApplyColumns;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;

import java.util.ArrayList;
import java.util.List;

public class BindApplyDaoImpl implements BindApplyDao {

	/**
	 * The table name comes from the caller, so this code can serve any table with these columns.
	 */
	private final String tableName;

	public BindApplyDaoImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public List<BindApply> getAccountBindApply(SQLiteDatabase db, String owner) {
		// Ordered by _ID, so applies come back in insertion order. An owner with no rows gives an
		// empty list.
		Cursor c = db.query(tableName, null, BindApplyColumns.OWNER + "=?", new String[] { owner }, null, null,
				BindApplyColumns._ID);
		List<BindApply> result = new ArrayList<BindApply>();
		try {
			while (c.moveToNext()) {
				result.add(read(c));
			}
		} finally {
			// Closed in finally, so the cursor is released even when read throws.
			c.close();
		}
		return result;
	}

	@Override
	public BindApply getBindApply(SQLiteDatabase db, String cUserId, String cDevCde, String owner) {
		Cursor c = db.query(tableName, null, BindApplyColumns.C_USER_ID + "=? AND " + BindApplyColumns.C_DEV_CDE
				+ "=? AND " + BindApplyColumns.OWNER + "=?", new String[] { cUserId, cDevCde, owner }, null, null,
				null);
		try {
			// If several rows match, only the first is returned.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public long insert(SQLiteDatabase db, BindApply apply) {
		ContentValues cv = new ContentValues();
		cv.put(BindApplyColumns.OWNER, apply.getOwner());
		cv.put(BindApplyColumns.C_USER_ID, apply.getCUserId());
		cv.put(BindApplyColumns.C_DEV_CDE, apply.getCDevCde());
		cv.put(BindApplyColumns.C_LCN_NO, apply.getCLcnNo());
		cv.put(BindApplyColumns.C_CNM, apply.getCCnm());
		cv.put(BindApplyColumns.C_NICK_NAME, apply.getCNickName());
		cv.put(BindApplyColumns.N_BIND_COUNT, apply.getNBindCount());
		// A null state is stored as SQL NULL and read back as null.
		cv.put(BindApplyColumns.STATE, apply.getState() == null ? null : apply.getState().name());
		// SQLiteDatabase.insert returns -1 when the row could not be inserted, and that -1 is then
		// also stored in dbId.
		long id = db.insert(tableName, null, cv);
		apply.setDbId(id);
		return id;
	}

	@Override
	public int delete(SQLiteDatabase db, long dbId) {
		// Returns 0 when no row has this id.
		return db.delete(tableName, BindApplyColumns._ID + "=?", new String[] { String.valueOf(dbId) });
	}

	@Override
	public long getUnReadApplyCount(SQLiteDatabase db, String owner) {
		// Counts only rows whose state column holds the name Applying. Rows with any other state,
		// or a null state, are not counted.
		return DatabaseUtils.queryNumEntries(db, tableName, BindApplyColumns.OWNER + "=? AND "
				+ BindApplyColumns.STATE + "=?", new String[] { owner, ApplyState.Applying.name() });
	}

	@Override
	public void updateState(SQLiteDatabase db, long dbId, ApplyState state) {
		ContentValues cv = new ContentValues();
		// state must be non-null, since its name is taken directly.
		cv.put(BindApplyColumns.STATE, state.name());
		db.update(tableName, cv, BindApplyColumns._ID + "=?", new String[] { String.valueOf(dbId) });
	}

	private static BindApply read(Cursor c) {
		BindApply ba = new BindApply();
		// getColumnIndexOrThrow throws if a column is missing, so a table without these columns
		// fails on the first row read.
		ba.setDbId(c.getLong(c.getColumnIndexOrThrow(BindApplyColumns._ID)));
		ba.setOwner(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.OWNER)));
		ba.setCUserId(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.C_USER_ID)));
		ba.setCDevCde(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.C_DEV_CDE)));
		ba.setCLcnNo(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.C_LCN_NO)));
		ba.setCCnm(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.C_CNM)));
		ba.setCNickName(c.getString(c.getColumnIndexOrThrow(BindApplyColumns.C_NICK_NAME)));
		ba.setNBindCount(c.getInt(c.getColumnIndexOrThrow(BindApplyColumns.N_BIND_COUNT)));
		String state = c.getString(c.getColumnIndexOrThrow(BindApplyColumns.STATE));
		// valueOf throws IllegalArgumentException for a name with no matching ApplyState constant.
		ba.setState(state == null ? null : ApplyState.valueOf(state));
		return ba;
	}
}
