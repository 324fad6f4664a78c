package com.prisavel.app.car;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.ChangeServiceActivity;
import com.prisavel.app.car.app.ServiceCenterActivity;
import com.prisavel.app.car.app.ServiceChatActivity;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.solveren.im.entry.SEIMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private AndroidApplication app;
    private final List<android.app.Service> services = new ArrayList<android.app.Service>();

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        NotificationUtil.cleanAllNotificationForUser(app);
    }

    @After
    public void tearDown() {
        app.getService(ServiceLoginCRMService.class).logout();
        for (android.app.Service s : services) {
            s.onDestroy();
        }
        app.getService(AccountService.class).logout();
    }

    static String texts(Activity a) {
        return AppRun.describe(a);
    }

    static boolean shows(final Activity a, final String text) {
        return AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return texts(a).contains(text);
            }
        }, 8000);
    }

    private void agentLogin(String account, String password) {
        app.getService(ServiceLoginCRMService.class).login(account, password);
        LongConnectionService.start(app);
        services.addAll(AppRun.startRequestedServices());
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void customerAndAgentTalkThroughImAndCrm() {
        agentLogin("kefu02", "kf223456");
        app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null);
        Activity host = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        ServiceChatActivity.startActivityAfterCheckLogin(host);
        AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        }, 5000);
        Activity chat = AppRun.followStartedActivity(host);
        assertTrue(texts(chat), shows(chat, "客服 售后小李 为您服务"));
        assertTrue("history", shows(chat, "您好，请问有什么可以帮您？"));
        send(chat, "我的车打不着火");
        assertTrue(shows(chat, "我的车打不着火"));

        assertTrue("the agent is notified", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return NotificationUtil.getUnreadMsgCountMap().containsKey("uc10001售后");
            }
        }, 8000));
        ServiceCenterActivity center = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        assertTrue(texts(center), texts(center).contains("车友小王 售后（1）：我的车打不着火"));
        ListView list = (ListView) center.findViewById(R.id.list_conversation);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity agentChat = AppRun.followStartedActivity(center);
        assertTrue(texts(agentChat), shows(agentChat, "客户 uc10001（售后）"));
        assertTrue(shows(agentChat, "我的车打不着火"));
        send(agentChat, "请检查电瓶");
        assertTrue("the reply reaches the customer", shows(chat, "请检查电瓶"));
    }
}
