/*
 * Tracks unread IM messages per conversation and posts one status-bar notification per
 * conversation. handleMsgForNotification groups a batch by cmUserJid plus the seatName read from
 * each message's JSON text. It drops messages with no seat name and those for the key set by
 * stopNotificationByKey. It adds each group's size to a shared count and then notifies. The
 * notification id is always key.hashCode(), which removeNotificationByKey and
 * cleanAllNotificationForUser reuse to cancel. The shared map is synchronized, and multi-step
 * updates lock on the map itself.
 */
package com.prisavel.app.car.xmpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.R;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.ServiceCenterActivity;
import com.solveren.im.entry.SEIMMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtil {
    /**
     * Each value is a two-element array of {Integer count, last SEIMMessage}. A synchronizedMap
     * uses itself as the lock, so synchronized blocks on it exclude its own methods too.
     */
    private static Map<String,Object[]> unreadMsgCountMap = Collections.synchronizedMap(new HashMap<String,Object[]>());

    /**
     * While set, messages for this key are neither counted nor notified; null suppresses nothing.
     */
    private static String stopNotifyKey;
    /**
     * Checked by showNotification and true by default.
     */
    private static boolean showNotification = true;

    /**
     * The unread conversations: key (cmUserJid + seat name) to {Integer count, last SEIMMessage}.
     */
    public static Map<String,Object[]> getUnreadMsgCountMap() {
        return unreadMsgCountMap;
    }

    public static void clearMsgCountByKey(String key){
        // Dropping the entry resets the count, so the next message for this key starts again from
        // zero.
        if(unreadMsgCountMap.containsKey(key)){
            unreadMsgCountMap.remove(key);
        }
    }

    public static void stopNotificationByKey(String key) {
        stopNotifyKey = key;
    }

    /**
     * 清理当前用户所有消息通知
     * @param context
     */
    public static void cleanAllNotificationForUser(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Iterating the key set must hold the map's lock, or a concurrent put could throw
        // ConcurrentModificationException.
        synchronized (unreadMsgCountMap) {
            for(String key : unreadMsgCountMap .keySet()){
                notificationManager.cancel(key.hashCode());
            }
            unreadMsgCountMap.clear();
        }
    }

    public static void removeNotificationByKey(String key,Context context) {
        // A null or empty key is ignored. Only the notification is cancelled; the unread count
        // stays in the map.
        if(!TextUtils.isEmpty(key)){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(key.hashCode());
        }
    }

    public static void startNotificationByKey() {
        stopNotifyKey = null;
    }

    public static void handleMsgForNotification(List<SEIMMessage> msgList) {
        if (msgList == null || msgList.size() == 0) return;

        Map<String, List<SEIMMessage>> msgMap = new HashMap<>();
        for (SEIMMessage msg : msgList) {
            // Messages whose text has no readable seatName are skipped and never counted.
            String serviceRoleName = getServiceRoleNameByExtraText(msg.text);
            if(TextUtils.isEmpty(serviceRoleName)){
                continue;
            }
            String cmUserJid = msg.cmUserJid;
            // For example, jid "u1" and seat "Sales" give the key "u1Sales".
            String key = cmUserJid+serviceRoleName;

            // A suppressed key never gets a list, and the check on the next line keeps its
            // messages out.
            if (!msgMap.containsKey(key) && !key.equals(stopNotifyKey)) {
                msgMap.put(key, new ArrayList<SEIMMessage>());

            }
            if (!key.equals(stopNotifyKey)) {
                msgMap.get(key).add(msg);
            }
        }

        for (Map.Entry<String, List<SEIMMessage>> entry : msgMap.entrySet()) {
            int msgNum = entry.getValue().size();
            if (msgNum > 0) {
                // The last element in batch order is treated as the latest message, so this
                // depends on msgList being in arrival order.
                SEIMMessage lastMsg = entry.getValue().get(msgNum - 1);
                Object[] arrs;
                // Check, create and increment run under one lock so concurrent batches cannot both
                // create the entry or lose an increment. For example, {3, m} plus a batch of 2
                // becomes {5, lastMsg}.
                synchronized (unreadMsgCountMap) {
                    if (!unreadMsgCountMap.containsKey(entry.getKey())) {
                        unreadMsgCountMap.put(entry.getKey(), new Object[]{0,null});
                    }
                    arrs = unreadMsgCountMap.get(entry.getKey());
                    arrs[0]=(Integer)arrs[0]+msgNum;
                    arrs[1] = lastMsg;
                    unreadMsgCountMap.put(entry.getKey(),arrs);
                }

                // For example, a count of 5 gives "(5)"; with nickname "Amy" and seat "Sales" the
                // title becomes "Amy Sales(5)".
                String notificationTitle = "(" + arrs[0] + ")";
                if(!TextUtils.isEmpty(lastMsg.friendNickName)){
                    notificationTitle = lastMsg.friendNickName+" "+getServiceRoleNameByExtraText(lastMsg.text)+notificationTitle;
                }
                // Reusing the key's hashCode as the id makes each new batch for a conversation
                // replace its earlier notification.
                showNotification(entry.getKey().hashCode(), getLastMsg(lastMsg), notificationTitle, AndroidApplication.getContext());
            }
        }
    }

    private static String getServiceRoleNameByExtraText(String extraText) {
        // Empty text and JSON that fails to parse both yield "", which the caller treats as a
        // skip.
        if(TextUtils.isEmpty(extraText)){
            return "";
        }else{
            String serviceRoleName = "";
            try {
                JsonNode jsonNode  = ObjectMapperHelper.getObjectMapper().readTree(extraText);
                JsonNode serviceRoleNameNode = jsonNode.get("seatName");
                if(serviceRoleNameNode!=null){
                    serviceRoleName = serviceRoleNameNode.asText();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return serviceRoleName;
        }
    }

    /**
     * 通知栏提示信息新消息
     *
     * @param id
     * @param content
     * @param context
     */
    private static void showNotification(int id, String content,String contentTitle, Context context) {
        if(showNotification){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, ServiceCenterActivity.class);
            // The request code comes from the current time truncated to int, so successive
            // notifications get separate PendingIntents. FLAG_IMMUTABLE is required on recent
            // Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Auto-cancel removes the notification when tapped, but the unread count in the map is
            // left unchanged.
            builder.setContentText(content).setContentTitle(contentTitle).setAutoCancel(true)
                    .setContentIntent(pendingIntent).setSmallIcon(R.mipmap.logo_yc);
            notificationManager.notify(id, builder.build());
        }
    }

    public static String getLastMsg(SEIMMessage msg) {
        String lastMsg = "";
        // Only type 1 shows the message body; types 2, 3 and 5 show a placeholder, and any other
        // type gives empty content.
        switch (msg.cmType) {
            case 1:
                lastMsg = msg.cmBody;
                break;
            case 2:
                lastMsg = "[图片]";
                break;
            case 3:
                lastMsg = "[语音]";
                break;
            case 5:
                lastMsg = "[文件]";
                break;
        }
        return lastMsg;
    }
}
