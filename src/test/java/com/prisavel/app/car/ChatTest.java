/*
 * Drives the customer-service chat flows end to end under Robolectric. A test logs a customer in
 * through AccountService and often an agent through agentLogin, then builds activities, taps their
 * views and polls with AppRun.waitFor until the screen, the chat list or NotificationUtil's unread
 * map shows the expected state. setUp fetches the server and the application and clears
 * notifications. tearDown logs both sides out and destroys every service collected in services, so
 * no login or long connection carries into the next test. The helpers texts, shows and lists poll
 * instead of asserting once, because results arrive asynchronously.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.PopupWindow;

import com.prisavel.app.car.app.ServerLoginActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.dao.ServiceMsgDao;
import com.prisavel.app.car.dao.impl.ServiceMsgDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.solveren.im.SEIMSdk;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private AndroidApplication app;
    /**
     * Services started by agentLogin or by the login test. tearDown calls onDestroy on each so
     * their connections end with the test. JUnit builds a new ChatTest for every test method, so
     * the list only holds that test's services.
     */
    private final List<android.app.Service> services = new ArrayList<android.app.Service>();

    @Before
    public void setUp() {
        // The returned server is not kept here; the call is made first, before the application is
        // fetched.
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        // Clears the notifications left by an earlier test, so notification counts start at zero
        // (the notifications test proves this call empties the NotificationManager).
        NotificationUtil.cleanAllNotificationForUser(app);
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that never logged an agent or a customer in. The
        // agent logout comes first, then the collected services are destroyed, then the customer
        // logout.
        app.getService(ServiceLoginCRMService.class).logout();
        for (android.app.Service s : services) {
            s.onDestroy();
        }
        app.getService(AccountService.class).logout();
    }

    /**
     * Runs the pending main-looper tasks before reading the screen, so UI updates that were posted
     * but not yet run appear in the text AppRun.describe returns.
     */
    static String texts(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.describe(a);
    }

    /**
     * Polls the screen text until it contains text or the 8000 limit passes. On timeout it returns
     * false instead of failing, so callers wrap it in assertTrue, often with texts(a) as the
     * message so that a failure prints the whole screen.
     */
    static boolean shows(final Activity a, final String text) {
        return AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return texts(a).contains(text);
            }
        }, 8000);
    }

    /** The chat lists a message whose text or label is this one (the rows on screen need not show it). */
    static boolean lists(final Activity chat, final String text) {
        return AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                // The list and its adapter are looked up again on every poll. Each item is turned
                // into text by NotificationUtil.getLastMsg, the same function the notifications
                // use, so a voice message matches by its label ([语音]) rather than by its file
                // body.
                ListView list = (ListView) chat.findViewById(R.id.list_chat);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (text.equals(NotificationUtil.getLastMsg((SEIMMessage) list.getAdapter().getItem(i)))) {
                        return true;
                    }
                }
                return false;
            }
        }, 8000);
    }

    /**
     * Logs the agent into the CRM service and asks for the long connection to start. Robolectric
     * does not run services passed to startService by itself, so AppRun.startRequestedServices
     * runs them, and they are recorded for tearDown.
     */
    private void agentLogin(String account, String password) {
        app.getService(ServiceLoginCRMService.class).login(account, password);
        LongConnectionService.start(app);
        services.addAll(AppRun.startRequestedServices());
    }

    /**
     * The text must be set before the click, because the send button reads the message field at
     * the moment it is clicked.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void customerAndAgentTalkThroughImAndCrm() {
        // Both sides share one app: agent kefu02 and customer 13800138000 are logged in at the
        // same time.
        agentLogin("kefu02", "kf223456");
        app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null);
        Activity host = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        // The chat may be started from a posted task, so the wait polls peekNextStartedActivity
        // before followStartedActivity builds the activity that was started.
        ServiceChatActivity.startActivityAfterCheckLogin(host);
        AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        }, 5000);
        Activity chat = AppRun.followStartedActivity(host);
        assertTrue(texts(chat), shows(chat, "客服 售后小李 为您服务"));
        assertTrue("history", lists(chat, "您好，请问有什么可以帮您？"));
        send(chat, "我的车打不着火");
        assertTrue(lists(chat, "我的车打不着火"));

        // Unread entries are keyed by customer id followed by seat name: uc10001 plus 售后 gives
        // uc10001售后. The key appears once the customer's message has reached the agent side.
        assertTrue("the agent is notified", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return NotificationUtil.getUnreadMsgCountMap().containsKey("uc10001售后");
            }
        }, 8000));
        // The service center is built after the message arrived, so its conversation row reads the
        // unread entry: nickname, seat, count 1 in full-width brackets, then the last text.
        ServiceCenterActivity center = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        assertTrue(texts(center), texts(center).contains("车友小王 售后（1）：我的车打不着火"));
        ListView list = (ListView) center.findViewById(R.id.list_conversation);
        // performItemClick needs a row view, so the adapter builds the view for position 0
        // directly. The click starts the agent-side chat for that conversation.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity agentChat = AppRun.followStartedActivity(center);
        assertTrue(texts(agentChat), shows(agentChat, "客户 uc10001（售后）"));
        assertTrue(lists(agentChat, "我的车打不着火"));
        send(agentChat, "请检查电瓶");
        // Checks the customer's chat activity, built earlier in this test, for the agent's reply.
        assertTrue("the reply reaches the customer", lists(chat, "请检查电瓶"));
    }
    /**
     * Opens the agent-side chat. WEB_CALL_PARAMS carries the enterprise code and then the seat
     * name in that order, ISSERVICE set to true selects the agent view, and PARAM_USER_JID names
     * the customer.
     */
    private ServiceChatActivity chatWithCustomer(String jid) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(Const.ENTERPRISE_CODE);
        params.add(Const.SEAT_NAME);
        return Robolectric.buildActivity(ServiceChatActivity.class, new Intent(app, ServiceChatActivity.class)
                .putExtra(ServiceChatActivity.WEB_CALL_PARAMS, params).putExtra(Const.ISSERVICE, true)
                .putExtra(ChangeServiceActivity.PARAM_USER_JID, jid)).setup().get();
    }

    /** Customer uc10003 gets a seat with the logged-in agent kefu02 (9002). */
    private ServiceChatActivity agentChatWithSeatedCustomer() {
        agentLogin("kefu02", "kf223456");
        app.getService(AccountService.class).login("13700137000", "abc123", null, null, null, null);
        // Asserting the admin id ties the new seat to the agent kefu02 logged in above, so the
        // transfer and add tests act on this agent's own session.
        assertEquals(9002, app.getService(CustomerChatAboutService.class).applyService("uc10003", Const.ENTERPRISE_CODE,
                Const.SEAT_NAME).getAdminid());
        return chatWithCustomer("uc10003");
    }

    /**
     * ShadowToast keeps only the text of the latest toast, so each check must come right after the
     * action, before another toast replaces it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps pick row {@code row} and, in the list it opens, the entry {@code value}. */
    private void pick(ChangeServiceActivity change, int row, final String value) {
        ListView rows = (ListView) change.findViewById(R.id.list);
        // Clicking the row opens a popup. The app's latest popup window is taken as that list.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        final PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        final ListView list = (ListView) popup.getContentView().findViewById(R.id.list_card_list_popup);
        // Entries may load asynchronously, so the test waits until value appears, then looks its
        // index up again for the click.
        assertTrue(value, AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return index(list, value) >= 0;
            }
        }, 5000));
        int i = index(list, value);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Choosing an entry must close the popup.
        assertTrue(!popup.isShowing());
    }

    /**
     * Builds a fresh view for each row and compares its tv_item_content text. Returns -1 when no
     * row matches, which callers use to assert that an entry is absent.
     */
    private static int index(ListView list, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (value.equals(((TextView) v.findViewById(R.id.tv_item_content)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Taps a chat button (btn_transfer or btn_add) and builds the activity the chat started. The
     * cast fails if the tap started anything other than ChangeServiceActivity.
     */
    private ChangeServiceActivity openChange(ServiceChatActivity chat, int button) {
        chat.findViewById(button).performClick();
        return (ChangeServiceActivity) AppRun.followStartedActivity(chat);
    }

    /**
     * Fills the four rows in order from 0 to 3, because a later row refuses to open until the
     * earlier rows are set (see the pickers test), then taps bt_change to submit.
     */
    private static void pickAgent(ChangeServiceActivity change, ChatTest t, String agent) {
        t.pick(change, 0, "售后");
        t.pick(change, 1, "广东");
        t.pick(change, 2, "广州");
        t.pick(change, 3, agent);
        change.findViewById(R.id.bt_change).performClick();
    }

    /**
     * Polls isFinishing. A screen that finishes after a successful action passes, and one that
     * stays open times out after the 5000 limit.
     */
    private static boolean finished(final Activity a) {
        return AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return a.isFinishing();
            }
        }, 5000);
    }

    @Test
    public void pickersAskForEarlierRowsFirstAndClearLaterOnes() {
        // PARAM_ADMIN_ID 9002 is the asking agent, who must not be offered in the agent list.
        ChangeServiceActivity change = Robolectric.buildActivity(ChangeServiceActivity.class,
                new Intent(app, ChangeServiceActivity.class).putExtra(ChangeServiceActivity.PARAM_ADMIN_ID, "9002"))
                .setup().get();
        assertEquals("客服转移", change.getTitle().toString());
        ListView rows = (ListView) change.findViewById(R.id.list);
        // A null view still reaches the item listener. Tapping row 2 before row 0 is set shows a
        // toast naming the first row that is not filled. The submit button gives the same toast.
        rows.performItemClick(null, 2, 2);
        assertEquals("请选择 客服类型", toast());
        change.findViewById(R.id.bt_change).performClick();
        assertEquals("请选择 客服类型", toast());
        pick(change, 0, "售后");
        // With only row 0 set, tapping row 3 asks for row 1 first.
        rows.performItemClick(null, 3, 3);
        assertEquals("请选择 省份", toast());
        pick(change, 1, "广东");
        pick(change, 2, "深圳");
        pick(change, 3, "售后客服");
        // The latest popup is still the agent list from the previous pick, so it can be searched
        // for the asking agent.
        assertTrue("the asking agent is not offered", index((ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_card_list_popup), "售后小李") < 0);
        // Changing the province resets the later rows (city and agent name) to their prompt, while
        // the earlier service type keeps its value.
        pick(change, 1, "北京");
        assertTrue(texts(change), texts(change).contains("省份, 北京, 城市, 请选择, 客服名称, 请选择"));
        assertTrue(texts(change).contains("客服类型, 售后"));
    }

    @Test
    public void agentTransfersTheCustomer() {
        ServiceChatActivity chat = agentChatWithSeatedCustomer();
        ChangeServiceActivity change = openChange(chat, R.id.btn_transfer);
        pickAgent(change, this, "广州售后");
        assertTrue(finished(change));
        assertEquals("已经成功转移客服。", toast());
        // Robolectric does not pass a finished activity's result back to its caller, so the result
        // code and intent that the change screen set are handed to chat with receiveResult, which
        // runs its onActivityResult.
        shadowOf(chat).receiveResult(new Intent(chat, ChangeServiceActivity.class), shadowOf(change).getResultCode(),
                shadowOf(change).getResultIntent());
        assertTrue(texts(chat).contains("已将客户转给其他客服"));
        // After the transfer the old agent is no longer in the conversation, so the send is
        // refused, and the test polls for that toast.
        send(chat, "还在吗");
        assertTrue("the old agent left the conversation", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return "该用户不在您的会话中".equals(toast());
            }
        }, 5000));
    }

    @Test
    public void agentAddsAnAgentOnceOnly() {
        ServiceChatActivity chat = agentChatWithSeatedCustomer();
        ChangeServiceActivity change = openChange(chat, R.id.btn_add);
        assertEquals("添加客服", change.getTitle().toString());
        pickAgent(change, this, "广州售后");
        assertTrue(finished(change));
        assertEquals("添加客服成功", toast());
        shadowOf(chat).receiveResult(new Intent(chat, ChangeServiceActivity.class), shadowOf(change).getResultCode(),
                shadowOf(change).getResultIntent());
        // The result refreshes the member line, which lists both agents in order with a separator.
        assertTrue(texts(chat), texts(chat).contains("会话成员：售后小李、广州售后"));

        // Adding the same agent again is refused with a toast, and the change screen stays open.
        change = openChange(chat, R.id.btn_add);
        pickAgent(change, this, "广州售后");
        assertEquals("该客服已在该群组内", toast());
        assertTrue(!change.isFinishing());
    }

    @Test
    public void voiceIsRecordedWhileTheDialogCountsDown() throws Exception {
        agentLogin("kefu02", "kf223456");
        app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null);
        // Recording requires this permission to be granted before the touch.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ArrayList<String> params = new ArrayList<String>();
        params.add(Const.ENTERPRISE_CODE);
        params.add(Const.SEAT_NAME);
        Activity chat = Robolectric.buildActivity(ServiceChatActivity.class,
                new Intent(app, ServiceChatActivity.class).putExtra(ServiceChatActivity.WEB_CALL_PARAMS, params)).setup().get();
        assertTrue(shows(chat, "客服 售后小李 为您服务"));
        View voice = chat.findViewById(R.id.btn_voice);
        // ACTION_DOWN on the voice button starts recording and shows the countdown dialog at 60.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView count = (TextView) dialog.findViewById(R.id.tv_count);
        assertEquals("60", count.getText().toString());
        // Moving the main looper forward 2500 ms shows 58: two one-second ticks have run and the
        // third has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("58", count.getText().toString());
        // voiceFile is private, so reflection reads the file that recording writes to. The test
        // writes bytes beginning with an AMR header into it before releasing the button.
        java.lang.reflect.Field f = ServiceChatActivity.class.getDeclaredField("voiceFile");
        f.setAccessible(true);
        FileOutputStream microphone = new FileOutputStream((File) f.get(chat));
        microphone.write("#!AMR\n".getBytes("UTF-8"));
        microphone.close();
        // ACTION_UP ends recording, closes the dialog and sends the file, which is then listed
        // under the voice label.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(!dialog.isShowing());
        assertTrue(lists(chat, "[语音]"));
        assertTrue("the agent is told of a voice message", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                // Map values are arrays: element 0 is the count (see the kicked-logout test) and
                // element 1 is the last SEIMMessage. cmType 3 is the type the notifications test
                // labels as voice.
                Object[] unread = NotificationUtil.getUnreadMsgCountMap().get("uc10001售后");
                return unread != null && ((SEIMMessage) unread[1]).cmType == 3;
            }
        }, 8000));
    }

    /**
     * Builds an incoming message whose text field is a JSON object holding the seat name and the
     * enterprise code. The sender jid and the seat name together form the unread key, for example
     * 9002 and 售后 give 9002售后.
     */
    private static SEIMMessage message(String jid, String nick, String seat, int type, String body) {
        SEIMMessage m = new SEIMMessage();
        m.cmUserJid = jid;
        m.friendNickName = nick;
        m.text = "{\"seatName\":\"" + seat + "\",\"enterpriseCode\":\"" + Const.ENTERPRISE_CODE + "\"}";
        m.cmType = type;
        m.cmBody = body;
        return m;
    }

    @Test
    public void notificationsGroupPerUserAndSeatAndLabelTheType() {
        List<SEIMMessage> list = new ArrayList<SEIMMessage>();
        list.add(message("9002", "售后小李", "售后", 1, "您好"));
        list.add(message("9002", "售后小李", "售后", 2, "http://x/a.jpg"));
        list.add(message("9002", "售后小李", "销售", 3, "http://x/a.amr"));
        list.add(message("9003", "广州售后", "售后", 5, "http://x/a.pdf"));
        list.add(message("9004", "北京销售", "销售", 1, "不提醒"));
        list.add(message("9005", "无座席", "", 1, "跳过"));
        // Stops notifications for key 9004销售 before the first batch. startNotificationByKey then
        // turns them back on, so the second batch notifies again.
        NotificationUtil.stopNotificationByKey("9004销售");
        NotificationUtil.handleMsgForNotification(list);
        NotificationUtil.startNotificationByKey();
        NotificationUtil.handleMsgForNotification(list.subList(0, 1));
        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ')
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(';');
        }
        // Trace: key 9002售后 gets the text and the image from the first batch and the text again
        // from the second, giving (3) with last text 您好. 9002销售 gets one voice message and 9003售后
        // one file. 9004 is stopped, and 9005 has an empty seat and is skipped. That makes three
        // notifications.
        assertEquals(3, shown.toString().split(";").length);
        assertTrue(shown.toString(), shown.toString().contains("售后小李 售后(3) 您好;"));
        assertTrue(shown.toString().contains("售后小李 销售(1) [语音];"));
        assertTrue(shown.toString().contains("广州售后 售后(1) [文件];"));
        // An image (type 2) is shown by its label, not by its URL.
        assertEquals("[图片]", NotificationUtil.getLastMsg(list.get(1)));

        ServiceCenterActivity center = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        // The service center shows the same count in full-width brackets, followed by a colon and
        // the last text.
        assertTrue(texts(center).contains("售后小李 售后（3）：您好"));
        NotificationUtil.cleanAllNotificationForUser(app);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void bothLogoutsClearTheImNotificationsAndConversations() {
        AccountService accounts = app.getService(AccountService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        accounts.login("13800138000", "123456", null, null, null, null);
        NotificationUtil.handleMsgForNotification(Arrays.asList(message("9002", "售后小李", "售后", 1, "您好")));
        // The logout without arguments clears notifications and conversations before it returns,
        // so both are checked without waiting.
        accounts.logout();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(texts(Robolectric.buildActivity(ServiceCenterActivity.class).setup().get()).contains("售后小李"));

        accounts.login("13800138000", "123456", null, null, null, null);
        NotificationUtil.handleMsgForNotification(Arrays.asList(message("9002", "售后小李", "售后", 1, "您好")));
        // The logout that takes an activity and a flag may complete later, so the test polls until
        // both the notifications and the unread map are empty.
        accounts.logout(Robolectric.buildActivity(Activity.class).get(), false);
        assertTrue(AppRun.waitFor(() -> shadowOf(nm).size() == 0 && NotificationUtil.getUnreadMsgCountMap().isEmpty(), 5000));
    }

    @Test
    public void feedbackRepliesExpandAndAreMarkedRead() {
        app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null);
        ServiceCenterActivity center = Robolectric.buildActivity(ServiceCenterActivity.class).setup().get();
        // Waits until the feedback list has loaded from the server.
        assertTrue(shows(center, "机油滤清器何时到货"));
        assertTrue(texts(center).contains("客服回复：已为您催促仓库，明天发出"));
        // Rows start collapsed: the reply is visible but the original message is not.
        assertTrue(!texts(center).contains("留言内容：下单三天了还没发货"));
        ListView list = (ListView) center.findViewById(R.id.list_feedback);
        View row = list.getChildAt(0);
        // The DAO reads the server_msg_info table. fb1 has no record before the first tap, meaning
        // it is unread.
        ServiceMsgDao dao = new ServiceMsgDaoImpl("server_msg_info");
        assertEquals(null, dao.getMsgInfoByID(DataBaseHelperUtil.getReadableDatabase(), "fb1"));
        row.findViewById(R.id.layout).performClick();
        assertTrue(texts(center).contains("留言内容：下单三天了还没发货"));
        // Expanding a row stores a read record for fb1 with frag 1.
        assertEquals("1", dao.getMsgInfoByID(DataBaseHelperUtil.getReadableDatabase(), "fb1").getFrag());
        row.findViewById(R.id.layout).performClick();
        assertTrue(!texts(center).contains("留言内容：下单三天了还没发货"));
        // The third tap expands the row again. The rebind below reuses the same row view, and the
        // fourth tap on the rebound row must collapse it, with a further rebind keeping it
        // collapsed.
        row.findViewById(R.id.layout).performClick();
        list.getAdapter().getView(0, row, list); // the row scrolls off and back
        row.findViewById(R.id.layout).performClick();
        list.getAdapter().getView(0, row, list);
        assertTrue("a tap after a rebind collapses for good", !texts(center).contains("留言内容：下单三天了还没发货"));
    }

    @Test
    public void agentLoginKeepsTheLoginAndAnEndedSessionOffersRelogin() {
        ServerLoginActivity login = Robolectric.buildActivity(ServerLoginActivity.class).setup().get();
        // With both fields empty, the request is refused locally with a toast.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入客服账号和密码", toast());
        ((EditText) login.findViewById(R.id.et_account)).setText("kefu04");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        // A wrong password is rejected by the server's answer, which arrives later, so the toast
        // is polled.
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return "客服账号或密码错误".equals(toast());
            }
        }, 5000));
        ((EditText) login.findViewById(R.id.et_password)).setText("kf423456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(finished(login));
        // After a successful login the account name is stored under serverUserName and the value 2
        // under PRED_LAST_LOGIN_TYPE, both in the suneeedev preferences.
        SharedPreferences sp = app.getSharedPreferences("suneeedev", Context.MODE_PRIVATE);
        assertEquals("kefu04", sp.getString("serverUserName", null));
        assertEquals(2, sp.getInt(Const.PRED_LAST_LOGIN_TYPE, 0));
        assertEquals(ServiceCenterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login asked for the long connection. Once the requested services run, it is the last
        // one in the list.
        services.addAll(AppRun.startRequestedServices());
        assertTrue(services.toString(), services.get(services.size() - 1) instanceof LongConnectionService);

        // The server ends the agent's session. The long connection reacts by starting an activity
        // from the app, which the wait polls for.
        AppRun.server().endAgentSession("kefu04");
        assertTrue("the long connection meets 4004", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 10000));
        // The reaction also stops the long connection service and clears the CRM login.
        assertEquals(LongConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, app.getService(ServiceLoginCRMService.class).getLoginService());
        // Passing null follows an activity started from the application rather than from an
        // activity.
        Activity web = AppRun.followStartedActivity(null);
        assertTrue(web instanceof WebActivity);
        // Tapping dialog_left on the dialog shown over the web screen opens the agent login screen
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left).performClick();
        Activity relogin = AppRun.followStartedActivity(web);
        assertTrue(relogin instanceof ServerLoginActivity);
        ((EditText) relogin.findViewById(R.id.et_account)).setText("kefu04");
        ((EditText) relogin.findViewById(R.id.et_password)).setText("kf423456");
        relogin.findViewById(R.id.btn_login).performClick();
        assertTrue("a good login starts a new session", finished(relogin));
        assertEquals(ServiceCenterActivity.class.getName(), shadowOf(relogin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutReleasesTheCustomersSeat() {
        agentLogin("kefu02", "kf223456");
        AccountService accounts = app.getService(AccountService.class);
        accounts.login("13800138000", "123456", null, null, null, null);
        app.getService(CustomerChatAboutService.class).applyService("uc10001", Const.ENTERPRISE_CODE, Const.SEAT_NAME);
        SEIMMessage m = message("9002", null, "售后", 1, "在吗");
        // While customer uc10001 holds a seat with the agent, sending to 9002 succeeds.
        assertTrue(SEIMSdk.sendMessage(m));
        accounts.logout();
        // Logout also ends the IM authentication.
        assertTrue(!SEIMSdk.isAuthenticated());
        accounts.login("13800138000", "123456", null, null, null, null);
        // After a fresh login the same send must fail once the seat has been released. The test
        // polls because the release may land after the login.
        assertTrue("the seat is released", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return !SEIMSdk.sendMessage(message("9002", null, "售后", 1, "在吗"));
            }
        }, 5000));
    }

    @Test
    public void aKickedLogoutLeavesTheChatAndSeatOfTheNextLogin() {
        agentLogin("kefu02", "kf223456");
        AccountService accounts = app.getService(AccountService.class);
        accounts.login("13900139000", "654321", null, null, null, null);
        // logout(null, true) is the kicked logout. A marker entry is put into the unread map
        // afterwards, so its removal shows when that logout's clearing has run.
        accounts.logout(null, true);
        NotificationUtil.getUnreadMsgCountMap().put("kicked", new Object[]{1, null});
        accounts.login("13800138000", "123456", null, null, null, null);
        app.getService(CustomerChatAboutService.class).applyService("uc10001", Const.ENTERPRISE_CODE, Const.SEAT_NAME);
        assertTrue("the kicked logout ends", AppRun.waitFor(() -> NotificationUtil.getUnreadMsgCountMap().isEmpty(), 5000));
        assertTrue("the new login keeps its chat", SEIMSdk.isAuthenticated());
        // assertFalse over a 1500 wait: sending must keep succeeding for the whole span, so the
        // late-finishing kicked logout neither drops the new chat nor releases its new seat.
        assertFalse("and its seat", AppRun.waitFor(() -> !SEIMSdk.sendMessage(message("9002", null, "售后", 1, "在吗")), 1500));
    }
}
