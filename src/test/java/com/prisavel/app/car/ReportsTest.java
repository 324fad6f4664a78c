/*
 * Robolectric tests walk through the car report screens with data from the app's test server. They
 * cover the bind gate on the health hub, the per-car action tiles, vehicle tracks, monthly driving
 * and fuel reports, daily scores and ranking, and the share card screen. Most tests log in through
 * AccountService, build an activity, and poll with until() because the screens load in the
 * background. Dates are computed from today with daysAgo and month, so expected values such as the
 * month shown or the number of rows in a month are worked out at run time.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindOrRegisterActivity;
import com.prisavel.app.car.app.CarActionFragment;
import com.prisavel.app.car.app.CarHealthFragmentActivity;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.DisgonseResultActivity;
import com.prisavel.app.car.app.DrivingBehaviorActivity;
import com.prisavel.app.car.app.DrivingReportAcitivty;
import com.prisavel.app.car.app.FuelConsumptionActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.UploadShareActivity;
import com.prisavel.app.car.app.VehicleTrackingActivity;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.view.LoadingView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car tiles, tracks, driving and fuel reports, scores, rankings and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * One day format serves daysAgo, pickDate and month; a month string is the first seven
     * characters of a formatted day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private AndroidApplication app;

    @Before
    public void setUp() throws Exception {
        dropStaleLoadingView();
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    /** The loading dialog is static; one left by an earlier test belongs to that test's looper. */
    static void dropStaleLoadingView() throws Exception {
        // The private static field is read by reflection. A rename throws NoSuchFieldException,
        // which makes every test in this class fail in setUp.
        Field dialog = LoadingView.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        // The field is static, so there is no receiver and null is passed for it.
        dialog.set(null, null);
    }

    private void login(String user, String password) {
        app.getService(AccountService.class).login(user, password, null, null, null, null);
    }

    /**
     * Calendar.add carries over month and year boundaries, so when today is the first of a month,
     * daysAgo(1) falls in the month before.
     */
    static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return DAY.format(c.getTime());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void until(AppRun.Condition c) {
        // Waits up to 8000 ms and fails the test on timeout instead of returning false.
        assertTrue(AppRun.waitFor(c, 8000));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void pickDate(String day) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(DAY.parse(day));
        // The click before this call must have opened a date picker; any other latest dialog
        // causes a ClassCastException here.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is the same convention updateDate takes.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs the main-thread work the picker's listener posted, so the new date is applied
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindGateLetsOnlyBoundUsersIn() {
        CarHealthFragmentActivity hub = start(CarHealthFragmentActivity.class, new Intent());
        // Not logged in, the tile leads to the login screen.
        hub.findViewById(R.id.maintenance_remind).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // This account has no bound car, so the tile opens the bind dialog instead of a screen.
        login("13700137000", "abc123");
        hub.findViewById(R.id.maintenance_remind).performClick();
        assertNull("no car bound: the bind dialog instead", shadowOf(hub).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        login("13800138000", "123456");
        hub.findViewById(R.id.maintenance_remind).performClick();
        assertEquals(CarMaintenanceActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carTilesFollowRoleAndShowUnreadAlerts() throws Exception {
        login("13800138000", "123456");
        // Redelivered alerts, then a notification query, leave one unread alert; the diagnosis
        // tile shows it as its count.
        AlertsTest.redeliver();
        app.getService(NotificationService.class).queryNotification("13800138000");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CarActionFragment.newInstance("DTU0001", "粤B12345", true, "A3").show(host.getSupportFragmentManager(), "a");
        // The condition never holds, so this is a fixed 100 ms pause for the dialog to lay out;
        // the result is ignored.
        AppRun.waitFor(() -> false, 100);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.actions);
        assertEquals("api.properties shows the report items: all 7 owner tiles of an A3", 7, grid.getAdapter().getCount());
        // Child 3 is the diagnosis tile; reading the child works only because the grid has been
        // laid out.
        View diagnose = grid.getChildAt(3);
        assertEquals("故障诊断", ((TextView) diagnose.findViewById(R.id.action_text)).getText().toString());
        assertEquals("1", ((TextView) diagnose.findViewById(R.id.tv_message_num)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.action).performClick();
        Intent report = shadowOf(host).getNextStartedActivity();
        assertEquals(DrivingReportAcitivty.class.getName(), report.getComponent().getClassName());
        // Tile 0 opens the driving report for the car's device id.
        assertEquals("DTU0001", report.getStringExtra("vehicle.tracking.devid"));

        // The static flag is flipped for the rest of the test and restored in finally, so other
        // tests see the original value.
        boolean hide = Const.hideCarReportItem;
        Const.hideCarReportItem = true;
        try {
            // With report items hidden and the third argument false, only two tiles remain.
            CarActionFragment.newInstance("DTU0001", "粤B12345", false, "A3").show(host.getSupportFragmentManager(), "b");
            AppRun.waitFor(() -> false, 100);
            grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.actions);
            assertEquals("hidden report items: a driver gets 2 tiles", 2, grid.getAdapter().getCount());
            // With no plate number, pressing the first tile gives the error toast instead of
            // opening a screen.
            CarActionFragment.newInstance("DTU0001", null, true, "A3").show(host.getSupportFragmentManager(), "c");
            AppRun.waitFor(() -> false, 100);
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.actions)).getChildAt(0).findViewById(R.id.action).performClick();
            assertEquals("操作异常", ShadowToast.getTextOfLatestToast());
        } finally {
            Const.hideCarReportItem = hide;
        }
    }

    @Test
    public void trackOfTheIntentDayThenOfThePickedDay() {
        login("13800138000", "123456");
        Intent it = new Intent().putExtra(VehicleTrackingActivity.EXTRA_LOCATING_DEV_ID, "DTU0001")
                .putExtra(VehicleTrackingActivity.TRACK_DATE, daysAgo(1)).putExtra(VehicleTrackingActivity.TOTAL_MILEAGE, 47.6f);
        final VehicleTrackingActivity a = start(VehicleTrackingActivity.class, it);
        // A fixed 1.5 second pause for the first day's track request to come back.
        AppRun.waitFor(() -> false, 1500);
        assertEquals(daysAgo(1), text(a, R.id.tracking_indicator));
        assertTrue("no track on that day", a.findViewById(R.id.track_info_panel).getVisibility() != View.VISIBLE);
        a.findViewById(R.id.tracking_next_date).performClick();
        // Stepping forward from yesterday lands on today, which has a track; the panel shows the
        // mileage from the intent, formatted with one decimal and km.
        assertEquals(daysAgo(0), text(a, R.id.tracking_indicator));
        until(() -> a.findViewById(R.id.track_info_panel).getVisibility() == View.VISIBLE);
        assertEquals("行驶里程：47.6km", text(a, R.id.mileage));
        // Today is the last day, so the next-day button is disabled.
        assertTrue(!a.findViewById(R.id.tracking_next_date).isEnabled());
        ShadowToast.reset();
        a.findViewById(R.id.tracking_previous_date).performClick();
        // Stepping back to yesterday finds no track again, and the "no track" toast is awaited.
        until(() -> "该时段暂无轨迹".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void monthlyDrivingReportWithRowsTrackLinkAndAnomaly() throws Exception {
        login("13800138000", "123456");
        final DrivingReportAcitivty a = start(DrivingReportAcitivty.class, new Intent()
                .putExtra("plateNumber", "粤B12345").putExtra("vehicle.tracking.devid", "DTU0001"));
        final String month = daysAgo(5).substring(0, 7);
        // In the first five days of a month the screen opens on a different month, so the month of
        // five days ago is picked first.
        if (!text(a, R.id.tv_time).equals(month)) {
            a.findViewById(R.id.tv_time).performClick();
            pickDate(daysAgo(5));
        }
        final ListView list = (ListView) a.findViewById(R.id.driving_report_list);
        until(() -> list.getAdapter() != null && text(a, R.id.tv_time).equals(month) && list.getChildCount() > 0);
        assertEquals(month, text(a, R.id.tv_time));
        Calendar last = Calendar.getInstance();
        last.setTime(DAY.parse(daysAgo(5)));
        // If yesterday is in the same month, rows run up to yesterday's day of the month;
        // otherwise the month is in the past and has a row for every day. For example, if
        // yesterday is the 20th, there are 20 day rows plus the totals row, 21 in all.
        int days = month.equals(daysAgo(1).substring(0, 7)) ? Integer.parseInt(daysAgo(1).substring(8))
                : last.getActualMaximum(Calendar.DATE);
        assertEquals("the month's totals row, then one row per day up to yesterday or month end", days + 1, list.getAdapter().getCount());
        // Day rows run newest first after the totals row, so day d sits at days + 1 - d. With days
        // = 20 and five days ago on the 16th, the row is 5, and row 1 is the 20th.
        int row = days + 1 - Integer.parseInt(daysAgo(5).substring(8));
        list.setSelection(row);
        AppRun.waitFor(() -> false, 200);
        // setSelection scrolls the row into view, and after the 200 ms pause the child is found
        // relative to the first visible position.
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        assertEquals(daysAgo(5), ((TextView) v.findViewById(R.id.drive_date)).getText().toString());
        assertEquals("18.0km", ((TextView) v.findViewById(R.id.mileage_value)).getText().toString());
        // The warning icon opens a dialog, and the track link passes the row's date and a total
        // time of 40.
        v.findViewById(R.id.iv_warning).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        v.findViewById(R.id.go_track).performClick();
        Intent track = shadowOf(a).getNextStartedActivity();
        assertEquals(daysAgo(5), track.getStringExtra("vehicle.tracking.date"));
        assertEquals(40f, track.getFloatExtra("totalTime", 0), 0.01);

        a.findViewById(R.id.tv_time).performClick();
        pickDate(daysAgo(40));
        // The month of forty days ago is loaded in the background; the totals row is awaited until
        // it shows 30.0km.
        until(() -> "30.0km".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mileage_value)).getText().toString()));
        View total = list.getAdapter().getView(0, null, list);
        assertEquals("本月合计", ((TextView) total.findViewById(R.id.drive_date)).getText().toString());
        assertEquals("00时50分 36.00km/h", ((TextView) total.findViewById(R.id.time_value)).getText() + " "
                + ((TextView) total.findViewById(R.id.total_average_speed_value)).getText());
        // The totals row has no track link.
        assertEquals(View.GONE, total.findViewById(R.id.go_track).getVisibility());
    }

    @Test
    public void monthlyFuelReportSharesMonthAndDay() throws Exception {
        login("13800138000", "123456");
        final FuelConsumptionActivity a = start(FuelConsumptionActivity.class, new Intent().putExtra("PLATE_NUMBER", "粤B12345"));
        // The screen opens on the newest month, so stepping forward is disabled.
        assertTrue("the newest month cannot step forward", !a.findViewById(R.id.fuel_timepicker_right).isEnabled());
        a.findViewById(R.id.fuel_timepicker_left).performClick();
        assertEquals(month(-1), text(a, R.id.tv_date));
        a.findViewById(R.id.tv_date).performClick();
        // A day forty days ahead must be clamped back to yesterday's month, which is the newest
        // that can be shown.
        pickDate(DAY.format(new java.util.Date(System.currentTimeMillis() + 40L * 86400000)));
        assertEquals("a later month is clamped", daysAgo(1).substring(0, 7), text(a, R.id.tv_date));
        assertTrue("to the newest month, which cannot step forward", !a.findViewById(R.id.fuel_timepicker_right).isEnabled());
        final ListView list = (ListView) a.findViewById(R.id.fuel_listview);
        until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        a.findViewById(R.id.share_chart).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The chart share passes a fuel bundle marked as a month.
        Bundle b = shadowOf(a).getNextStartedActivity().getBundleExtra("bundle");
        assertEquals(UploadShareActivity.TAG_FUEL, b.getInt("tag"));
        assertTrue(b.getBoolean("isMonth"));
        // A day row's share button passes a day bundle that carries that day's fuel use.
        list.getChildAt(0).findViewById(R.id.iv_share).performClick();
        Bundle day = shadowOf(a).getNextStartedActivity().getBundleExtra("bundle");
        assertTrue(!day.getBoolean("isMonth"));
        assertTrue(day.getFloat("todayOil") > 0);
    }

    private static String month(int add) {
        Calendar c = Calendar.getInstance();
        // The newest month is yesterday's month, so the count starts from yesterday. The day is
        // set to 1 before months are added, so a 31st is not clipped into a shorter month.
        c.add(Calendar.DATE, -1);
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, add);
        return DAY.format(c.getTime()).substring(0, 7);
    }

    @Test
    public void behaviorOfTheFirstCarPickedAfterTheIntentsCar() {
        login("13800138000", "123456");
        // The car listed first in the user's roles decides the order. The intent names the other
        // car, so the screen opens on it, and picking item 0 switches to the first car.
        boolean first12345 = app.getService(AccountService.class).currentUser().getRoles().keySet().iterator().next().getPlateNumber().equals("粤B12345");
        final DrivingBehaviorActivity a = start(DrivingBehaviorActivity.class, new Intent().putExtra("PLATE_NUMBER", first12345 ? "粤B67890" : "粤B12345"));
        AppRun.Condition scored = () -> text(a, R.id.bv_score).equals("95分") && a.findViewById(R.id.behavior_content).getVisibility() == View.VISIBLE;
        AppRun.Condition none = () -> a.findViewById(R.id.db_default).getVisibility() == View.VISIBLE;
        // Of the two cars, the one with plate 12345 scores 95, and the other shows the no-data
        // view.
        until(first12345 ? none : scored);
        a.findViewById(R.id.bv_selectview).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(first12345 ? scored : none);
    }

    @Test
    public void dailyScoreTipBandsShareAndRanking() throws Exception {
        login("13800138000", "123456");
        final DrivingBehaviorActivity a = start(DrivingBehaviorActivity.class, new Intent().putExtra("PLATE_NUMBER", "粤B12345"));
        // Each entry is a day, its score text and the tip string expected for that score, checked
        // against the two tip views joined.
        String[][] days = {{daysAgo(1), "95分", "_99"}, {daysAgo(2), "65分", "_90"}, {daysAgo(5), "51分", "_60"}, {daysAgo(40), "100分", "_100"}};
        int[] tips = {R.string._99_score_tips, R.string._90_score_tips, R.string._60_score_tips, R.string._100_score_tips};
        for (int i = 0; i < days.length; i++) {
            final String[] d = days[i];
            // The first entry is yesterday, the day the screen opens on, so no date is picked for
            // it.
            if (i > 0) {
                a.findViewById(R.id.tv_date).performClick();
                pickDate(d[0]);
            }
            until(() -> text(a, R.id.bv_score).equals(d[1]) && text(a, R.id.tv_date).equals(d[0]));
            assertEquals(a.getString(tips[i]), text(a, R.id.bv_tips1) + text(a, R.id.bv_tips2));
        }
        a.findViewById(R.id.tv_date).performClick();
        pickDate(daysAgo(3));
        // Three days ago has no score, so the no-data view shows.
        until(() -> a.findViewById(R.id.db_default).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.tv_date).performClick();
        pickDate(daysAgo(0));
        // Today is refused with a toast instead of being queried.
        assertEquals("不能查询今天及之后的日期", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.tv_date).performClick();
        pickDate(daysAgo(2));
        // The share button is found by its tag once it has been added to the window.
        until(() -> text(a, R.id.bv_score).equals("65分") && a.getWindow().getDecorView().findViewWithTag("shareButton") != null);
        a.getWindow().getDecorView().findViewWithTag("shareButton").performClick();
        Bundle share = shadowOf(a).getNextStartedActivity().getBundleExtra("bundle");
        assertEquals(UploadShareActivity.TAG_BEHAVIOR, share.getInt("tag"));
        assertEquals(65, share.getInt("score"));

        a.findViewById(R.id.bv_score).performClick();
        // Clicking the score starts the ranking screen, which is built here from the captured
        // intent.
        final DisgonseResultActivity rank = start(DisgonseResultActivity.class, shadowOf(a).getNextStartedActivity());
        until(() -> rank.findViewById(R.id.bv_over) != null);
        assertEquals("65分", ((TextView) rank.findViewById(R.id.behavior_container).findViewById(R.id.bv_score)).getText().toString());
        assertEquals("超过了100%的驾驶员", text(rank, R.id.bv_over));
    }

    @Test
    public void trackCardOpensWithoutItsPictureFile() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        Bundle b = new Bundle();
        b.putInt("tag", UploadShareActivity.TAG_TRACK);
        // The file is never created, so the picture is missing when the card opens.
        b.putString("filePath", new File(app.getCacheDir(), "gone.png").getAbsolutePath());
        b.putFloat("mileage", 21.5f);
        UploadShareActivity a = start(UploadShareActivity.class, new Intent().putExtra("bundle", b));
        assertEquals("21.5km", text(a, R.id.tv_mileage));
        // The draw flag is static and must be set even without a picture.
        assertTrue(UploadShareActivity.IS_DRAW_OK);
    }

    @Test
    public void scoreCardIsDrawnByItsOwnPortraitOnly() throws Exception {
        // Listens with a backlog of 1 but never accepts or answers, so the portrait download stays
        // pending.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Bundle b = new Bundle();
        b.putInt("tag", UploadShareActivity.TAG_BEHAVIOR);
        b.putString("portraitUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/me.png");
        UploadShareActivity a = start(UploadShareActivity.class, new Intent().putExtra("bundle", b));
        BindOrRegisterActivity.actionStart(a, SHARE_MEDIA.WEIXIN, "小明", null, "uid", "token", "openid");
        // Another screen is started and followed; its picture must not set the card's draw flag.
        AppRun.followStartedActivity(a);
        assertFalse("another screen's picture leaves the card undrawn", UploadShareActivity.IS_DRAW_OK);
        // Closing the socket ends the pending request, after which the card is expected to finish
        // drawing.
        silent.close();
        until(() -> UploadShareActivity.IS_DRAW_OK);
    }

    @Test
    public void shareCardUploadsPictureThenSharesItsLink() {
        login("13800138000", "123456");
        Bitmap map = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Bundle b = new Bundle();
        b.putInt("tag", UploadShareActivity.TAG_TRACK);
        // A small bitmap is saved through the app's own screenshot helper, so the card gets a real
        // file to upload.
        b.putString("filePath", FileUtil.saveMapScreenShot(app, map).getAbsolutePath());
        b.putFloat("mileage", 21.5f);
        final UploadShareActivity a = start(UploadShareActivity.class, new Intent().putExtra("bundle", b));
        assertEquals("我今天到过这些地方", a.getTitle().toString());
        assertEquals("21.5km", text(a, R.id.tv_mileage));
        a.findViewById(R.id.share_to_wechat_circle).performClick();
        // The share button uploads the picture and then shares it; the success toast is awaited
        // because both steps finish in the background.
        until(() -> "分享成功啦".equals(ShadowToast.getTextOfLatestToast()));

        // The same bundle is reused with a new tag, so the file path and mileage stay in it
        // alongside the fuel values.
        b.putInt("tag", UploadShareActivity.TAG_FUEL);
        b.putFloat("todayOil", 1.9f);
        b.putFloat("oilCompare", -0.5f);
        UploadShareActivity fuel = start(UploadShareActivity.class, new Intent().putExtra("bundle", b));
        assertEquals("快来看看我的油耗，惊呆了！", fuel.getTitle().toString());
        assertEquals("今日油耗 1.9L", text(fuel, R.id.tv_oil));
        // A negative oilCompare is shown as lower than the average by its absolute value.
        assertEquals("比我的平均油耗低 0.5L/100km", text(fuel, R.id.tv_compare));
        assertTrue(UploadShareActivity.IS_DRAW_OK);
    }
}
