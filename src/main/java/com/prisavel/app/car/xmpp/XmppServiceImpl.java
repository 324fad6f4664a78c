/*
 * Connects the chat SDK. initConfig points the SDK at the host and port in Const and sends every
 * incoming batch of messages to the notification helper. login signs in with the current account's
 * chat user id and access token.
 */
package com.prisavel.app.car.xmpp;

import android.content.Context;

import java.util.List;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;
import com.prisaren.util.LogUtils;

public class XmppServiceImpl implements XmppService {

    @Override
    public void initConfig(Context context) {
        SEIMSdk.init(context, Const.XMPP_HOST, Const.XMPP_PORT);
        SEIMSdk.addMessageListener(new SEIMSdk.OnMessageListener() {
            @Override
            public void onMessages(List<SEIMMessage> messages) {
                // Every batch the SDK delivers goes through this one listener.
                NotificationUtil.handleMsgForNotification(messages);
            }
        });
    }

    @Override
    public void login() {
        // The credentials are read from the account service when login is called, so they belong
        // to whoever is signed in at that moment.
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        String user = accountService.getUcUserIdOfCurrentUser();
        // A failed login is only logged; nothing is retried or reported to the caller.
        if (!SEIMSdk.login(user, accountService.getAccessTokenOfCurrentUser())) {
            LogUtils.d("XmppService", "chat login failed for " + user);
        }
    }

    @Override
    public void logout() {
        SEIMSdk.logout();
    }
}
