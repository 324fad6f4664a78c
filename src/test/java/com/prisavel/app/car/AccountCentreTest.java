/*
 * Drives the account-centre activity in Robolectric. A plain launch opens the car-health page, and
 * a launch with the extra fragment_param set to 1 opens the settings page. Each test taps views
 * and checks which activity starts, which toast or dialog appears, and what the account and data
 * services hold afterwards. Setup resets shared state through other tests' helpers and fetches the
 * application and its account service. Tests sign in either directly through HomeTest or through
 * the login dialog that a gated tile opens when no one is signed in.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.app.AccountCenterActivity2;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindManageActivity;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.CarObdLinkActivity;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.app.MyBookActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account centre opened by the shop: the car-health page and the settings page (profile, bindings,
 * bookings, update check, clear cache, log out) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {

    /**
     * The owner account shared with HomeTest, so the seeded cars, binding and profile belong to
     * it.
     */
    private static final String OWNER = HomeTest.OWNER;

    private AndroidApplication app;
    private AccountService accounts;

    @Before
    public void setUp() throws Exception {
        ReportsTest.dropStaleLoadingView();
        AppRun.server();
        AlertsTest.redeliver();
        // The account service is fetched only after the server and application are up.
        app = (AndroidApplication) AppRun.app();
        accounts = app.getService(AccountService.class);
    }

    private static Activity health() {
        return Robolectric.buildActivity(AccountCenterActivity2.class).setup().get();
    }

    private static Activity settings() {
        return Robolectric.buildActivity(AccountCenterActivity2.class,
                new Intent().putExtra("fragment_param", 1)).setup().get();
    }

    /**
     * Pops the next started activity and renders it as its class name, plus ":" and the type extra
     * when present. CarObdLinkActivity with type " location" reads "CarObdLinkActivity: location".
     * Returns null when nothing was started. Each call consumes one intent, so an unchecked start
     * would shift every later check.
     */
    private static String started(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName() + (it.hasExtra("type") ? ":" + it.getStringExtra("type") : "");
    }

    /** Taps 车锁状态 signed out and logs in as the owner through the gate's dialog, by password or by WeChat. */
    private static void lockByDialog(Activity a, boolean wechat) {
        a.findViewById(R.id.dia_lock_status).performClick();
        // The latest dialog is the login dialog that the gate opened on the tap.
        Dialog login = ShadowDialog.getLatestDialog();
        if (wechat) {
            login.findViewById(R.id.iv_login_by_wechat).performClick();
        } else {
            ((EditText) login.findViewById(R.id.edit_dialog_account)).setText(OWNER);
            ((EditText) login.findViewById(R.id.edit_dialog_password)).setText("123456");
            login.findViewById(R.id.btn_dialog_login).performClick();
        }
        // The dialog closing is the only signal that the login has finished.
        HomeTest.waitFor(() -> !login.isShowing());
    }

    @Test
    public void healthPageMarkersAndGates() throws Exception {
        Activity a = health();
        // The right title button opens the main screen.
        a.findViewById(R.id.btnRight).performClick();
        assertEquals(Main2Activity.class.getName(), started(a));
        lockByDialog(a, false);
        // Signed in now, the owner still lacks the lock service, so the gate shows a toast.
        assertEquals("用户未开启财产无忧业务!", ShadowToast.getTextOfLatestToast());
        // null proves the gate started nothing.
        assertNull(started(a));
        accounts.logout();

        HomeTest.login(OWNER);
        // Loads the owner's notifications before the page opens, so both remind counters are
        // visible.
        app.getService(NotificationService.class).queryNotification(OWNER);
        a = health();
        HomeTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its load ends before the next page's starts
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_number_remind_1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_number_remind_2).getVisibility());
        a.findViewById(R.id.maintenance_remind).performClick();
        assertEquals(CarMaintenanceActivity.class.getName(), started(a));
        a.findViewById(R.id.dia_location_status).performClick();
        assertEquals(CarObdLinkActivity.class.getName() + ": location", started(a));
        // no car of the seed has the property-protection service (flag 3)
        a.findViewById(R.id.dia_lock_status).performClick();
        assertEquals("用户未开启财产无忧业务!", ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
        ((ObjectNode) HomeTest.db().withArray("devices").get(0)).put("COpenService", "1,1,1,1");
        a = health();
        HomeTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the page loads the cars
        a.findViewById(R.id.dia_lock_status).performClick();
        assertEquals(CarObdLinkActivity.class.getName() + ":lock", started(a));
        // Signs out so that the next check goes through the login dialog.
        accounts.logout();
        a = health();
        lockByDialog(a, false); // the dialog's login loads the cars before the gate reads their services
        assertEquals(CarObdLinkActivity.class.getName() + ":lock", started(a));
        accounts.logout();
        Map<String, String> wx = new HashMap<String, String>();
        wx.put("uid", "wx_uid_10001"); // bound to the owner in the seed
        wx.put("openid", "wx_open_10001");
        wx.put("accessToken", "t");
        // The share API's test hook returns this WeChat identity to the next platform login.
        UMShareAPI.setTestIdentity(SHARE_MEDIA.WEIXIN, wx);
        a = health();
        lockByDialog(a, true); // so does its WeChat login
        // Cleared at once so later dialogs do not sign in by WeChat.
        UMShareAPI.setTestIdentity(SHARE_MEDIA.WEIXIN, null);
        assertEquals(CarObdLinkActivity.class.getName() + ":lock", started(a));

        accounts.logout();
        // A second account follows. The bind button in the dialog shows this account has no car
        // bound, so the report tile opens a binding dialog instead of an activity, while the
        // location tile still starts.
        HomeTest.login("13700137000");
        a = health();
        a.findViewById(R.id.dia_report).performClick();
        assertNull(started(a));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_bind_bind));
        a.findViewById(R.id.dia_location_status).performClick();
        assertEquals(CarObdLinkActivity.class.getName() + ": location", started(a));
    }

    @Test
    public void settingsSaveProfileWithAvatar() throws Exception {
        Activity a = settings();
        a.findViewById(R.id.bt_save_profile).performClick();
        // Saving while signed out first opens the login dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edit_dialog_account)).setText(OWNER);
        ((EditText) login.findViewById(R.id.edit_dialog_password)).setText("123456");
        login.findViewById(R.id.btn_dialog_login).performClick();
        // The nickname filling in shows that the profile was loaded after the login.
        HomeTest.waitFor(() -> ((EditText) a.findViewById(R.id.et_nickname)).length() > 0);
        assertEquals("车友小王", ((EditText) a.findViewById(R.id.et_nickname)).getText().toString());
        assertEquals(R.id.rb_male, ((android.widget.RadioGroup) a.findViewById(R.id.rg_gender)).getCheckedRadioButtonId());
        a.findViewById(R.id.iv_avatar).performClick();
        // The avatar tap starts a content picker for a result. The test answers it with an 8x8 PNG
        // written to the cache dir.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(a.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands the file's URI back as if the picker had returned it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) a.findViewById(R.id.et_nickname)).setText("老王");
        ((EditText) a.findViewById(R.id.et_real_name)).setText("王大明");
        ((android.widget.RadioGroup) a.findViewById(R.id.rg_gender)).check(R.id.rb_female);
        // The second save is made while signed in, with the new nickname, real name, female gender
        // and the picked avatar.
        a.findViewById(R.id.bt_save_profile).performClick();
        // The saved toast marks the end of the asynchronous save; the stored account is read back
        // only after it.
        HomeTest.waitFor(() -> a.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));
        Account saved = accounts.getAccountInfo(OWNER);
        assertEquals("老王", saved.getNiceName());
        assertEquals("王大明", saved.getRealName());
        assertEquals(Gender.Female, saved.getGender());
        // The portrait must be a path containing /files/avatar_; the assertion message prints the
        // actual value on failure.
        assertTrue(saved.getPortrait(), saved.getPortrait().contains("/files/avatar_"));
    }

    @Test
    public void settingsBindingsCountAndEntries() {
        HomeTest.login(OWNER);
        Activity a = settings();
        TextView count = (TextView) a.findViewById(R.id.tv_apply_count);
        // The count stays hidden until it arrives; the owner has one entry.
        HomeTest.waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        a.findViewById(R.id.bt_bind_manage).performClick();
        assertEquals(BindManageActivity.class.getName(), started(a));
        a.findViewById(R.id.bt_my_book).performClick();
        assertEquals(MyBookActivity.class.getName(), started(a));
    }

    @Test
    public void updateCheckDownloadsANewerVersionAfterConfirm() throws Exception {
        Activity a = settings();
        a.findViewById(R.id.bt_check_version).performClick();
        // The update dialog is recognised by its dialog_message view, which the later up-to-date
        // outcome lacks.
        HomeTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.new_version_format, "1.1"),
                ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
        // The left button confirms the update. The APK is then downloaded into the app's private
        // Download dir as car-1.1.apk, and its content is the text checked below.
        d.findViewById(R.id.dialog_left).performClick();
        final File apk = new File(a.getDir("Download", Context.MODE_PRIVATE), "car-1.1.apk");
        HomeTest.waitFor(apk::exists);
        assertEquals("package 1.1", new String(java.nio.file.Files.readAllBytes(apk.toPath()), "UTF-8"));

        // Raising the installed versionCode to 2 makes the same check find nothing newer, so it
        // only shows a toast.
        PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        info.versionCode = 2;
        shadowOf(a.getPackageManager()).installPackage(info);
        d.dismiss();
        a.findViewById(R.id.bt_check_version).performClick();
        HomeTest.waitFor(() -> a.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message));
    }

    @Test
    public void clearCacheAndLogout() throws Exception {
        HomeTest.login(OWNER);
        DataService data = app.getService(DataService.class);
        // Fetching petrol prices for an area fills the cache that the clear button must empty.
        data.getPetroPrices(data.getAreaInfoCode("广东"));
        assertNotNull(data.getPetroPricesCache());
        Activity a = settings();
        a.findViewById(R.id.bt_clear_cache).performClick();
        assertNull(data.getPetroPricesCache());
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        // Logging out clears the current user and finishes the page with RESULT_OK.
        a.findViewById(R.id.bt_logout).performClick();
        assertNull(accounts.currentUser());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
