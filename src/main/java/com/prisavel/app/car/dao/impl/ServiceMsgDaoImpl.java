/*
 * Implements ServiceMsgDao on the table named at construction, storing a message id together with
 * its frag value.
 */
package com.prisavel.app.car.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.dao.ServiceMsgDao;
import com.prisavel.app.car.db.table.ServerMsgTable.ServerMsgColumns;
import com.prisavel.app.car.entity.ServerMsg;

public class ServiceMsgDaoImpl implements ServiceMsgDao {

	private final String tableName;

	public ServiceMsgDaoImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public ServerMsg getMsgInfoByID(SQLiteDatabase db, String msgID) {
		Cursor c = db.query(tableName, null, ServerMsgColumns.MSG_ID + "=?", new String[] { msgID }, null, null, null);
		try {
			// No row for the id gives null; with several matches, only the first is read.
			if (!c.moveToFirst()) {
				return null;
			}
			ServerMsg msg = new ServerMsg();
			msg.setMsgID(c.getString(c.getColumnIndexOrThrow(ServerMsgColumns.MSG_ID)));
			msg.setFrag(c.getString(c.getColumnIndexOrThrow(ServerMsgColumns.FRAG)));
			return msg;
		} finally {
			c.close();
		}
	}

	@Override
	public long insert(SQLiteDatabase db, ServerMsg msg) {
		ContentValues cv = new ContentValues();
		cv.put(ServerMsgColumns.MSG_ID, msg.getMsgID());
		cv.put(ServerMsgColumns.FRAG, msg.getFrag());
		// Returns the new row id, or -1 if SQLite could not insert it. An id already stored is not
		// checked for, so it can be stored twice.
		return db.insert(tableName, null, cv);
	}
}
