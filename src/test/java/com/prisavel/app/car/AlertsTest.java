/*
 * Robolectric tests that drive the alert, maintenance and notification screens against the local
 * server from AppRun, then check the outcome through NotificationService's local store. setUp logs
 * one account in and clears the delivered marks in HomeTest.db(), so every test starts from the
 * same four unread messages. Screens are opened with ReportsTest.start and polled with until, and
 * child-screen results are fed back through shadowOf(...).receiveResult. The helpers reload and
 * push wrap a list refresh and a push intent. The last test runs the background poll, then checks
 * how the push receiver routes by message type and by login state.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.app.AdjustMaintenanceActivity;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.CarFaultDetailActivity;
import com.prisavel.app.car.app.CarMaintenanceExActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.LinkBackgroundTask;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.app.NotificationCenterActivity2;
import com.prisavel.app.car.app.NotificationListActivity;
import com.prisavel.app.car.app.OfficialAccountsActivity;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.receiver.JPushReceiver;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.view.MySwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;


import static com.prisavel.app.car.ReportsTest.daysAgo;
import static com.prisavel.app.car.ReportsTest.start;
import static com.prisavel.app.car.ReportsTest.text;
import static com.prisavel.app.car.ReportsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fault and maintenance alerts, state notifications, push, news. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Every test logs this account in; the other account queried in the count test has no
     * messages, so its unread count stays 0.
     */
    private static final String USER = "13800138000";
    /**
     * Formats an item's timestamp as the day string that ReportsTest.pickDate is given, so the
     * picked day is the item's own day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private AndroidApplication app;
    private NotificationService notifications;

    @Before
    public void setUp() throws Exception {
        // Runs before the server and app are set up, so no loading view left by an earlier test
        // remains when this one starts activities.
        ReportsTest.dropStaleLoadingView();
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        notifications = app.getService(NotificationService.class);
        // The login must come before any NotificationService call, because every query and count
        // below is keyed by USER.
        app.getService(AccountService.class).login(USER, "123456", null, null, null, null);
        // Without this, messages marked delivered in an earlier run would not be handed out again,
        // and the counts of four would fail.
        redeliver();
    }

    /** Each run has a new local store, so the stand-in delivers its messages again. */
    static void redeliver() throws Exception {
        // The cast to ObjectNode holds only while every stored notification is a JSON object;
        // removing the flag lets the server send the message again.
        for (JsonNode n : HomeTest.db().withArray("notifications")) {
            ((ObjectNode) n).remove("delivered");
        }
    }

    @Test
    public void unreadCountsPerTypeAndDeviceAndLocalReadDelete() {
        // The server fetch fills the local store, and the counts below read that store: four in
        // all, one fault alert, two for DTU0001 and one state message for DTU0002.
        List<MessageInfo> got = notifications.queryNotification(USER);
        assertEquals(4, got.size());
        assertEquals(4, notifications.getUnReadCount(USER));
        assertEquals(1, notifications.getUnReadCount(USER, MessageInfoType.FailureAlert));
        assertEquals(2, notifications.getUnReadCountByDevId(USER, "DTU0001"));
        assertEquals(1, notifications.getUnReadCountByDevId(USER, "DTU0002", MessageInfoType.getStateMsgType()));
        assertEquals(0, notifications.getUnReadCount("13900139000"));
        MessageInfo fault = notifications.getLocalNotification(USER, MessageInfoType.FailureAlert).get(0);
        // Reading only clears the unread mark, and the fault stays in the local list until
        // deleteNotification removes it, which leaves the other three messages.
        notifications.readNotification(fault.getDbId());
        assertEquals(0, notifications.getUnReadCount(USER, MessageInfoType.FailureAlert));
        assertEquals(1, notifications.getLocalNotification(USER, MessageInfoType.FailureAlert).size());
        notifications.deleteNotification(fault.getDbId());
        assertEquals(0, notifications.getLocalNotification(USER, MessageInfoType.FailureAlert).size());
        assertEquals(3, notifications.getLocalNotification(USER).size());
    }

    @Test
    public void faultAlertsFilterReadOpenDetailAndDelete() {
        // The fault list for DTU0001 shows its one fault alert; tapping it starts the detail
        // screen with the fault's business_Id and marks the alert read.
        final FailureAlertActivity a = start(FailureAlertActivity.class, new Intent().putExtra("CDevCde", "DTU0001"));
        final ListView list = (ListView) a.findViewById(R.id.list_view);
        until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(CarFaultDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("F1001", detail.getStringExtra("business_Id"));
        assertEquals(0, notifications.getUnReadCount(USER, MessageInfoType.FailureAlert));

        // A start date in a far-future year is refused with a toast and the dialog stays open, so
        // the filter is left as it was.
        a.findViewById(R.id.start_time).performClick();
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2099, 0, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("选择日期不能大于当前日期", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        d.dismiss();

        // With an end date set first, a start date after it is refused. An earlier start is then
        // accepted, and the reload finds no fault in that range, so the list empties.
        a.findViewById(R.id.end_time).performClick();
        d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2020, 0, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.start_time).performClick();
        d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(2021, 0, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("选择日期不能大于后面的日期", ShadowToast.getTextOfLatestToast());
        d.updateDate(2019, 0, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getCount() == 0);

        // A new screen shows the fault again, because the date filter belonged to the closed
        // activity. Confirming the delete dialog with its left button removes the fault from both
        // the list and the local store.
        final FailureAlertActivity b = start(FailureAlertActivity.class, new Intent().putExtra("CDevCde", "DTU0001"));
        final ListView list2 = (ListView) b.findViewById(R.id.list_view);
        until(() -> list2.getChildCount() == 1);
        list2.getChildAt(0).findViewById(R.id.bt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left).performClick();
        assertEquals(0, list2.getAdapter().getCount());
        assertEquals(0, notifications.getLocalNotification(USER, MessageInfoType.FailureAlert).size());
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so a step can call helpers that declare
     * them.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step and waits for the list's reload; the list's size then. */
    private static int reload(Activity a, Step step) throws Exception {
        final MySwipeRefreshLayout swipe = (MySwipeRefreshLayout) a.findViewById(R.id.swipe);
        // Setting the flag first means the wait below ends only once the screen's load clears it
        // again; a step that starts no load leaves the wait unmet.
        swipe.setRefreshing(true);
        step.run();
        until(() -> !swipe.isRefreshing());
        return ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount();
    }

    @Test
    public void pickedDaysCoverWholeDaysAndACarChangeDropsThem() throws Exception {
        // The same checks run on the fault list and the maintenance list, both opened for DTU0001
        // and each showing one item.
        for (Class<? extends Activity> cls : Arrays.asList(FailureAlertActivity.class, CarMaintenanceActivity.class)) {
            final Activity a = start(cls, new Intent().putExtra("CDevCde", "DTU0001"));
            final ListView list = (ListView) a.findViewById(R.id.list_view);
            until(() -> list.getAdapter().getCount() == 1);
            // The item's own creation day is picked, so the item stays listed only if a range
            // bounded by that day covers the whole day.
            final String day = DAY.format(((MessageInfo) list.getAdapter().getItem(0)).getTCrtTm());
            // Start, then end, then end again: one day as both bounds, and picking the same end a
            // second time, must each keep the item.
            for (final int field : new int[]{R.id.start_time, R.id.end_time, R.id.end_time}) {
                assertEquals(1, reload(a, () -> {
                    a.findViewById(field).performClick();
                    ReportsTest.pickDate(day);
                }));
            }
            // Choosing the first car in the selector reloads the list and clears the picked end
            // date, which then shows as empty text; a pull refresh afterwards still finds the
            // item.
            a.findViewById(R.id.maintenance_selectview).performClick();
            assertEquals(1, reload(a, () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
            assertEquals("", text(a, R.id.end_time));
            assertEquals(1, reload(a, ((MySwipeRefreshLayout.OnRefreshListener) a)::onRefresh));
        }
    }

    @Test
    public void faultDetailBuysPickedPartsWithEachCartOutcome() {
        // For this fault the detail screen loads four rows and shows the car code and the value
        // 110 that the server gives.
        final CarFaultDetailActivity a = start(CarFaultDetailActivity.class, new Intent()
                .putExtra("business_Id", "F1001").putExtra("dec_code", "DTU0001").putExtra("car_code", "粤B12345"));
        final ListView list = (ListView) a.findViewById(R.id.list);
        until(() -> list.getAdapter().getCount() == 4);
        assertEquals("粤B12345", text(a, R.id.tv_code_car));
        assertEquals("110", text(a, R.id.tv_code_spm));
        // Buying before any part is picked only shows a toast that asks for a pick among the
        // recommended goods.
        a.findViewById(R.id.dr_btn).performClick();
        assertEquals("请先在推荐商品中选择需要购买的配件商品", ShadowToast.getTextOfLatestToast());
        // Each case pairs a picked item id with the toast the cart call must end in: added, out of
        // stock, or failed.
        String[][] cases = {{"G102", "加入购物车成功"}, {"G103", "库存不足，加入购物车失败"}, {"G999", "加入购物车失败"}};
        for (String[] c : cases) {
            ItemID item = new ItemID();
            item.setItemId(Arrays.asList(c[0]));
            // Row 2's goods area opens the picker. The result comes back keyed by the part's name,
            // and the buy button then posts that pick to the cart.
            list.getAdapter().getView(2, null, list).findViewById(R.id.ll_fault_goods_content).performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Const.ITEM_RESULT, new Intent().putExtra("空气滤清器", item));
            a.findViewById(R.id.dr_btn).performClick();
            until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void maintenanceWithAndWithoutBaselineAndCorrection() {
        final CarMaintenanceExActivity a = start(CarMaintenanceExActivity.class, new Intent()
                .putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID, "DTU0001"));
        // DTU0001 has a maintenance baseline, so the screen shows 2200km to the next service, plus
        // the service type and a count of 2 from the server.
        until(() -> text(a, R.id.next_maintenance).startsWith("2200km/"));
        assertEquals("小保养", text(a, R.id.maintenance_type));
        assertEquals("2", text(a, R.id.maintenance_num));
        final ViewGroup rows = (ViewGroup) a.findViewById(R.id.item);
        // Picking oil from the first row's recommendations is what enables the buy button.
        rows.getChildAt(0).findViewById(R.id.recommend_goods).performClick();
        ItemID oil = new ItemID();
        oil.setItemId(Arrays.asList("G101"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Const.ITEM_RESULT, new Intent().putExtra("机油", oil));
        assertTrue(a.findViewById(R.id.buy_goods).isEnabled());
        // The correction is saved on the adjust screen and returned as that activity's result
        // code. After 11000 is entered as maintained mileage, the next service moves from 2200km
        // to 3200km.
        a.findViewById(R.id.adjust).performClick();
        Intent fix = shadowOf(a).getNextStartedActivity();
        final AdjustMaintenanceActivity f = start(AdjustMaintenanceActivity.class, fix);
        ((EditText) f.findViewById(R.id.maintained_mileage)).setText("11000");
        f.findViewById(R.id.save).performClick();
        until(f::isFinishing);
        shadowOf(a).receiveResult(fix, shadowOf(f).getResultCode(), null);
        until(() -> text(a, R.id.next_maintenance).startsWith("3200km/"));
        // The reload rebuilds the two rows, so the oil pick is gone and buying is disabled again.
        assertEquals("the reload replaces the rows and drops the picks", 2, rows.getChildCount());
        assertFalse(a.findViewById(R.id.buy_goods).isEnabled());

        final CarMaintenanceExActivity b = start(CarMaintenanceExActivity.class, new Intent()
                .putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID, "DTU0002"));
        // DTU0002 has no baseline, so the screen finishes at once and opens the adjust screen
        // instead.
        until(b::isFinishing);
        Intent adjust = shadowOf(b).getNextStartedActivity();
        assertEquals(AdjustMaintenanceActivity.class.getName(), adjust.getComponent().getClassName());
        final AdjustMaintenanceActivity c = start(AdjustMaintenanceActivity.class, adjust);
        ((EditText) c.findViewById(R.id.total_mileage)).setText("7300");
        c.findViewById(R.id.save).performClick();
        // Total mileage alone is refused. With a purchase date 30 days back the save finishes and
        // starts the maintenance screen, which then shows 2700km.
        assertEquals("请填写总里程和购车日期", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.buy_car_time)).setText(daysAgo(30));
        c.findViewById(R.id.save).performClick();
        until(c::isFinishing);
        final CarMaintenanceExActivity d = start(CarMaintenanceExActivity.class, shadowOf(c).getNextStartedActivity());
        until(() -> text(d, R.id.next_maintenance).startsWith("2700km/"));
    }

    @Test
    public void stateNotificationsAllAndOneCategory() {
        final NotificationCenterActivity2 a = start(NotificationCenterActivity2.class, new Intent());
        final ListView list = (ListView) a.findViewById(R.id.list_view);
        // The refresh is called directly. The adapter count and the laid-out rows are awaited
        // separately, and viewing the list clears the unread count of the state messages.
        a.onRefresh();
        until(() -> list.getAdapter().getCount() == 2);
        until(() -> list.getChildCount() == 2);
        assertEquals(0, notifications.getUnReadCount(USER, MessageInfoType.getStateMsgType()));
        // The type extra limits the list to one category, here type 1, which has a single message
        // with the offline text.
        final NotificationListActivity b = start(NotificationListActivity.class, new Intent().putExtra("type", 1));
        final ListView one = (ListView) b.findViewById(R.id.list_view);
        until(() -> one.getAdapter().getCount() == 1);
        assertEquals("终端已离线超过8小时", ((TextView) one.getAdapter().getView(0, null, one).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void pollPostsNotificationAndPushesStoreNewsAndOpenScreens() throws Exception {
        // Threads are recorded before the service starts, so the poll is found as the one new
        // thread whose name starts with Timer-.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The first requested service is the link task; its poll posts one summary notification
        // for the four unread messages.
        LinkBackgroundTask task = (LinkBackgroundTask) AppRun.startRequestedServices().get(0);
        Thread poll = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            poll = !before.contains(t) && t.getName().startsWith("Timer-") ? t : poll;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("您有4条新消息", shadowOf(n).getContentText().toString());
        assertEquals(4, notifications.getUnReadCount(USER));
        // Destroying the task must end the Timer thread; join waits up to five seconds before the
        // check.
        task.onDestroy();
        poll.join(5000);
        assertFalse("the poll stops with the service", poll.isAlive());

        JPushReceiver receiver = new JPushReceiver();
        // A received push with two news items is stored as one group, so the news screen shows one
        // entry holding both, and FRONT_STATUS is 1 once it is open.
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_RECEIVED",
                "{\"jsonNews\":{\"news\":[{\"nTitle\":\"夏季用车指南\",\"nUrl\":\"n/1.html\",\"tUpdTm\":\"2024-06-01 10:00:00\"},"
                        + "{\"nTitle\":\"空调保养\",\"nUrl\":\"n/2.html\",\"tUpdTm\":\"2024-06-01 10:00:00\"}]}}"));
        OfficialAccountsActivity news = start(OfficialAccountsActivity.class, new Intent());
        ListView list = (ListView) news.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, ((List<?>) list.getAdapter().getItem(0)).size());
        assertEquals(1, OfficialAccountsActivity.FRONT_STATUS);

        // Opened pushes are routed by CType: 12 goes to the fault list for the device, 22 to the
        // state list with type 2, and 11 to the maintenance list.
        String fault = "{\"jsonNews\":{\"message\":{\"CType\":\"12\",\"CDevCde\":\"DTU0001\",\"CLcnNo\":\"粤B12345\",\"TCrtTm\":\"2024-06-01 10:00\"}}}";
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", fault));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FailureAlertActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DTU0001", opened.getStringExtra("CDevCde"));
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED",
                fault.replace("\"12\"", "\"22\"")));
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("type", 0));
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", fault.replace("\"12\"", "\"11\"")));
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CarMaintenanceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("DTU0001", opened.getStringExtra("CDevCde"));
        // Once logged out, an opened push starts Main2Activity instead, and a payload without
        // jsonNews starts nothing.
        app.getService(AccountService.class).logout();
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", fault));
        assertEquals(Main2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        receiver.onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"other\":1}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The intent carries the action and holds the JSON payload under the cn.jpush.android.EXTRA
     * key that JPushReceiver reads.
     */
    private static Intent push(String action, String extra) {
        return new Intent(action).putExtra("cn.jpush.android.EXTRA", extra);
    }
}
