/*
 * Tests the car monitoring map and the screens reached from it. openMap builds
 * VehicleMonitorMapActivity and draws its decor view onto a bitmap once. It then polls through
 * ReportsTest.until until the activity's private allMarkers list, read by reflection, has the
 * expected size. lastPoint edits device track points in the JSON from HomeTest.db(), and the
 * following fetches see those edits, which lets tests change alerts or coordinates. The private
 * location cache is aged by reflection to force a fresh fetch. Each test logs in first, because
 * the markers and permissions depend on the current account.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarDetailsActivity;
import com.prisavel.app.car.app.ServiceSearchingActivity;
import com.prisavel.app.car.app.TodayOilPriceActivity;
import com.prisavel.app.car.app.ShareLocationActivity;
import com.prisavel.app.car.app.VehicleMonitorListActivity;
import com.prisavel.app.car.app.VehicleMonitorMapActivity;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car map: markers by state, clusters, search, info window, sharing and the car-list drawer. */
@RunWith(RobolectricTestRunner.class)
public class CarMapTest {

    private AndroidApplication app;

    @Before
    public void setUp() throws Exception {
        // Runs before AppRun.server() in every test, ahead of the reset for this test's
        // application.
        ReportsTest.dropStaleLoadingView();
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    static void login(String user) {
        // Accounts starting with "139" log in with "654321" and all others with "123456".
        app().getService(AccountService.class).login(user, user.startsWith("139") ? "654321" : "123456", null, null, null, null);
    }

    static AndroidApplication app() {
        return (AndroidApplication) AppRun.app();
    }

    /** The last reported point of a device in the stand-in's data. */
    static ObjectNode lastPoint(String dev) throws Exception {
        // Linear scan of the devices array by CDevCde; the last element of a device's track is
        // treated as its latest point.
        for (JsonNode d : HomeTest.db().withArray("devices")) {
            if (d.get("CDevCde").asText().equals(dev)) {
                JsonNode t = d.get("track");
                // The node returned is the one in that tree, so calling put on it changes what the
                // next location fetch returns.
                return (ObjectNode) t.get(t.size() - 1);
            }
        }
        // An unknown device fails at once with an AssertionError naming it.
        throw new AssertionError(dev);
    }

    static AMap map(FragmentActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Opens the map and draws it once, as the screen would, then waits for the markers. */
    static VehicleMonitorMapActivity openMap(Intent intent, final int markers) {
        final VehicleMonitorMapActivity a = Robolectric.buildActivity(VehicleMonitorMapActivity.class, intent).setup().get();
        // Drawing once gives the views a pass through draw, which the marker wait below relies on.
        draw(a);
        // Waits for an exact count: 2 for the owner's cars, and 1 for the driver or for a map
        // opened on a single car.
        ReportsTest.until(() -> markers(a).size() == markers);
        return a;
    }

    /** The markers the map shows for cars (the activity keeps them). */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(VehicleMonitorMapActivity a) {
        try {
            // Found by field name, so renaming that field in the activity makes every marker
            // helper fail with an AssertionError.
            Field f = VehicleMonitorMapActivity.class.getDeclaredField("allMarkers");
            f.setAccessible(true);
            // This is the activity's own list, so each call sees the markers as they are now.
            return (List<Marker>) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void draw(VehicleMonitorMapActivity a) {
        View root = a.getWindow().getDecorView();
        // Math.max(1, …) is there because Bitmap.createBitmap rejects a zero width or height,
        // which a view that has not been measured reports.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static Marker markerOf(VehicleMonitorMapActivity a, String dev) {
        for (Marker m : markers(a)) {
            // Cluster markers hold a List rather than a CarLocation, so they never match; a device
            // with no single marker fails with an AssertionError.
            if (m.getObject() instanceof CarLocation && ((CarLocation) m.getObject()).getDeviceId().equals(dev)) {
                return m;
            }
        }
        throw new AssertionError(dev);
    }

    @Test
    public void allMyCarsOnTheMapWithTheirAlertsSplit() throws Exception {
        login("13800138000");
        // A "$" in alarm_info separates alerts, so this value becomes two alerts in order.
        lastPoint("DTU0002").put("alarm_info", "超速$疲劳驾驶");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        assertEquals(java.util.Arrays.asList("超速", "疲劳驾驶"), ((CarLocation) markerOf(a, "DTU0002").getObject()).getAlerts());
    }

    @Test
    public void closeCarsClusterAndSearchFindsAndMisses() {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        // Records the zoom that shows all cars, so the back key can be checked against it later.
        float all = map(a).getCameraPosition().zoom;
        map(a).moveCamera(CameraUpdateFactory.zoomTo(6));
        // The camera callback is called by hand because moveCamera alone does not trigger it here;
        // at zoom 6 both cars merge into one marker holding a list of two.
        a.onCameraChangeFinish(map(a).getCameraPosition());
        assertEquals(1, markers(a).size());
        assertEquals(2, ((List<?>) markers(a).get(0).getObject()).size());
        assertNull("no info window for a cluster", a.getInfoWindow(markers(a).get(0)));

        ((EditText) a.findViewById(R.id.edit_search)).setText(" b678 ");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals("as close as the map goes", map(a).getMaxZoomLevel(), map(a).getCameraPosition().zoom, 0.01f);
        assertEquals(22.529, map(a).getCameraPosition().target.latitude, 0.001);
        ((EditText) a.findViewById(R.id.edit_search)).setText("粤A");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals("搜索不到您要找的车辆", ShadowToast.getTextOfLatestToast());
        // Back returns true, showing the map consumed it, and the camera is back at the zoom
        // recorded above.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("back zooms out to all cars", all, map(a).getCameraPosition().zoom, 0.01f);
    }

    @Test
    public void infoWindowOpensCarDetailsForTheOwnerOnly() {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        // The info window of a single car's marker shows its plate, terminal and SIM numbers, and
        // address.
        View w = a.getInfoWindow(markerOf(a, "DTU0001"));
        assertEquals("粤B12345", text(w, R.id.plate_number));
        assertEquals("终端号：DTU0001 SIM卡号：14700000001", text(w, R.id.device_and_sim));
        assertEquals("位置：广东省深圳市福田区深南大道", text(w, R.id.location));
        w.findViewById(R.id.car_info).performClick();
        ShadowActivity.IntentForResult details = shadowOf(a).getNextStartedActivityForResult();
        // The details screen is started for a result with request code 555, carrying the device id
        // and plate as extras.
        assertEquals(555, details.requestCode);
        assertEquals(CarDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals("DTU0001", details.intent.getStringExtra("vehicle.tracking.devid"));
        assertEquals("粤B12345", details.intent.getStringExtra("plateNumber"));

        // The driver sees only one car; the same click then toasts the no-permission string and
        // starts nothing.
        login("13900139000");
        a = openMap(new Intent(), 1);
        a.getInfoWindow(markerOf(a, "DTU0001")).findViewById(R.id.car_info).performClick();
        assertEquals(a.getString(R.string.limit_no), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void shareMyLocationThroughThePickedTarget() {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        // Starts the share picker as the map does, with request code 22 and a title extra, so the
        // picker can then be built from the captured intent.
        a.startActivityForResult(new Intent(a, ShareLocationActivity.class).putExtra("shareTitle", "分享[我的位置]到"), 22);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        ShareLocationActivity s = Robolectric.buildActivity(ShareLocationActivity.class, pick.intent).setup().get();
        s.findViewById(R.id.share_to_wechat_circle).performClick();
        // Hands the picker's result code and intent back to the map, as the system would on
        // return.
        shadowOf(a).receiveResult(pick.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        ReportsTest.until(() -> {
            draw(a);
            return a.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void drawerChoosesCarsAndLocationsAreCachedForTwoMinutes() throws Exception {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        View title = a.findViewById(R.id.title);
        // The tagged search button opens the end drawer, which must be unlocked by then.
        title.findViewWithTag("search").performClick();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.drawer)).getDrawerLockMode(Gravity.END));
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.car_list);
        ListView cars = (ListView) f.getView().findViewById(R.id.cars_list);
        assertEquals(2, cars.getAdapter().getCount());
        // A click on row 0 toggles it off, which leaves only DTU0002 chosen, as the marker check
        // below confirms.
        cars.getAdapter().getView(0, null, cars).performClick();
        // The server's point for DTU0002 moves after the first fetch, yet the marker stays at
        // 22.529 because that location is cached.
        lastPoint("DTU0002").put("lat", 22.6);
        f.getView().findViewById(R.id.confirm).performClick();
        ReportsTest.until(() -> markers(a).size() == 1);
        assertEquals("cached", 22.529, markerOf(a, "DTU0002").getPosition().latitude, 0.001);

        Field cache = VehicleMonitorMapActivity.class.getDeclaredField("cachedLocations");
        cache.setAccessible(true);
        // Every cached entry's updateTime is set 121 s back, one second past the two-minute limit,
        // so the next confirm fetches again and sees 22.6.
        for (Object c : ((Map<?, ?>) cache.get(a)).values()) {
            Field t = c.getClass().getDeclaredField("updateTime");
            t.setAccessible(true);
            t.set(c, new Date(System.currentTimeMillis() - 121000));
        }
        // Turning off the last chosen row leaves an empty choice, which shows every car and checks
        // row 0 again in the drawer.
        cars.getAdapter().getView(1, null, cars).performClick();
        f.getView().findViewById(R.id.confirm).performClick();
        ReportsTest.until(() -> markers(a).size() == 2);
        assertEquals("an empty choice shows every car, fetched anew", 22.6, markerOf(a, "DTU0002").getPosition().latitude, 0.001);
        assertTrue(((CheckedTextView) cars.getAdapter().getView(0, null, cars)).isChecked());

        ((ViewGroup) title).getChildAt(((ViewGroup) title).indexOfChild(title.findViewWithTag("search")) - 1).performClick();
        assertEquals(VehicleMonitorListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerKeepsItsChoiceWhenTheScreenIsRecreated() {
        login("13800138000");
        final ActivityController<VehicleMonitorMapActivity> c = Robolectric.buildActivity(VehicleMonitorMapActivity.class).setup();
        draw(c.get());
        ReportsTest.until(() -> markers(c.get()).size() == 2);
        ListView cars = (ListView) c.get().getSupportFragmentManager().findFragmentById(R.id.car_list).getView().findViewById(R.id.cars_list);
        cars.getAdapter().getView(0, null, cars).performClick();
        // Recreating rebuilds the activity and its fragments; the new drawer list must still have
        // row 0 off and row 1 on.
        c.recreate();
        cars = (ListView) c.get().getSupportFragmentManager().findFragmentById(R.id.car_list).getView().findViewById(R.id.cars_list);
        assertTrue(!((CheckedTextView) cars.getAdapter().getView(0, null, cars)).isChecked());
        assertTrue(((CheckedTextView) cars.getAdapter().getView(1, null, cars)).isChecked());
    }

    @Test
    public void myLocationUpdatesStopWhenTheLayerIsOffOrTheMapCloses() {
        login("13800138000");
        ActivityController<VehicleMonitorMapActivity> c = Robolectric.buildActivity(VehicleMonitorMapActivity.class).setup();
        // Robolectric's location manager shadow records the registered listeners, which shows
        // whether updates are running.
        org.robolectric.shadows.ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        map(c.get()).setMyLocationEnabled(true);
        assertEquals(1, lm.getLocationUpdateListeners().size());
        map(c.get()).setMyLocationEnabled(false);
        assertEquals(0, lm.getLocationUpdateListeners().size());
        map(c.get()).setMyLocationEnabled(true);
        // Enabling the layer again and then destroying the screen must also remove the listener.
        c.pause().stop().destroy();
        assertEquals(0, lm.getLocationUpdateListeners().size());
    }

    @Test
    public void carListSearchesAndOpensTheMapOnACar() {
        login("13800138000");
        final VehicleMonitorListActivity l = Robolectric.buildActivity(VehicleMonitorListActivity.class).setup().get();
        final ListView list = (ListView) l.findViewById(R.id.vm_listview);
        // The adapter is set only after the cars load, so the wait checks for null before
        // counting.
        ReportsTest.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        EditText key = (EditText) l.findViewById(R.id.vm_keyword);
        // A blank keyword and a keyword with no match each toast at once; a matching keyword
        // filters the list to one row straight away.
        key.setText("  ");
        l.findViewById(R.id.vm_btn_search).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        key.setText("粤A");
        l.findViewById(R.id.vm_btn_search).performClick();
        assertEquals("没有找到该车辆", ShadowToast.getTextOfLatestToast());
        key.setText("b678");
        l.findViewById(R.id.vm_btn_search).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        Intent it = shadowOf(l).getNextStartedActivity();
        // The row's intent carries the device id under EXTRA_LOCATING_DEV_ID, and a map opened
        // with it shows only that car.
        assertEquals("DTU0002", it.getStringExtra(VehicleMonitorMapActivity.EXTRA_LOCATING_DEV_ID));
        VehicleMonitorMapActivity a = openMap(it, 1);
        markerOf(a, "DTU0002");
    }

    @Test
    public void carDetailsSaveRemoveAUserAndUnbindMyself() {
        login("13800138000");
        final CarDetailsActivity d = Robolectric.buildActivity(CarDetailsActivity.class, new Intent()
                .putExtra("plateNumber", "粤B12345").putExtra("vehicle.tracking.devid", "DTU0001")).setup().get();
        final ListView users = (ListView) d.findViewById(R.id.users);
        // The owner's car lists two users: the owner at row 0 and the driver at row 1.
        ReportsTest.until(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);
        EditText plate = (EditText) d.findViewById(R.id.car_plate);
        assertEquals("粤B12345", plate.getText().toString());
        // A plate one character short is rejected on save before anything is sent.
        plate.setText("粤B1234");
        d.findViewById(R.id.save).performClick();
        assertEquals(d.getString(R.string.wrong_plate), ShadowToast.getTextOfLatestToast());

        View driver = users.getAdapter().getView(1, null, users);
        assertEquals("13900139000", text(driver, R.id.account));
        // Removing the driver shrinks the list to one row and shows a success toast.
        driver.findViewById(R.id.unbound).performClick();
        ReportsTest.until(() -> users.getAdapter().getCount() == 1);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());

        // Cancelling the unbind dialog leaves the details screen open.
        d.findViewById(R.id.unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bind_cancel).performClick();
        assertTrue(!d.isFinishing());
        d.findViewById(R.id.unbind).performClick();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.unbind).performClick(); // a quick second tap opens a second dialog
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bind_cancel).performClick();
        // Two quick taps open two dialogs, and the first dialog's own cancel must close that
        // dialog, not only the latest one.
        first.findViewById(R.id.btn_bind_cancel).performClick();
        assertTrue("each dialog's cancel closes that dialog", !first.isShowing());
        // A lowercase plate is accepted and stored in capitals; the screen then finishes with
        // RESULT_OK.
        plate.setText("粤b54321");
        d.findViewById(R.id.save).performClick();
        ReportsTest.until(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("粤B54321", app.getService(CarManageService.class).getCarInfo("13800138000", "DTU0001").getCLcnNo());

        // Reopened with the same intent; confirming unbind in the dialog finishes the screen and
        // leaves the owner one bound car.
        final CarDetailsActivity again = Robolectric.buildActivity(CarDetailsActivity.class, d.getIntent()).setup().get();
        ReportsTest.until(() -> ((ListView) again.findViewById(R.id.users)).getAdapter() != null);
        again.findViewById(R.id.unbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bind_unbind).performClick();
        ReportsTest.until(again::isFinishing);
        assertEquals(1, app.getService(CarManageService.class).getBindCar("13800138000").size());
    }

    @Test
    public void surroundingResourcesListAssistServicesWithEntries() {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        a.findViewById(R.id.surrounding_resources).performClick();
        // followStartedActivity builds whatever screen the surrounding-resources button asked for.
        final Activity r = AppRun.followStartedActivity(a);
        final ListView list = (ListView) r.findViewById(R.id.assist_services);
        ReportsTest.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The oil price and service station buttons each start their own screen, checked by class
        // name.
        r.findViewById(R.id.oil_price).performClick();
        assertEquals(TodayOilPriceActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        r.findViewById(R.id.service_stations).performClick();
        assertEquals(ServiceSearchingActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
