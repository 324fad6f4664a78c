/*
 * Tests the home screen Main2Activity under Robolectric against the server from AppRun.server().
 * The db helper exposes that server's JSON data, so tests can change purchase records,
 * notifications or banners during a test. setUp calls ReportsTest.dropStaleLoadingView and
 * AlertsTest.redeliver and resets Main2Activity.isCarInfoChanged, a static flag that would
 * otherwise carry over from an earlier test. Timer-driven behaviour (the purchase ticker and
 * banner paging) is moved forward with later, which idles the main looper. Server answers are
 * awaited with waitFor.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.adapter.DashboardAdapter;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BannerInfoActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (function grid, cars and purchase ticker, banner and its advert) against the
 * stand-in server. Seed: 13800138000 owns DTU0001 (粤B12345) and DTU0002 (粤B67890), and has one fault, one
 * maintenance and one state message; two banners; three purchase records.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The seeded owner. login uses password 123456 for it and abc123 for any other user.
     */
    static final String OWNER = "13800138000";

    private AndroidApplication app;

    @Before
    public void setUp() throws Exception {
        ReportsTest.dropStaleLoadingView();
        AppRun.server();
        AlertsTest.redeliver();
        app = (AndroidApplication) AppRun.app();
        Main2Activity.isCarInfoChanged = false;
    }

    /**
     * Reads the server's private db field by reflection. The returned ObjectNode is the server's
     * own object, so edits to its arrays change what the server answers later.
     */
    static ObjectNode db() throws Exception {
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return (ObjectNode) db.get(AppRun.server());
    }

    static void login(String user) {
        AndroidApplication.getApplication().getService(AccountService.class).login(user,
                OWNER.equals(user) ? "123456" : "abc123", null, null, null, null);
    }

    /**
     * Fails the test unless the condition holds within the 8000 limit passed to AppRun.waitFor.
     */
    static void waitFor(AppRun.Condition c) {
        assertTrue(AppRun.waitFor(c, 8000));
    }

    /**
     * Moves the main looper's clock forward and runs the delayed tasks that fall due in that span,
     * such as the ticker refresh and the banner's page change.
     */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ViewPager cars(Activity a) {
        return (ViewPager) a.findViewById(R.id.vp_dashboard);
    }

    private static LinearLayout ticker(Activity a) {
        // The ticker is inside the first dashboard page, not the activity's root layout.
        return (LinearLayout) cars(a).getChildAt(0).findViewById(R.id.ll_purchase_record);
    }

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gv_function);
    }

    /**
     * Builds a fresh view for grid tile tile and returns its count badge.
     */
    private static TextView badge(Activity a, int tile) {
        return (TextView) grid(a).getAdapter().getView(tile, null, grid(a)).findViewById(R.id.tv_num);
    }

    @Test
    public void loggedOutHomeShowsTickerStartedAndStoppedWithTheScreen() throws Exception {
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity a = c.get();
        // Logged out, the dashboard has a single page that is not a car page.
        assertEquals(1, cars(a).getAdapter().getCount());
        assertFalse(((DashboardAdapter) cars(a).getAdapter()).isCarInfo());
        later(2);
        waitFor(() -> ticker(a).getChildCount() == 3 && ((TextView) ticker(a).getChildAt(2)).length() > 0);
        // oldest first; province cut to two, the name to its first letter, the goods to the last three
        assertTrue(((TextView) ticker(a).getChildAt(0)).getText().toString().matches("北京 张\\*\\* 已购 滤清器 \\d\\d:\\d\\d:\\d\\d"));
        // The records are replaced to test formatting. A blank buyerName falls back to
        // memberNickname (赵六 shows as 赵**). With no name, the name is left blank, giving two
        // spaces. A missing goodsName shows as empty. 黑龙江省 shows as 黑龙江, 内蒙古自治区 as 内蒙古, and 澳
        // unchanged. The largest ago lands in row 0.
        ArrayNode records = db().withArray("purchaseRecords");
        records.removeAll();
        records.addObject().put("ago", 1).put("areaName", "黑龙江省").put("buyerName", "").put("memberNickname", "赵六").put("goodsName", "油");
        records.addObject().put("ago", 2).put("areaName", "内蒙古自治区").put("goodsName", "刹车片");
        records.addObject().put("ago", 3).put("areaName", "澳").put("buyerName", "Wang");
        later(5);
        waitFor(() -> ((TextView) ticker(a).getChildAt(2)).getText().toString().startsWith("黑龙江 赵** 已购 油 "));
        assertTrue(((TextView) ticker(a).getChildAt(1)).getText().toString().startsWith("内蒙古  已购 刹车片 "));
        assertTrue(((TextView) ticker(a).getChildAt(0)).getText().toString().startsWith("澳 W** 已购  "));
        // While paused the ticker must not refresh: six seconds later row 0 still shows the old 澳
        // record.
        c.pause();
        // A condition that never holds turns waitFor into a plain 500 pause, giving pending work
        // time to finish.
        AppRun.waitFor(() -> false, 500);
        records.removeAll();
        records.addObject().put("ago", 0).put("areaName", "广东").put("buyerName", "钱").put("goodsName", "机油");
        later(6);
        AppRun.waitFor(() -> false, 500);
        assertTrue(((TextView) ticker(a).getChildAt(0)).getText().toString().startsWith("澳 "));
        // Resuming restarts the ticker, so within two seconds it shows the new record.
        c.resume();
        later(2);
        waitFor(() -> ((TextView) ticker(a).getChildAt(0)).getText().toString().startsWith("广东 钱** 已购 机油 "));
    }

    @Test
    public void carsPageToFaultsAndReloadWhenCarsChange() {
        login(OWNER);
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity a = c.get();
        assertEquals(2, cars(a).getAdapter().getCount());
        View page = cars(a).getChildAt(0);
        // When the dashboard shows cars, the purchase ticker is hidden on the car page.
        assertEquals(View.GONE, page.findViewById(R.id.ll_purchase_record).getVisibility());
        String plate = ((TextView) page.findViewById(R.id.tv_plate_number)).getText().toString();
        // Page order is not fixed, so either plate is accepted, and the expected device code is
        // chosen from the plate.
        assertTrue(plate.equals("粤B12345") || plate.equals("粤B67890"));
        page.findViewById(R.id.ll_car_info).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(FailureAlertActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(plate, it.getStringExtra("plateNumber"));
        assertEquals(plate.equals("粤B12345") ? "DTU0001" : "DTU0002", it.getStringExtra("CDevCde"));

        // Unbinding through CarManageService sets the static flag. The next resume clears it and
        // reloads, leaving one car.
        app.getService(CarManageService.class).unbindCar(OWNER, "DTU0002");
        assertTrue(Main2Activity.isCarInfoChanged);
        c.pause().resume();
        assertFalse(Main2Activity.isCarInfoChanged);
        waitFor(() -> cars(a).getAdapter().getCount() == 1);
    }

    @Test
    public void homeFollowsTheAccountSignedInThroughATileAndOut() {
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity a = c.get();
        // Tile 1 needs a login, so the tap starts the login screen. Pausing first matches the home
        // screen being left.
        grid(a).getAdapter().getView(1, null, grid(a)).performClick();
        c.pause();
        Activity login = AppRun.followStartedActivity(a);
        ((TextView) login.findViewById(R.id.editText_login_user)).setText(OWNER);
        ((TextView) login.findViewById(R.id.editText_login_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // On resume the home screen reads the new account and loads its two cars.
        c.resume();
        waitFor(() -> cars(a).getAdapter().getCount() == 2);
        // After logout a pause and resume is enough to return to the single page, checked without
        // waiting.
        app.getService(AccountService.class).logout();
        c.pause().resume();
        assertEquals(1, cars(a).getAdapter().getCount());
        assertFalse(((DashboardAdapter) cars(a).getAdapter()).isCarInfo());
    }

    @Test
    public void carTypeImagesByTypeText() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String[] types = {"客车", "货车", "工程机械", "特种车", "农机", "船机", "发电机", "SUV", null};
        // The expected drawable for each type text, in the same order as types. The unknown texts
        // 发电机 and SUV, and a device with no car type, use ic_car_type2, the same drawable as 货车.
        int[] images = {R.drawable.ic_car_type1, R.drawable.ic_car_type2, R.drawable.ic_car_type3, R.drawable.ic_car_type4,
                R.drawable.ic_car_type5, R.drawable.ic_car_type6, R.drawable.ic_car_type2, R.drawable.ic_car_type2,
                R.drawable.ic_car_type2};
        // LinkedHashMap keeps insertion order, which the test relies on to match page i with
        // types[i].
        Map<Device, Account.Role> roles = new LinkedHashMap<Device, Account.Role>();
        for (int i = 0; i < types.length; i++) {
            Device d = new Device();
            d.setDeviceId("D" + i);
            if (types[i] != null) {
                ValueText t = new ValueText();
                t.setText(types[i]);
                d.setCarType(t);
            }
            roles.put(d, Account.Role.Owner);
        }
        DashboardAdapter adapter = new DashboardAdapter(a, roles);
        FrameLayout container = new FrameLayout(a);
        for (int i = 0; i < types.length; i++) {
            View page = (View) adapter.instantiateItem(container, i);
            assertEquals(types[i], images[i],
                    shadowOf(((ImageView) page.findViewById(R.id.iv_car_type)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void functionGridCollapsesAndGatesLogin() {
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The expanded grid has nine tiles. The toggle collapses it to four and relabels itself
        // with R.string.more.
        assertEquals(9, grid(a).getAdapter().getCount());
        assertEquals(View.GONE, badge(a, 1).getVisibility());
        TextView toggle = (TextView) a.findViewById(R.id.tv_expand);
        toggle.performClick();
        assertEquals(4, grid(a).getAdapter().getCount());
        assertEquals(a.getString(R.string.more), toggle.getText().toString());
        toggle.performClick();
        assertEquals(9, grid(a).getAdapter().getCount());
        // Logged out, tile 1 starts login, passing the FailureAlertActivity intent to open
        // afterwards in param_login_after_intent.
        grid(a).getAdapter().getView(1, null, grid(a)).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(FailureAlertActivity.class.getName(),
                ((Intent) it.getParcelableExtra("param_login_after_intent")).getComponent().getClassName());
        // Tile 8 opens the facilitator web page without asking for a login.
        grid(a).getAdapter().getView(8, null, grid(a)).performClick();
        it = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(Const.getFacilitatorUrl(), it.getStringExtra(WebActivity.WEB_URL));
    }

    @Test
    public void functionGridBadgesCapAt99() throws Exception {
        ArrayNode list = db().withArray("notifications");
        // Adds 100 fault notifications for DTU0001. With the seeded fault that makes 101 unread,
        // so the badge must show the capped text 99+.
        for (int i = 0; i < 100; i++) {
            list.addObject().put("CMessageId", "f" + i).put("CDevCde", "DTU0001").put("CLcnNo", "粤B12345").put("CType", "12")
                    .put("CTitle", "故障提醒").put("CCnt", "故障" + i).put("ago", 5).put("CBusinessId", "");
        }
        login(OWNER);
        app.getService(NotificationService.class).queryNotification(OWNER);
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals("99+", badge(a, 1).getText().toString());
        NotificationService n = app.getService(NotificationService.class);
        // The other badges show the service's own unread counts as plain numbers. Tile 0 has no
        // badge.
        assertEquals(String.valueOf(n.getUnReadCount(OWNER, MessageInfoType.MaintenanceAlert)), badge(a, 2).getText().toString());
        assertEquals(String.valueOf(n.getUnReadCount(OWNER, MessageInfoType.getStateMsgType())), badge(a, 5).getText().toString());
        assertEquals(View.GONE, badge(a, 0).getVisibility());
        // When logged in, tile 1 opens the fault list directly instead of the login screen.
        grid(a).getAdapter().getView(1, null, grid(a)).performClick();
        assertEquals(FailureAlertActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static ViewGroup bannerPager(Activity a) {
        return (ViewGroup) a.findViewById(R.id.banner).findViewById(R.id.viewpager);
    }

    @Test
    public void bannerOfSeveralImagesOpensTheAdvertAndCallsAfterConfirm() {
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        waitFor(() -> ((ViewPager) bannerPager(a)).getAdapter() != null);
        // With several images the adapter reports Integer.MAX_VALUE pages for endless paging and
        // starts at page 200. The lit dot is the page number mod 2, so page 200 lights dot 0 and
        // page 201, reached after three seconds, lights dot 1.
        assertEquals(Integer.MAX_VALUE, ((ViewPager) bannerPager(a)).getAdapter().getCount());
        LinearLayout dots = (LinearLayout) a.findViewById(R.id.dotslayout);
        assertEquals(2, dots.getChildCount());
        int page = ((ViewPager) bannerPager(a)).getCurrentItem();
        assertEquals(200, page);
        later(3);
        assertEquals(201, ((ViewPager) bannerPager(a)).getCurrentItem());
        assertEquals(R.drawable.banner_dot_on, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        later(9);
        // Nine more seconds page forward at least twice more, and pages that have scrolled away
        // are destroyed, leaving at most three children.
        assertTrue(((ViewPager) bannerPager(a)).getCurrentItem() >= 203);
        assertTrue("pages paged away are removed", bannerPager(a).getChildCount() <= 3);
        waitFor(() -> bannerPager(a).getChildCount() > 0);
        // Clicking a page opens BannerInfoActivity with title, issuer and phone extras. Which
        // banner is showing depends on the page, so either title is accepted and the expected
        // issuer is chosen from it.
        bannerPager(a).getChildAt(0).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(BannerInfoActivity.class.getName(), it.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(BannerInfoActivity.class, it).setup().get();
        String title = it.getStringExtra(BannerInfoActivity.BANNER_CCNM);
        assertTrue(title.equals("夏季保养季") || title.equals("正品配件"));
        assertEquals(title, info.getTitle().toString());
        String tel = it.getStringExtra(BannerInfoActivity.BANNER_TEL);
        assertEquals(title.equals("正品配件") ? "配件中心" : "南宁服务站", ((TextView) info.findViewById(R.id.bi_issuer)).getText().toString());
        // Booking only shows a confirm dialog and starts nothing. Tapping dialog_left then starts
        // ACTION_CALL to tel: followed by the banner's number.
        info.findViewById(R.id.bi_book).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNull(shadowOf(info).getNextStartedActivity());
        d.findViewById(R.id.dialog_left).performClick();
        it = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, it.getAction());
        assertEquals(Uri.parse("tel:" + tel), it.getData());
    }

    @Test
    public void bannerOfOneImageHasNoDotsAndStays() throws Exception {
        // Removing the second banner leaves one image: the adapter has exactly one page, there are
        // no dots, and seven seconds later the pager has not moved.
        db().withArray("banners").remove(1);
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class).setup().get();
        waitFor(() -> ((ViewPager) bannerPager(a)).getAdapter() != null);
        assertEquals(1, ((ViewPager) bannerPager(a)).getAdapter().getCount());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.dotslayout)).getChildCount());
        later(7);
        assertEquals(0, ((ViewPager) bannerPager(a)).getCurrentItem());
    }
}
