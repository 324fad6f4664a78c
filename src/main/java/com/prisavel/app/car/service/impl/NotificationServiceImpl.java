/*
 * Keeps the user's notifications in a local SQLite table. queryNotification pulls new ones from
 * the server, stores each as an unread row and returns them with their row ids. The other methods
 * count, list, mark read or delete those rows, and notifyNotificationUpdate sends a local
 * broadcast so screens can reload. Every query is limited to one owner account through the shared
 * where builder, which also fills the argument list in placeholder order.
 */
package com.prisavel.app.car.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.MsgInfoTable;
import com.prisavel.app.car.db.table.MsgInfoTable.MsgInfoColumns;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationServiceImpl implements NotificationService {

    private final Context context;

    private final ApiInvoker invoker;

    public NotificationServiceImpl(Context context, ApiInvoker invoker) {
        this.context = context;
        this.invoker = invoker;
    }

    @Override
    public List<MessageInfo> queryNotification(String accountNum) {
        List<MessageInfo> newOnes = new ArrayList<MessageInfo>();
        // Without an account there is no owner for the rows, so nothing is fetched and an empty
        // list is returned.
        if (accountNum == null) {
            return newOnes;
        }
        JsonNode result = invoker.invoke("telematicsBizAction.queryNotification", "CUserId", accountNum);
        if (result == null) {
            return newOnes;
        }
        // The formatter is made per call because SimpleDateFormat keeps mutable state; the same
        // pattern is used when reading rows back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SQLiteDatabase db = DataBaseHelperUtil.getWritableDatabase();
        // Every node returned is inserted as a new row, and rows already stored are not looked up
        // first.
        for (JsonNode node : result) {
            MessageInfo info = new MessageInfo();
            info.setCMessageId(JsonGetUtils.getAsString(node, "CMessageId", null));
            info.setCTitle(JsonGetUtils.getAsString(node, "CTitle", ""));
            info.setCCnt(JsonGetUtils.getAsString(node, "CCnt", ""));
            info.setCBusinessId(JsonGetUtils.getAsString(node, "CBusinessId", null));
            info.setCDevCde(JsonGetUtils.getAsString(node, "CDevCde", null));
            info.setCLcnNo(JsonGetUtils.getAsString(node, "CLcnNo", null));
            info.setMessageType(MessageInfoType.parse(JsonGetUtils.getAsString(node, "CType", null)));
            info.setMessageState(MessageInfoState.UnRead);
            info.setOwner(accountNum);
            // The raw time text is kept for the DATE column even when parsing fails and TCrtTm is
            // left null, so the row still sorts by it.
            String time = JsonGetUtils.getAsString(node, "TCrtTm", null);
            try {
                info.setTCrtTm(time == null ? null : format.parse(time));
            } catch (ParseException e) {
                info.setTCrtTm(null);
            }
            ContentValues values = new ContentValues();
            values.put(MsgInfoColumns.OWNER, accountNum);
            values.put(MsgInfoColumns.MESSAGE_ID, info.getCMessageId());
            values.put(MsgInfoColumns.TITLE, info.getCTitle());
            values.put(MsgInfoColumns.CONTENT, info.getCCnt());
            values.put(MsgInfoColumns.DATE, time);
            values.put(MsgInfoColumns.DEVICE_NUM, info.getCDevCde());
            // Type is stored as its code and state as its enum name; getLocalNotification and the
            // where filters read them back in those forms.
            values.put(MsgInfoColumns.TYPE, info.getMessageType().getCode());
            values.put(MsgInfoColumns.STATE, info.getMessageState().name());
            values.put(MsgInfoColumns.BUSINESS_ID, info.getCBusinessId());
            values.put(MsgInfoColumns.CAR_CODE, info.getCLcnNo());
            // SQLiteDatabase.insert returns -1 when the row is not written, and that value then
            // becomes the dbId.
            info.setDbId(db.insert(MsgInfoTable.TABLE_NAME, null, values));
            newOnes.add(info);
        }
        return newOnes;
    }

    @Override
    public void notifyNotificationUpdate(List<MessageInfo> newOnes) {
        // Only a signal is sent, with no extras, so receivers must query the table again to see
        // what changed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NOTIFICATION_UPDATE));
    }

    @Override
    public long getUnReadCount(String accountNum, MessageInfoType... types) {
        return getUnReadCountByDevId(accountNum, null, types);
    }

    @Override
    public long getUnReadCountByDevId(String accountNum, String deviceId, MessageInfoType... types) {
        if (accountNum == null) {
            return 0;
        }
        List<String> args = new ArrayList<String>();
        // The state condition is appended after the where text, and its argument is added after
        // where has filled args, so placeholders and arguments stay in the same order.
        String where = where(args, accountNum, deviceId, types) + " AND " + MsgInfoColumns.STATE + "=?";
        args.add(MessageInfoState.UnRead.name());
        // Example: account A with no device and no types gives owner=? AND state=? with arguments
        // A and UnRead, which counts A's unread rows on every device.
        return DatabaseUtils.queryNumEntries(DataBaseHelperUtil.getReadableDatabase(), MsgInfoTable.TABLE_NAME,
                where, args.toArray(new String[args.size()]));
    }

    @Override
    public List<MessageInfo> getLocalNotification(String accountNum, MessageInfoType... types) {
        List<MessageInfo> list = new ArrayList<MessageInfo>();
        if (accountNum == null) {
            return list;
        }
        List<String> args = new ArrayList<String>();
        String where = where(args, accountNum, null, types);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // DATE holds fixed-width yyyy-MM-dd HH:mm:ss text, so descending text order puts the
        // newest first.
        Cursor c = DataBaseHelperUtil.getReadableDatabase().query(MsgInfoTable.TABLE_NAME, null, where,
                args.toArray(new String[args.size()]), null, null, MsgInfoColumns.DATE + " DESC");
        while (c.moveToNext()) {
            MessageInfo info = new MessageInfo();
            info.setDbId(c.getLong(c.getColumnIndexOrThrow(MsgInfoColumns._ID)));
            info.setOwner(accountNum);
            info.setCMessageId(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.MESSAGE_ID)));
            info.setCTitle(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.TITLE)));
            info.setCCnt(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.CONTENT)));
            info.setCDevCde(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.DEVICE_NUM)));
            info.setMessageType(MessageInfoType.parse(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.TYPE))));
            // valueOf needs the exact enum name, which holds because only name() values are
            // written to this column here.
            info.setMessageState(MessageInfoState.valueOf(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.STATE))));
            info.setCBusinessId(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.BUSINESS_ID)));
            info.setCLcnNo(c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.CAR_CODE)));
            String time = c.getString(c.getColumnIndexOrThrow(MsgInfoColumns.DATE));
            try {
                info.setTCrtTm(time == null ? null : format.parse(time));
            } catch (ParseException e) {
                info.setTCrtTm(null);
            }
            list.add(info);
        }
        c.close();
        return list;
    }

    @Override
    public void readNotification(long dbId) {
        // Only the state column changes. The row is matched by the dbId from insert or from
        // getLocalNotification, and an unknown id updates nothing.
        ContentValues values = new ContentValues();
        values.put(MsgInfoColumns.STATE, MessageInfoState.Read.name());
        DataBaseHelperUtil.getWritableDatabase().update(MsgInfoTable.TABLE_NAME, values, MsgInfoColumns._ID + "=?",
                new String[]{String.valueOf(dbId)});
    }

    @Override
    public void deleteNotification(long dbId) {
        // The row is matched by dbId only, and an unknown id deletes nothing.
        DataBaseHelperUtil.getWritableDatabase().delete(MsgInfoTable.TABLE_NAME, MsgInfoColumns._ID + "=?",
                new String[]{String.valueOf(dbId)});
    }

    /**
     * The owner's rows, of one device when deviceId is given, of the types when any is given.
     */
    private static String where(List<String> args, String accountNum, String deviceId, MessageInfoType... types) {
        // The owner condition always comes first, so the result never selects across accounts.
        StringBuilder where = new StringBuilder(MsgInfoColumns.OWNER + "=?");
        args.add(accountNum);
        if (deviceId != null) {
            where.append(" AND ").append(MsgInfoColumns.DEVICE_NUM).append("=?");
            args.add(deviceId);
        }
        // A null or empty types array adds no type filter, so all types match.
        if (types != null && types.length > 0) {
            where.append(" AND ").append(MsgInfoColumns.TYPE).append(" IN (");
            // Example: types X and Y append IN (?,?) and add their two codes to args after the
            // owner and any device id.
            for (int i = 0; i < types.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(types[i].getCode());
            }
            where.append(")");
        }
        return where.toString();
    }
}
