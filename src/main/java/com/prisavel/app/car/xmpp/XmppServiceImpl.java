package com.prisavel.app.car.xmpp;

import android.content.Context;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;
import com.solveren.im.SEIMSdk;
import com.prisaren.util.LogUtils;

public class XmppServiceImpl implements XmppService {

    @Override
    public void initConfig(Context context) {
        SEIMSdk.init(context, Const.XMPP_HOST, Const.XMPP_PORT);
    }

    @Override
    public void login() {
        AccountService accountService = AndroidApplication.getApplication().getService(AccountService.class);
        String user = accountService.getUcUserIdOfCurrentUser();
        if (!SEIMSdk.login(user, accountService.getAccessTokenOfCurrentUser())) {
            LogUtils.d("XmppService", "chat login failed for " + user);
        }
    }

    @Override
    public void logout() {
        SEIMSdk.logout();
    }
}
