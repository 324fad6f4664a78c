package com.prisavel.app.car.service.impl;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.R;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.LinkBackgroundTask;
import com.prisavel.app.car.app.NotificationCenterActivity2;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.MsgInfoTable;
import com.prisavel.app.car.db.table.MsgInfoTable.MsgInfoColumns;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisaren.util.Utils;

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
        if (accountNum == null) {
            return newOnes;
        }
        JsonNode result = invoker.invoke("telematicsBizAction.queryNotification", "CUserId", accountNum);
        if (result == null) {
            return newOnes;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SQLiteDatabase db = DataBaseHelperUtil.getWritableDatabase();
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
            values.put(MsgInfoColumns.TYPE, info.getMessageType().getCode());
            values.put(MsgInfoColumns.STATE, info.getMessageState().name());
            values.put(MsgInfoColumns.BUSINESS_ID, info.getCBusinessId());
            values.put(MsgInfoColumns.CAR_CODE, info.getCLcnNo());
            info.setDbId(db.insert(MsgInfoTable.TABLE_NAME, null, values));
            newOnes.add(info);
        }
        return newOnes;
    }

    @Override
    public void notifyNotificationUpdate(List<MessageInfo> newOnes) {
        Intent intent = new Intent(context, NotificationCenterActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        String content = newOnes.size() > 1
                ? context.getString(R.string.more_than_one_notification, String.valueOf(newOnes.size()))
                : Utils.ellipsize(newOnes.get(0).getCCnt(), 15);
        Utils.showNotification(context, LinkBackgroundTask.LINK_NOTIFICATION_ID_MSG,
                context.getString(R.string.app_new_message), context.getString(R.string.app_new_message), content,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NOTIFICATION_UPDATE));
    }

    @Override
    public long getUnReadCount(String accountNum, MessageInfoType... types) {
        if (accountNum == null) {
            return 0;
        }
        StringBuilder where = new StringBuilder(MsgInfoColumns.OWNER + "=? AND " + MsgInfoColumns.STATE + "=?");
        List<String> args = new ArrayList<String>();
        args.add(accountNum);
        args.add(MessageInfoState.UnRead.name());
        if (types != null && types.length > 0) {
            where.append(" AND ").append(MsgInfoColumns.TYPE).append(" IN (");
            for (int i = 0; i < types.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(types[i].getCode());
            }
            where.append(")");
        }
        return DatabaseUtils.queryNumEntries(DataBaseHelperUtil.getReadableDatabase(), MsgInfoTable.TABLE_NAME,
                where.toString(), args.toArray(new String[args.size()]));
    }
}
