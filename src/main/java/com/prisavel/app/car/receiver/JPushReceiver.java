/*
 * Handles push notifications delivered by the JPush SDK, reading a JSON payload from the intent
 * extras under JPushInterface.EXTRA_EXTRA and sorting it by a fixed text prefix into car-info or
 * news messages. When a car-info notification arrives, a background thread asks
 * NotificationService to query notifications for the current account. When a news notification
 * arrives, its items are parsed, stored through NewsService under one new NewsIndex, and
 * OfficialAccountsActivity is relaunched if FRONT_STATUS is 1. When the user opens a notification,
 * news opens OfficialAccountsActivity, and car info is parsed into a MessageInfo and routed to a
 * screen by its type.
 */
package com.prisavel.app.car.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.app.NotificationListActivity;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.News;
import com.prisavel.app.car.entity.NewsIndex;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NewsService;
import com.prisavel.app.car.service.NotificationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = "pushtest";

    /**
     * Both type constants are returned only by getPushMessageType and compared in onReceive; any
     * other payload shape yields null and matches neither branch.
     */
    private static final String CAR_INFO_MESSAGE = "car_info_message";

    private static final String NEWS_MESSAGE = "news_message";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The EXTRA_EXTRA string read here is the JSON payload that both the received and opened
        // branches parse.
        Bundle bundle = intent.getExtras();
        String extrasBundle = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            // A received notification with an empty payload is logged and otherwise ignored.
            if (!TextUtils.isEmpty(extrasBundle)) {
                final String pushMessageType = getPushMessageType(extrasBundle);
                if (CAR_INFO_MESSAGE.equals(pushMessageType)) {
                    // onReceive runs on the main thread, so the account lookup and notification
                    // query run on a new thread; any exception there is printed and dropped.
                    Runnable runnable = new Runnable(){
                        @Override
                        public void run() {
                            AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
                            NotificationService notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
                            try {
                                String user = accountService.getAccountNumSmartly();
                                notificationService.queryNotification(user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    new Thread(runnable).start();
                }else if (NEWS_MESSAGE.equals(pushMessageType)) {
                    // getNews returns null when parsing fails, and saveNews then stores nothing.
                    List<News> news = getNews(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    saveNews(news);

                    // Only when FRONT_STATUS is 1 is OfficialAccountsActivity started again with
                    // the push extras; for any other value the news is stored and no screen opens.
                    if (OfficialAccountsActivity.FRONT_STATUS == 1) {
                        Intent i = new Intent(context, OfficialAccountsActivity.class);
                        i.putExtras(bundle);
                        // NEW_TASK is required to start an activity from a receiver's non-Activity
                        // context; CLEAR_TOP reuses an existing instance by clearing activities
                        // above it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    }

                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 打开通知: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            // No empty check is needed here: getPushMessageType returns null for an empty payload,
            // which matches neither branch.
            final String pushMessageType = getPushMessageType(extrasBundle);
            if (NEWS_MESSAGE.equals(pushMessageType)) {
                Intent i = new Intent(context, OfficialAccountsActivity.class);
                i.putExtras(bundle);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }else if (CAR_INFO_MESSAGE.equals(pushMessageType)){
                // 点击消息后，打开相关界面
                MessageInfo messageInfo = getMessageInfo(extrasBundle);
                openActivityByMsgType(context, messageInfo);
            }
        }
    }

    /**
     * The index row is inserted before the items, and every item gets the index's pushId, so one
     * push's items share a single key; a null or empty list inserts nothing.
     */
    public void saveNews(List<News> news) {
        if (news == null || news.size() == 0) {
            return;
        }
        NewsService newsService = AndroidApplication.getApplication().getService(NewsService.class);
        NewsIndex index = createNewsIndex();
        newsService.insertNewsIndex(index);
        for (News new1 : news) {
            new1.setPushId(index.getPushId());
            newsService.insertNews(new1);
        }
    }

    private NewsIndex createNewsIndex() {
        NewsIndex index = new NewsIndex();
        String pattern = "yyyy年MM月dd日 HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        long timeLong = System.currentTimeMillis();
        String time = sdf.format(new Date(timeLong));
        // The pushId is the current epoch milliseconds as text, and pushTime is the same instant
        // formatted with the China locale.
        index.setPushId(String.valueOf(timeLong));
        index.setPushTime(time);
        return index;
    }

    /**
     * Expects {"jsonNews":{"news":[...]}}; a missing node or malformed JSON throws inside the try
     * and yields null rather than an exception.
     */
    public static List<News> getNews(String stringJson) {
        try {
            ObjectNode rootNode = (ObjectNode) ObjectMapperHelper.getObjectMapper().readTree(stringJson);
            JsonNode newsNode = rootNode.get("jsonNews").get("news");
            // The news subtree is serialized back to a string and bound as a List<News> by the
            // shared ObjectMapper.
            return ObjectMapperHelper.getObjectMapper().readValue(newsNode.toString(), new TypeReference<List<News>>() {});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the JSON cannot be read, jsonNews is absent, message is absent, or CType
     * or TCrtTm is missing, because those two fields are read without a null check.
     */
    private static MessageInfo getMessageInfo(String stringJson){
        try {
            ObjectNode rootNode = (ObjectNode) ObjectMapperHelper.getObjectMapper().readTree(stringJson);
            JsonNode messageNode = rootNode.get("jsonNews").get("message");
            if (messageNode == null){
                return null;
            }
            MessageInfo message = new MessageInfo();
            // Absent optional fields become null, except CDevCde and CBusinessId, which become an
            // empty string.
            message.setCMessageId((null == messageNode.get("CMessageId")) ? null : messageNode.get("CMessageId").asText());
            message.setCTitle((null == messageNode.get("CTitle")) ? null :  messageNode.get("CTitle").asText());
            message.setCCnt((null == messageNode.get("CCnt")) ? null : messageNode.get("CCnt").asText());
            message.setMessageType(MessageInfoType.parse(messageNode.get("CType").asText()));
            message.setCDevCde((null == messageNode.get("CDevCde")) ? "" : messageNode.get("CDevCde").asText());
            message.setCLcnNo((null == messageNode.get("CLcnNo")) ? null : messageNode.get("CLcnNo").asText());
            // A TCrtTm that fails to parse as yyyy-MM-dd HH:mm falls back to the current time
            // instead of discarding the message.
            try {
                String pattern = "yyyy-MM-dd HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                message.setTCrtTm(sdf.parse(messageNode.get("TCrtTm").asText()));
            } catch (ParseException e) {
                e.printStackTrace();
                message.setTCrtTm(new Date());
            }
            message.setCBusinessId((null == messageNode.get("CBusinessId")) ? "" : messageNode.get("CBusinessId").asText());
            return message;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches exact leading text: {"jsonNews":{"message"... gives CAR_INFO_MESSAGE and
     * {"jsonNews":{"news"... gives NEWS_MESSAGE, while a payload with a space after the first
     * brace or another key first returns null.
     */
    private static String getPushMessageType(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        if (jsonString.startsWith("{\"jsonNews\":{\"message\"")) {
            return CAR_INFO_MESSAGE;
        }else if (jsonString.startsWith("{\"jsonNews\":{\"news\"")) {
            return NEWS_MESSAGE;
        }
        return null;
    }

    /**
     * Without an access token the user is sent to Main2Activity whatever the message says; with a
     * token and a null message nothing is started.
     */
    private static void openActivityByMsgType(Context context, MessageInfo messageInfo){
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        String accessToken = accountService.getAccessTokenOfCurrentUser();
        if (TextUtils.isEmpty(accessToken)){
            Intent intent = new Intent(context, Main2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }else if (messageInfo != null){
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MessageInfoType messageInfoType = messageInfo.getMessageType();
            if (MessageInfoType.FailureAlert == messageInfoType){
                intent.setClass(context, FailureAlertActivity.class);
                intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                intent.putExtra("CDevCde", messageInfo.getCDevCde());
            }else if (MessageInfoType.MaintenanceAlert == messageInfoType){
                intent.setClass(context, CarMaintenanceActivity.class);
                intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                intent.putExtra("CDevCde", messageInfo.getCDevCde());
            }else {
                intent.setClass(context, NotificationListActivity.class);
                intent.putExtra("plateNumber", messageInfo.getCLcnNo());
                if (MessageInfoType.TerminalException == messageInfoType){
                    intent.putExtra("type", 1);
                }else if (MessageInfoType.SafetyAlert == messageInfoType){
                    intent.putExtra("type", 2);
                }else {
                    intent.putExtra("type", 3);
                }
            }
            context.startActivity(intent);
        }
    }

}
