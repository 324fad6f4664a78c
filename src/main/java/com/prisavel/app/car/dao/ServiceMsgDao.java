/*
 * Declares lookup by message id and insertion for the read-reply records.
 */
package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.ServerMsg;

/**
 * Feedback replies already read (table server_msg_info).
 */
public interface ServiceMsgDao {

	/**
	 * The stored row of this message id, or null.
	 */
	ServerMsg getMsgInfoByID(SQLiteDatabase db, String msgID);

	long insert(SQLiteDatabase db, ServerMsg msg);
}
