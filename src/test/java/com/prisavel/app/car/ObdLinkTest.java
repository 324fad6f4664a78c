/*
 * Robolectric tests drive the terminal-linking screens against a local OBD server that is started
 * through ObdService, and against a scripted ObdTerminal that connects to Const.OBD_SERVER_PORT
 * and answers or reports on its own. setUp prepares the test server and takes the application, the
 * OBD service and the shadowed WifiManager. tearDown stops the OBD server and puts the device-info
 * handler back into auto-report, so no test starts with a port left open or reporting switched
 * off. Helpers fake Wi-Fi scan results, probe whether the port accepts connections, read list
 * rows, and move the paused main looper's clock forward so timeouts fire without real waiting.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarObdLinkActivity;
import com.prisavel.app.car.app.ObdConnectActivity;
import com.prisavel.app.car.app.ObdLocationStatusActivity;
import com.prisavel.app.car.app.ObdLockStatusActivity;
import com.prisavel.app.car.app.OilRemindActivity;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceImpl;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.skylink.dtu.handler.DtuReportDeviceInfoHandler;
import com.skylink.dtu.message.DtuUploadFaultCode;
import com.skylink.dtu.message.DtuUploadOilRemind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ObdTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest {

    private AndroidApplication app;
    /**
     * Fetched from the application in setUp; tests use it to start the local OBD server before a
     * terminal connects, and tearDown uses it to stop the server.
     */
    private ObdService obd;
    /**
     * The Robolectric-shadowed WifiManager, so scan results, saved networks and connection info
     * are set through shadowOf(wifi).
     */
    private WifiManager wifi;

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        obd = app.getService(ObdService.class);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so linkOpen() in the next test starts out false even when a
        // test left a screen linked.
        obd.stopObdServerService();
        // Several tests assert that auto-report is switched off or back on, and one clears it on
        // purpose, so it is reset here for the next test.
        DtuReportDeviceInfoHandler.setAutoReport();
    }

    private void login() {
        // Logs in with the fixed test account and then loads its bound car, which is where the
        // bound devices DTU0001 and DTU0002 in the first test's list come from.
        Account a = app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null);
        app.getService(CarManageService.class).getBindCar(a.getAccountNum());
    }

    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (int i = 0; i < ssids.length; i++) {
            // Result i gets a BSSID ending in i, so the first hotspot is 02:00:00:00:00:00, the
            // address the wrong-password test sets as the connection BSSID. An index above 9 would
            // give a longer, malformed address, and tests pass at most four names. All results
            // share the same security, strength and frequency.
            results.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK]", -50, 2437));
        }
        shadowOf(wifi).setScanResults(results);
    }

    private static boolean linkOpen() {
        try {
            // A plain TCP connect to the local OBD port, closed at once; it only tells whether
            // something is listening.
            new Socket("127.0.0.1", Const.OBD_SERVER_PORT).close();
            return true;
        } catch (ConnectException e) {
            // Connection refused means no server is listening, which counts as "closed".
            return false;
        } catch (Exception e) {
            // Any other failure aborts the test instead of being read as a closed link.
            throw new IllegalStateException(e);
        }
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter instead of taking a laid-out child, so any
        // position can be read even if the ListView never laid it out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void idle(int seconds) {
        // Advances the paused main looper by the given seconds and runs every delayed post that
        // falls due in that span. This is how timeouts such as the scan timeout and the 20-second
        // request timeout are reached at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean listShows(final ListView list, final int count) {
        // Polls until the adapter exists and holds exactly count rows, or until 5000 ms pass. It
        // returns false on timeout, so assertTrue fails instead of hanging.
        return AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        }, 5000);
    }

    private CarObdLinkActivity link(String type) {
        Intent i = new Intent(app, CarObdLinkActivity.class).putExtra(CarObdLinkActivity.PARAM_TYPE, type);
        // setup() takes the activity through create, start and resume; the idle() that follows
        // runs main-thread work it posted, such as filling the scan list.
        CarObdLinkActivity a = Robolectric.buildActivity(CarObdLinkActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void choose(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Every row whose first text equals the name is clicked, so duplicates are all clicked. If
        // none match, only the link button is pressed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(android.R.id.text1)).getText().toString())) {
                v.performClick();
            }
        }
        // The link button is pressed after the selection, as a user would do.
        a.findViewById(R.id.bt_link).performClick();
    }

    /** The scan keeps all-digit hotspots, adds bound devices out of range, and links to the chosen one. */
    @Test
    public void linkListsTerminalHotspotsAndOpensTheStatusScreen() {
        login();
        // YNWL, Car12345 and DTU0001 are not all digits, so they are dropped from the scan. The
        // bound DTU0001 and DTU0002 still show up, marked out of range, and 86012345 shows as in
        // range but unbound.
        scan("86012345", "YNWL", "Car12345", "DTU0001");
        CarObdLinkActivity a = link(null);
        ListView list = (ListView) a.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(row(list, i, android.R.id.text1) + " " + row(list, i, android.R.id.text2));
        }
        // Compared as sets, so the order of the rows does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("86012345 在范围内  未绑定", "DTU0001 不在范围内", "DTU0002 不在范围内")),
                new HashSet<String>(names));

        // Pressing link with nothing chosen only shows the toast and must not start the local
        // server.
        a.findViewById(R.id.bt_link).performClick();
        assertEquals("请选择需要连接的终端热点", ShadowToast.getTextOfLatestToast());
        assertFalse(linkOpen());
        choose(a, "86012345");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ObdLocationStatusActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("86012345", started.getStringExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME));
        // The server comes up after the status screen is started, so the port is polled for up to
        // three seconds.
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return linkOpen();
            }
        }, 3000));
        // Once linked, the terminal is polled, so the handler's auto-report flag must be off.
        assertFalse("the terminal is asked, not reporting on its own", DtuReportDeviceInfoHandler.handle(null).isAutoReport());

        // With the scan results emptied, the new search finds nothing, and 11 seconds of looper
        // time reach the scan-timeout toast.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        a.findViewById(R.id.bt_search_wifi).performClick();
        idle(11);
        assertEquals("扫描WIFI超时", ShadowToast.getTextOfLatestToast());
    }

    /** In lock mode: an unbound terminal and one without property protection are refused before linking. */
    @Test
    public void lockLinkRefusesUnboundTerminalsAndThoseWithoutPropertyProtection() {
        login();
        scan("86012345");
        // TYPE_LOCK makes the screen check binding and the property-protection service before it
        // starts any link.
        CarObdLinkActivity a = link(CarObdLinkActivity.TYPE_LOCK);
        choose(a, "86012345");
        assertEquals("该终端未绑定", ShadowToast.getTextOfLatestToast());
        choose(a, "DTU0001");
        assertEquals("未开启财产无忧业务!", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a screen, opens the port or turns auto-report off.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(linkOpen());
        assertTrue(DtuReportDeviceInfoHandler.handle(null).isAutoReport());
    }

    /**
     * The terminal's status rows, then back closes the link and lets the terminal report again; opened again,
     * the screen times out.
     */
    @Test
    public void statusScreenShowsTheTerminalsStatusAndBackClosesTheLink() {
        // Auto-report is switched off first, as a link would do, so the test can see the back
        // press turn it on again.
        DtuReportDeviceInfoHandler.clearAutoReport();
        // The server must listen before t.connect, or the terminal has nothing to connect to.
        obd.startObdServerService();
        final ObdTerminal t = new ObdTerminal();
        t.deviceInfo.setDeviceId("86012345");
        t.status.setVersionString("V2.3.0");
        t.status.setEcuVersion(8);
        t.status.setCanStatus(1);
        t.status.setkStatus(0);
        t.status.setGpsStatus(1);
        t.status.setGsmStatus(1);
        t.status.setPlatformLinkStatus(2);
        t.connect(Const.OBD_SERVER_PORT);
        // The name is passed in quotes, the way an SSID comes back from Wi-Fi; the first row must
        // still show it without them.
        Intent i = new Intent(app, ObdLocationStatusActivity.class).putExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME, "\"86012345\"");
        ObdLocationStatusActivity a = Robolectric.buildActivity(ObdLocationStatusActivity.class, i).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // Eight rows: the terminal name, then seven label and value pairs.
        assertTrue(listShows(list, 8));
        List<String> rows = new ArrayList<String>();
        for (int p = 0; p < 8; p++) {
            // Row 0 holds only the name in its left text, so no right value is read for it.
            rows.add(row(list, p, R.id.tv_left) + (p == 0 ? "" : "=" + row(list, p, R.id.tv_right)));
        }
        // The expected values pair each scripted status number with its displayed text; ECU
        // version 8 must appear as the EDC17 string shown.
        assertEquals(Arrays.asList("86012345", "软件版本=V2.3.0", "ECU版本=EDC17_Basic_P1072_V741", "CAN状态=正常",
                "K线状态=异常", "GPS信号=正常", "GSM信号=正常", "平台连接=异常"), rows);

        // Back must show the disconnect toast, finish the screen, close the port, drop the
        // terminal's socket and restore auto-report, all checked below.
        a.onBackPressed();
        assertEquals("断开终端连接", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(linkOpen());
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return !t.isConnected();
            }
        }, 3000));
        assertTrue(DtuReportDeviceInfoHandler.handle(null).isAutoReport());

        // The server is started again and the screen reopened with no terminal. The timeout must
        // still fire, so a screen that was opened and closed earlier leaves no state that stops
        // it.
        ShadowToast.reset();
        obd.startObdServerService();
        Robolectric.buildActivity(ObdLocationStatusActivity.class, i).setup();
        idle(21);
        assertEquals("a screen opened again still times out", "请求超时，请退出重新连接终端", ShadowToast.getTextOfLatestToast());
    }

    /** In lock mode: the lock status, and the super-password row unlocks the terminal. */
    @Test
    public void lockScreenShowsTheLockAndTheSuperPasswordUnlocks() {
        obd.startObdServerService();
        ObdTerminal t = new ObdTerminal();
        // Lock status 4 is expected to show as the second-level lock text in row 1.
        t.lock.setLockStatus(4);
        t.superPassword = "888888";
        t.connect(Const.OBD_SERVER_PORT);
        Intent i = new Intent(app, ObdLockStatusActivity.class).putExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME, "86012345");
        ObdLockStatusActivity a = Robolectric.buildActivity(ObdLockStatusActivity.class, i).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.list_view);
        assertTrue(listShows(list, 3));
        assertEquals("二级锁车", row(list, 1, R.id.tv_right));
        assertEquals("使用超级密码解锁", row(list, 2, R.id.tv_left));

        // Position 2 is the super-password row; clicking it opens a dialog whose view is the
        // password EditText.
        list.performItemClick(null, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("888888");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The unlock result arrives asynchronously, so row 1 is polled until it reads unlocked.
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return "解锁".equals(row(list, 1, R.id.tv_right));
            }
        }, 5000));
    }

    /** Without an answering terminal: both status screens give up after 20 tries. */
    @Test
    public void statusRequestsTimeOutWithoutATerminal() {
        obd.startObdServerService();
        Intent i = new Intent(app, ObdLocationStatusActivity.class).putExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME, "86012345");
        Robolectric.buildActivity(ObdLocationStatusActivity.class, i).setup();
        // Nothing is shown after 19 seconds, and the timeout toast is there by 21, so the give-up
        // point lies between them.
        idle(19);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(2);
        assertEquals("请求超时，请退出重新连接终端", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The same intent is retargeted to the lock screen with setClass, so both screens receive
        // the same terminal name.
        Robolectric.buildActivity(ObdLockStatusActivity.class, i.setClass(app, ObdLockStatusActivity.class)).setup();
        idle(21);
        assertEquals("请求超时，请退出重新连接终端", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server's ECU data is stored (a failed fault request keeps the fault table), and on the terminal's
     * Wi-Fi the reminders and faults are shown.
     */
    @Test
    public void fuelSavingRemindersShowTheTerminalsRemindersAndFaults() throws Exception {
        final SharedPreferences sp = app.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
        // Starting the connect screen fetches the ECU data from the test server. The wait needs
        // the config, a monitor version of 3.2.1 and two fault rows all present.
        ObdConnectActivity a = Robolectric.buildActivity(ObdConnectActivity.class).setup().get();
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return sp.contains(ObdServiceImpl.PREF_ECUDATA_CONFIG) && "3.2.1".equals(sp.getString(ObdServiceImpl.PREF_ECUMONITOR_VERSION, null))
                        && DatabaseUtils.queryNumEntries(DataBaseHelperUtil.getReadableDatabase(), "fault") == 2;
            }
        }, 5000));
        assertTrue(sp.getString(ObdServiceImpl.PREF_ECUDATA_CONFIG, "").contains("EDC7_V72"));
        // The faults entry is set to "down" before a second screen starts; the table must keep its
        // two rows afterwards.
        HomeTest.db().put("faults", "down");
        Robolectric.buildActivity(ObdConnectActivity.class).setup();
        final AtomicBoolean queued = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. Once this marker task has
        // run, the background work the second screen queued before it has finished. The following
        // idle() then delivers its main-thread results.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued.set(true));
        assertTrue(AppRun.waitFor(queued::get, 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a failed fault request keeps the stored table", 2,
                DatabaseUtils.queryNumEntries(DataBaseHelperUtil.getReadableDatabase(), "fault"));

        View start = a.findViewById(R.id.open_oil_remind);
        // The button to open reminders stays hidden until a connected Wi-Fi network is broadcast.
        assertEquals(View.INVISIBLE, start.getVisibility());
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // The reminder screen is built from the intent the connect screen started, so it receives
        // that screen's extras.
        ActivityController<OilRemindActivity> remind = Robolectric.buildActivity(OilRemindActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();

        ObdTerminal t = new ObdTerminal();
        DtuUploadOilRemind oil = new DtuUploadOilRemind();
        oil.setRemind("转速过高，请及时换挡");
        // Auto reports are sent after the terminal connects: one oil reminder and then two fault
        // codes. The list order checked below follows that order.
        t.autoReports.add(oil);
        for (String code : new String[] {"P0100", "P9999"}) {
            DtuUploadFaultCode f = new DtuUploadFaultCode();
            f.setFaultCode(code);
            t.autoReports.add(f);
        }
        t.connect(Const.OBD_SERVER_PORT);
        final ListView list = (ListView) remind.get().findViewById(R.id.list_view);
        assertTrue(AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                ListAdapter ad = list.getAdapter();
                // P9999 must come out as an unknown fault, while P0100 gets its description; the
                // last item is awaited because it arrives last.
                return ad.getCount() == 3 && ad.getItem(2).equals("故障 P9999：未知故障");
            }
        }, 5000));
        assertEquals("转速过高，请及时换挡", list.getAdapter().getItem(0));
        assertEquals("故障 P0100：空气流量计电路故障", list.getAdapter().getItem(1));

        // Destroying the reminder screen must close the link.
        remind.pause().stop().destroy();
        assertFalse(linkOpen());
    }

    /** With a wrong Wi-Fi password: the saved configuration is dropped and the network marked. */
    @Test
    public void aWrongWifiPasswordDropsTheSavedNetwork() {
        scan("86012345");
        ObdConnectActivity a = Robolectric.buildActivity(ObdConnectActivity.class).setup().get();
        // This button lists the scanned hotspots; the first row is the only scanned network.
        a.findViewById(R.id.button2).performClick();
        ListView list = (ListView) a.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("wrong-password");
        // Confirming saves a network configuration, with the SSID stored in quotes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"86012345\"", saved.get(0).SSID);

        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID matches the address scan() gave the first hotspot, so the authentication error
        // below is tied to that network.
        shadowOf(info).setBSSID("02:00:00:00:00:00");
        shadowOf(wifi).setConnectionInfo(info);
        // An authentication error must show the wrong-password toast, remove the saved
        // configuration and mark the row.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("密码错误", row(list, 0, android.R.id.text2));
    }
}
