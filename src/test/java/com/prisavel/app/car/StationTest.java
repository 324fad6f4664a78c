/*
 * Exercises the service-station screens under Robolectric against the local server. The areas
 * covered are nearby and keyword searches, switching between list and map, booking maintenance or
 * a repair, navigation and calling a station. Also covered are the booking tabs, fuel prices by
 * province and the plate-number authenticity check. Position comes from Robolectric's location
 * manager, fed a network fix by locate(), while the PlaceGeocoder shadow answers every reverse
 * geocode with the province set in that same call. setUp resets both so that no test inherits
 * another test's fix or province. Screens load asynchronously, so tests poll with waitFor and read
 * rows straight from the adapters.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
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
import com.prisavel.app.car.app.CheckFakeActivity;
import com.prisavel.app.car.app.MyBookActivity;
import com.prisavel.app.car.app.ServiceListActivity;
import com.prisavel.app.car.app.ServiceNaviActivity;
import com.prisavel.app.car.app.ServiceSearchingActivity;
import com.prisavel.app.car.app.ServiceStationBookActivity;
import com.prisavel.app.car.app.TodayOilPriceActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.BookOrder;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisaren.util.JsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StationTest.PlaceGeocoder.class)
public class StationTest {

    /** The place names Android's geocoder gives for any position (the stand-in names fixes with it). */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself; the test writes this
         * field and every shadowed Geocoder reads it.
         */
        static List<Address> places = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored, so every position resolves to the same places.
            return places;
        }
    }

    private AndroidApplication app;

    @Before
    public void setUp() {
        AppRun.server();
        app = (AndroidApplication) AppRun.app();
        // A fresh empty list for each test, so reverse geocoding gives no province until locate()
        // sets one.
        PlaceGeocoder.places = new ArrayList<Address>();
        // Location and the network provider are switched back on for each test, because
        // locationOff() disables the provider to make locating fail.
        locations().setLocationEnabled(true);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private org.robolectric.shadows.ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private void login() {
        // A non-null result from the account service counts as a successful login; the tests that
        // book, list bookings or open the chat call this first.
        assertNotNull(app.getService(AccountService.class).login("13800138000", "123456", null, null, null, null));
    }

    /** The network fix that the pending location requests get, in the given province. */
    private void locate(double lat, double lng, String province) {
        Address a = new Address(Locale.CHINA);
        a.setAdminArea(province);
        // The geocoder answer is in place before the fix is delivered, so the province is ready
        // whenever the app reverse-geocodes this position.
        PlaceGeocoder.places = Collections.singletonList(a);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        locations().simulateLocation(l);
    }

    private void locationOff() {
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * One 8000 ms limit for every wait in this class; false means the condition never held in
     * time.
     */
    private static boolean waitFor(AppRun.Condition c) {
        return AppRun.waitFor(c, 8000);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.search_list);
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a fresh row view instead of reading the ListView's children, so
        // rows can be checked without a layout pass, including rows off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A searching screen located in Futian, Shenzhen, with its nearby stations loaded. */
    private <T extends ServiceSearchingActivity> T locatedIn(Class<T> screen) {
        // The screen is built before the fix is sent, so its location request is already
        // registered when the fix arrives.
        final T a = Robolectric.buildActivity(screen).setup().get();
        locate(22.5431, 114.0579, "广东省");
        // Returns once the nearby list has at least one station; a position with none nearby fails
        // here after 8000 ms.
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return list(a).getAdapter().getCount() > 0;
            }
        }));
        return a;
    }

    @Test
    public void stationsNearMeAreSortedByDistance() {
        ServiceSearchingActivity a = locatedIn(ServiceSearchingActivity.class);
        ListView list = list(a);
        assertEquals("only the three Shenzhen stations are within reach", 3, list.getAdapter().getCount());
        // Rows are ordered by distance from the fix, nearest first, and the row count label starts
        // at "1.".
        assertEquals("深圳福田服务站", text(row(list, 0), R.id.name));
        assertEquals("深圳南山服务站", text(row(list, 1), R.id.name));
        assertEquals("深圳龙岗服务站", text(row(list, 2), R.id.name));
        assertEquals("0.6公里", text(row(list, 0), R.id.distance));
        assertEquals("1.", text(row(list, 0), R.id.count));
        assertEquals("是", text(row(list, 0), R.id.core_text));
        // The third station has no phone number, so its phone text shows the no-number text and
        // both booking and calling are disabled.
        View noPhone = row(list, 2);
        assertEquals("无", text(noPhone, R.id.tell_text));
        assertFalse("no number, no booking", noPhone.findViewById(R.id.book).isEnabled());
        assertFalse(noPhone.findViewById(R.id.call).isEnabled());
    }

    @Test
    public void noStationNearbyAndAFailedNearbySearchShowTheDialog() {
        ServiceSearchingActivity a = Robolectric.buildActivity(ServiceSearchingActivity.class).setup().get();
        // A position with no station in reach must end in the no-station dialog with an empty
        // list.
        locate(30.0, 100.0, "四川省");
        assertTrue(waitFor(dialogSays(a.getString(R.string.no_station_nearly))));
        assertEquals(0, list(a).getAdapter().getCount());

        // Clears the recorded dialogs so that the second wait cannot be met by the first screen's
        // dialog, which would otherwise still be the latest.
        ShadowDialog.reset();
        a = Robolectric.buildActivity(ServiceSearchingActivity.class).setup().get();
        locate(95.0, 100.0, "四川省");
        assertTrue("the server refuses a latitude beyond 90", waitFor(dialogSays(a.getString(R.string.no_station_nearly))));
    }

    private static AppRun.Condition dialogSays(final String message) {
        return new AppRun.Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a dialog still showing counts; a dismissed dialog or one without a message
                // view makes the condition false.
                TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
                return text != null && message.equals(text.getText().toString());
            }
        };
    }

    @Test
    public void aFailedLocationShowsTheEmptyViewAndNavigationIsRefused() {
        locationOff();
        ServiceListActivity a = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
        // Runs the main looper's queued work so that the failure toast and the empty view are in
        // place before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.get_my_location_error), toast());
        assertEquals(a.findViewById(R.id.ss_default), list(a).getEmptyView());

        EditText key = (EditText) a.findViewById(R.id.list_search_input);
        // Keyword search needs no position: rows keep the server's order, show an unknown
        // distance, and navigation from a row is refused without starting any activity.
        key.setText("深圳");
        a.findViewById(R.id.list_search_confirm).performClick();
        final ListView list = list(a);
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 3;
            }
        }));
        assertEquals("without a position the server's order stays", "深圳南山服务站", text(row(list, 0), R.id.name));
        assertEquals("距离未知", text(row(list, 0), R.id.distance));
        row(list, 0).findViewById(R.id.navigation).performClick();
        assertEquals("手机定位不到您的位置,无法导航", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void searchByKeywordBlankEmptyAndFailed() {
        ServiceSearchingActivity a = Robolectric.buildActivity(ServiceSearchingActivity.class).setup().get();
        View box = a.findViewById(R.id.search_input_container);
        a.findViewById(R.id.map_search).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Confirming an empty keyword only toasts a prompt; the box closes only once a real
        // keyword is confirmed.
        a.findViewById(R.id.map_search_confirm).performClick();
        assertEquals(a.getString(R.string.please_search_key), toast());
        assertEquals("a blank search leaves the box open", View.VISIBLE, box.getVisibility());

        EditText mapKey = (EditText) a.findViewById(R.id.map_search_input);
        mapKey.setText("广州");
        // Typing in the map's box also fills the list's box, so both views search the same
        // keyword.
        assertEquals("广州", ((EditText) a.findViewById(R.id.list_search_input)).getText().toString());
        a.findViewById(R.id.map_search_confirm).performClick();
        assertEquals(View.GONE, box.getVisibility());
        final ListView list = list(a);
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 1;
            }
        }));
        assertEquals("广州天河服务站", text(row(list, 0), R.id.name));

        // A keyword with no match toasts the empty-search message, and the previous single result
        // must not remain.
        mapKey.setText("上海");
        a.findViewById(R.id.map_search_confirm).performClick();
        assertTrue(waitFor(toastIs(a.getString(R.string.empty_search_service))));
        assertEquals("an empty result clears the list", 0, list.getAdapter().getCount());

        // A keyword over the server's length limit comes back as a failed search, toasted with the
        // server's reason.
        mapKey.setText("深圳市福田区深南大道一千零一号服务站的附近");
        a.findViewById(R.id.map_search_confirm).performClick();
        assertTrue(waitFor(toastIs("搜索服务站失败：关键字不能超过20个字")));
    }

    private static AppRun.Condition toastIs(final String text) {
        return new AppRun.Condition() {
            public boolean holds() {
                return text.equals(toast());
            }
        };
    }

    @Test
    public void bookMaintenanceThenSeeItWaiting() {
        login();
        ServiceSearchingActivity a = locatedIn(ServiceSearchingActivity.class);
        row(list(a), 0).findViewById(R.id.book).performClick();
        // peekNextStartedActivity reads the intent without consuming it, so followStartedActivity
        // can still open the form afterwards.
        Intent book = shadowOf(a).peekNextStartedActivity();
        assertEquals("S001", book.getStringExtra("code"));
        assertEquals("13500001111", book.getStringExtra("phone"));
        assertEquals("0.6公里", book.getStringExtra("distance"));
        // Booking from a list row sends no booking type and the form files a maintenance booking,
        // whereas the map's info window sends "repair".
        assertNull(book.getStringExtra("bookType"));

        final ServiceStationBookActivity form = (ServiceStationBookActivity) AppRun.followStartedActivity(a);
        assertEquals(a.getString(R.string.station_book), form.getTitle());
        // Waits for the car spinner to hold two entries before submitting; the plate checked below
        // comes from the car chosen there.
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return ((android.widget.Spinner) form.findViewById(R.id.book_car)).getCount() == 2;
            }
        }));
        ((EditText) form.findViewById(R.id.book_note)).setText("换机油");
        form.findViewById(R.id.book_submit).performClick();
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return form.isFinishing();
            }
        }));
        assertEquals(a.getString(R.string.book_ok), toast());
        // The new booking appears in the NO_ACCEPT list with the station, type, plate and note
        // that were submitted.
        List<BookOrder> waiting = app.getService(OrderService.class).getBookOrders("NO_ACCEPT");
        assertEquals("深圳福田服务站", waiting.get(0).getStationName());
        assertEquals("maintain", waiting.get(0).getBookType());
        assertEquals("粤B12345", waiting.get(0).getPlateNumber());
        assertEquals("换机油", waiting.get(0).getNote());

        // After a successful submit the form starts the bookings screen, whose first page must
        // show the new booking.
        final MyBookActivity books = (MyBookActivity) AppRun.followStartedActivity(form);
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return firstBooking(books, 0).startsWith("深圳福田服务站（预约保养）");
            }
        }));
    }

    @Test
    public void bookARepairFromTheMapsInfoWindowRefusedForAPastTime() throws Exception {
        login();
        // Blanks the level of station S002 in the data from HomeTest.db() before the screen loads,
        // so the test can check that a blank level leaves the label empty.
        for (JsonNode s : HomeTest.db().withArray("stations")) {
            if (s.get("code").asText().equals("S002")) {
                ((ObjectNode) s).put("level", "");
            }
        }
        ServiceSearchingActivity a = locatedIn(ServiceSearchingActivity.class);
        AMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.service_map)).getMap();
        Marker m = map.getMapScreenMarkers().get(0);
        View window = a.getInfoWindow(m);
        assertEquals("一级站", text(window, R.id.hierarchy_text));
        // Zooms out to level 10 before listing on-screen markers so S002's marker is among them;
        // the loop keeps the last marker whose code is S002, or null when none is on screen.
        map.moveCamera(CameraUpdateFactory.zoomTo(10));
        Marker blank = null;
        for (Marker k : map.getMapScreenMarkers()) {
            blank = ((ServiceStation) k.getObject()).getCode().equals("S002") ? k : blank;
        }
        assertEquals("a blank level gets no label", "", text(a.getInfoWindow(blank), R.id.hierarchy_text));
        // The appointment button in the first marker's info window books a repair at S001.
        window.findViewById(R.id.appointment).performClick();
        Intent book = shadowOf(a).peekNextStartedActivity();
        assertEquals("repair", book.getStringExtra("bookType"));
        assertEquals("S001", book.getStringExtra("code"));
        final ServiceStationBookActivity form = (ServiceStationBookActivity) AppRun.followStartedActivity(a);
        assertEquals(a.getString(R.string.station_repair), form.getTitle());
        waitFor(new AppRun.Condition() {
            public boolean holds() {
                return ((android.widget.Spinner) form.findViewById(R.id.book_car)).getCount() == 2;
            }
        });
        form.findViewById(R.id.book_date).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date long past is picked and confirmed, and idling the main looper lets the date label
        // update before it is read.
        picker.updateDate(2020, 0, 1);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("预约日期：2020-01-01", text(form.getWindow().getDecorView(), R.id.book_date));
        // A past booking time is refused with a toast and the form stays open.
        form.findViewById(R.id.book_submit).performClick();
        assertTrue(waitFor(toastIs("预约时间须晚于当前时间")));
        assertFalse(form.isFinishing());
    }

    @Test
    public void navigateFromTheListShowsBothEndsAndTheDistance() {
        ServiceListActivity a = locatedIn(ServiceListActivity.class);
        row(list(a), 0).findViewById(R.id.navigation).performClick();
        Intent it = shadowOf(a).peekNextStartedActivity();
        // lat differs from the fix's 22.5431, so it is not the user's position, while currentLon
        // equals the fix's longitude: navigation gets both ends.
        assertEquals(22.5405f, it.getFloatExtra("lat", 0), 1e-4);
        assertEquals(114.0579f, it.getFloatExtra("currentLon", 0), 1e-4);
        Activity navi = AppRun.followStartedActivity(a);
        assertTrue(navi instanceof ServiceNaviActivity);
        assertEquals("直线距离：0.6公里", text(navi.getWindow().getDecorView(), R.id.navi_distance));
    }

    @Test
    public void callAStationAfterConfirmingItsNumber() {
        ServiceSearchingActivity a = locatedIn(ServiceSearchingActivity.class);
        row(list(a), 1).findViewById(R.id.call).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        CharSequence message = ((TextView) d.findViewById(R.id.dialog_message)).getText();
        // The number 0755-26001234 has 13 characters, so a bold span starting at its first digit
        // and a color span ending at start + 13 cover exactly the number.
        assertEquals("确定拨打电话 0755-26001234 吗？", message.toString());
        Spanned spanned = (Spanned) message;
        int start = message.toString().indexOf("0755");
        assertEquals(start, spanned.getSpanStart(spanned.getSpans(0, message.length(), BoldTextSpan.class)[0]));
        assertEquals(start + 13, spanned.getSpanEnd(spanned.getSpans(0, message.length(), ForegroundColorSpan.class)[0]));
        // Confirming the dialog starts ACTION_CALL with the dash removed from the number.
        d.findViewById(R.id.dialog_left).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:075526001234", call.getDataString());
    }

    @Test
    public void listAndMapSwitchAndTheRightButtonOpensTheChat() {
        login();
        ServiceSearchingActivity map = Robolectric.buildActivity(ServiceSearchingActivity.class).setup().get();
        // The first view in the right container switches between map and list by finishing the
        // current screen and starting the other one.
        map.getRightContainer().getChildAt(0).performClick();
        assertTrue(map.isFinishing());
        Activity list = AppRun.followStartedActivity(map);
        assertTrue(list instanceof ServiceListActivity);
        assertEquals(1, ((android.widget.ViewSwitcher) list.findViewById(R.id.searching_switcher)).getDisplayedChild());
        ((ServiceListActivity) list).getRightContainer().getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        Activity back = AppRun.followStartedActivity(list);
        assertEquals(ServiceSearchingActivity.class, back.getClass());
        // btnRight does not start the chat at once, so the test polls for up to 5000 ms until some
        // activity has been started.
        back.findViewById(R.id.btnRight).performClick();
        assertTrue("the chat opens once the login gate has loaded the cars", AppRun.waitFor(new AppRun.Condition() {
            public boolean holds() {
                return shadowOf(back).peekNextStartedActivity() != null;
            }
        }, 5000));
        assertEquals("com.prisavel.app.car.app.ServiceChatActivity",
                shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first booking shown on a page of my bookings, "" when the page is empty. */
    private static String firstBooking(MyBookActivity books, int page) {
        ViewPager pager = (ViewPager) books.findViewById(R.id.viewpager);
        // Reaches the page's fragment through the pager adapter; getView() is non-null only after
        // the fragment has built its view.
        View view = ((MyBookActivity.MyFragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
        ListView l = (ListView) view.findViewById(R.id.book_list);
        // A booking's text is the item's toString, which the tests match by prefix.
        return l.getAdapter().getCount() == 0 ? "" : String.valueOf(l.getAdapter().getItem(0));
    }

    @Test
    public void myBookingsByStateTabs() {
        login();
        final MyBookActivity books = Robolectric.buildActivity(MyBookActivity.class).setup().get();
        ViewPager pager = (ViewPager) books.findViewById(R.id.viewpager);
        // The handling tab selects page 1 and turns red while the waiting tab turns grey; waiting
        // is page 0 and complete is page 2.
        books.findViewById(R.id.handling_book).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(books.getResources().getColor(R.color.red_text),
                ((TextView) books.findViewById(R.id.handling_book)).getCurrentTextColor());
        assertEquals(books.getResources().getColor(R.color.dark_grey),
                ((TextView) books.findViewById(R.id.waiting_book)).getCurrentTextColor());
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return firstBooking(books, 1).startsWith("深圳福田服务站（预约保养）")
                        && firstBooking(books, 2).startsWith("深圳南山服务站（预约维修）");
            }
        }));
        books.findViewById(R.id.complete_book).performClick();
        assertEquals(2, pager.getCurrentItem());

        // A booking made directly through the order service reaches the pages only after onRefresh
        // reloads them.
        app.getService(OrderService.class).bookStation("S003", "repair", "2099-01-01 10:00", "粤B67890", "");
        books.onRefresh();
        assertTrue("a refresh reloads the waiting page too", waitFor(new AppRun.Condition() {
            public boolean holds() {
                return firstBooking(books, 0).startsWith("深圳龙岗服务站（预约维修）\n2099-01-01 10:00 粤B67890");
            }
        }));
    }

    @Test
    public void myBookingsTabsAndRefreshAfterARotation() {
        login();
        // recreate() rebuilds the activity as a configuration change would, and get() returns the
        // new instance, whose tabs and refresh must still work.
        final MyBookActivity books = Robolectric.buildActivity(MyBookActivity.class).setup().recreate().get();
        books.findViewById(R.id.complete_book).performClick();
        app.getService(OrderService.class).bookStation("S003", "repair", "2099-01-01 10:00", "粤B67890", "");
        books.onRefresh();
        assertTrue(waitFor(() -> firstBooking(books, 2).startsWith("深圳南山服务站（预约维修）")
                && firstBooking(books, 0).startsWith("深圳龙岗服务站（预约维修）")));
    }

    @Test
    public void fuelPricesForMyProvince() {
        TodayOilPriceActivity a = Robolectric.buildActivity(TodayOilPriceActivity.class).setup().get();
        locate(22.5431, 114.0579, "广东省");
        // The province from the geocoder shadow is the one the price screen labels and loads
        // prices for.
        assertTrue(waitFor(pricesShown(a, "广东省", "7.85")));
    }

    @Test
    public void fuelPricesFallBackToGuangxiWhenLocatingFails() {
        locationOff();
        TodayOilPriceActivity a = Robolectric.buildActivity(TodayOilPriceActivity.class).setup().get();
        // With the network provider off, the screen still loads prices for a fallback province.
        assertTrue(waitFor(pricesShown(a, "广西壮族自治区", "7.91")));
    }

    private static AppRun.Condition pricesShown(final Activity a, final String province, final String first) {
        return new AppRun.Condition() {
            public boolean holds() {
                android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.oil_price);
                // The adapter is null until prices arrive; after that the grid needs exactly three
                // cells, the first one for 92# petrol at the expected price, and the expected
                // province label.
                if (grid.getAdapter() == null || grid.getAdapter().getCount() != 3) {
                    return false;
                }
                View cell = grid.getAdapter().getView(0, null, grid);
                return province.equals(text(a.getWindow().getDecorView(), R.id.province))
                        && "92#汽油".equals(text(cell, R.id.oil_type)) && first.equals(text(cell, R.id.oil_price));
            }
        };
    }

    @Test
    public void authenticityCheckByPlateNumber() {
        // Builds the shop page and calls its ynwlNative JavaScript interface directly, as the
        // page's script would, to open the check screen.
        WebActivity shop = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra(WebActivity.WEB_URL, "http://127.0.0.1:18080/shop/index.php?app=yes")).setup().get();
        ((JsUtils) shadowOf((WebView) shop.findViewById(R.id.webView)).getJavascriptInterface("ynwlNative")).goCheckFake();
        CheckFakeActivity a = (CheckFakeActivity) AppRun.followStartedActivity(shop);
        final TextView result = (TextView) a.findViewById(R.id.fake_result);
        EditText plate = (EditText) a.findViewById(R.id.fake_plate);
        // An empty plate only toasts the plate hint.
        a.findViewById(R.id.fake_check).performClick();
        assertEquals(a.getString(R.string.hint_plate_number), toast());

        plate.setText("粤B24680");
        a.findViewById(R.id.fake_check).performClick();
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return result.getText().toString().equals("车牌号：粤B24680\n终端编号：DTU0003\n您是第一次查询，该车终端为正品");
            }
        }));
        // Checking the same plate again turns the result into a warning with a query count of 2.
        a.findViewById(R.id.fake_check).performClick();
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return result.getText().toString().endsWith("该车牌已被查询2次，请注意");
            }
        }));
        // A plate with no matching terminal gets the not-found result.
        plate.setText("粤B00000");
        a.findViewById(R.id.fake_check).performClick();
        assertTrue(waitFor(new AppRun.Condition() {
            public boolean holds() {
                return result.getText().toString().equals("未查询到该车牌的正品终端，谨防假冒");
            }
        }));
    }
}
