/*
 * Interface for account messages. queryNotification pulls new messages into msg_info, and
 * notifyNotificationUpdate announces them under ACTION_NOTIFICATION_UPDATE. The remaining methods
 * count, list, mark read or delete the stored rows, filtered by account and by optional types.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;

import java.util.List;

/**
 * Messages for the signed-in account: fetched from the server, kept in the local msg_info table.
 */
public interface NotificationService {

    /**
     * Local broadcast sent when new messages have arrived.
     */
    String ACTION_NOTIFICATION_UPDATE = "action_notification_update";

    /**
     * Fetches the account's new messages, stores them and returns them; empty without an account.
     */
    List<MessageInfo> queryNotification(String accountNum);

    /**
     * Tells the open screens that new messages have arrived.
     */
    void notifyNotificationUpdate(List<MessageInfo> newOnes);

    /**
     * Unread stored messages of the account, of the given types (all types when none is given).
     */
    long getUnReadCount(String accountNum, MessageInfoType... types);

    /**
     * As getUnReadCount, for the messages of one device.
     */
    long getUnReadCountByDevId(String accountNum, String deviceId, MessageInfoType... types);

    /**
     * Stored messages of the account, of the given types (all types when none is given), newest first.
     */
    List<MessageInfo> getLocalNotification(String accountNum, MessageInfoType... types);

    /**
     * Marks the stored message with local id dbId as read.
     */
    void readNotification(long dbId);

    /**
     * Removes the stored message with local id dbId.
     */
    void deleteNotification(long dbId);
}
