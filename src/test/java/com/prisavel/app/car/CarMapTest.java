package com.prisavel.app.car;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.VehicleMonitorMapActivity;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.service.AccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car map: markers by state, clusters, search, info window, sharing and the car-list drawer (issue 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarMapTest {

    private AndroidApplication app;

    @Before
    public void setUp() throws Exception {
        ReportsTest.dropStaleLoadingView();
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
    }

    static void login(String user) {
        app().getService(AccountService.class).login(user, "123456", null, null, null, null);
    }

    static AndroidApplication app() {
        return (AndroidApplication) AppRun.app();
    }

    /** The last reported point of a device in the stand-in's data. */
    static ObjectNode lastPoint(String dev) throws Exception {
        Field db = StandInServer.class.getDeclaredField("db");
        db.setAccessible(true);
        for (JsonNode d : ((ObjectNode) db.get(AppRun.server())).withArray("devices")) {
            if (d.get("CDevCde").asText().equals(dev)) {
                JsonNode t = d.get("track");
                return (ObjectNode) t.get(t.size() - 1);
            }
        }
        throw new AssertionError(dev);
    }

    static AMap map(FragmentActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Opens the map and draws it once, as the screen would, then waits for the markers. */
    static VehicleMonitorMapActivity openMap(Intent intent, final int markers) {
        final VehicleMonitorMapActivity a = Robolectric.buildActivity(VehicleMonitorMapActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        ReportsTest.until(() -> markers(a).size() == markers);
        return a;
    }

    /** The markers the map shows for cars (the activity keeps them). */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(VehicleMonitorMapActivity a) {
        try {
            Field f = VehicleMonitorMapActivity.class.getDeclaredField("allMarkers");
            f.setAccessible(true);
            return (List<Marker>) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Marker markerOf(VehicleMonitorMapActivity a, String dev) {
        for (Marker m : markers(a)) {
            if (m.getObject() instanceof CarLocation && ((CarLocation) m.getObject()).getDeviceId().equals(dev)) {
                return m;
            }
        }
        throw new AssertionError(dev);
    }

    /** The colour in the middle of the marker's dot (below the plate). */
    static int colour(Marker m) {
        Bitmap b = m.getIcons().get(0).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() - b.getHeight() / 8);
    }

    @Test
    public void allMyCarsWithMarkersByState() throws Exception {
        login("13800138000");
        VehicleMonitorMapActivity a = openMap(new Intent(), 2);
        System.out.println("COLOURS " + Integer.toHexString(colour(markerOf(a, "DTU0001"))) + " " + Integer.toHexString(colour(markerOf(a, "DTU0002"))));
        System.out.println("ZOOM " + map(a).getCameraPosition().zoom + " " + map(a).getScalePerPixel());
    }
}
