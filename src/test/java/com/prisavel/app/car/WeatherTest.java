/*
 * Tests the weather service's five-day query for city code "101280601", the day cache it fills and
 * how it behaves on bad input. Before each test, AppRun.server() runs and the service is taken
 * from the application. Cache checks use assertSame, so the cache must hold the very array that
 * the query returned. The default time zone and Const.WEATHER_HOST are static, so tests that
 * change them restore them in finally.
 */
package com.prisavel.app.car;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.WeatherQueryManageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The weather service against the stand-in's weather API, reached through api.properties. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private WeatherQueryManageService weather;

    @Before
    public void setUp() {
        AppRun.server();
        weather = ((AndroidApplication) AppRun.app()).getService(WeatherQueryManageService.class);
    }

    @Test
    public void fiveDaysAreReadFromTheForecast() {
        WeatherForm[] days = weather.weatherquery("101280601");
        assertEquals(5, days.length);
        Calendar day = Calendar.getInstance();
        // Day i is expected to be today plus i days in the default zone. The week string is 周 plus
        // the character at DAY_OF_WEEK − 1: a Wednesday gives 4 − 1 = 3, so "周三".
        SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日");
        for (int i = 0; i < 5; i++) {
            assertEquals("深圳", days[i].getCity());
            assertEquals(f.format(day.getTime()), days[i].getDdate());
            assertEquals("周" + "日一二三四五六".charAt(day.get(Calendar.DAY_OF_WEEK) - 1), days[i].getWeek());
            day.add(Calendar.DATE, 1);
        }
        assertEquals("29℃~24℃", days[0].getTemp());
        assertEquals("东北风4级", days[3].getWind());
        assertEquals("阵雨", days[2].getWeather());
        assertEquals("雷阵雨", days[3].getImg());
        assertEquals("27℃", days[0].getRealTemp());
        assertEquals(42, days[0].getAqi());
        // Only the first day carries a real-time temperature and an AQI; later days give null and
        // 0.
        assertNull(days[1].getRealTemp());
        assertEquals(0, days[1].getAqi());
        assertSame(days, weather.weatherqueryCache());
        weather.clearCache();
        assertNull(weather.weatherqueryCache());
    }

    @Test
    public void theCacheHoldsOnlyForTheDayItWasFilled() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT+12 is UTC−12 and Kiritimati is UTC+14, so the same instant falls on
            // different dates. The cache must therefore be tied to the fill date in the current
            // default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            WeatherForm[] days = weather.weatherquery("101280601");
            assertSame(days, weather.weatherqueryCache());
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            assertNull("26 hours on it is another day", weather.weatherqueryCache());
            // Switching back does not bring the cache back, so the stale read dropped it.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            assertNull("and the cache is gone", weather.weatherqueryCache());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anUnknownCityOrAnUnreachableHostGivesEmptySlotsAndKeepsTheCache() {
        WeatherForm[] days = weather.weatherquery("101280601");
        // An unknown code still gives five slots, with null fields, and leaves the earlier cache
        // in place.
        WeatherForm[] unknown = weather.weatherquery("999");
        assertEquals(5, unknown.length);
        assertNull(unknown[4].getCity());
        assertSame(days, weather.weatherqueryCache());

        String host = Const.WEATHER_HOST;
        // Port 1 on loopback is expected to refuse the connection, which must be handled like an
        // unknown city.
        Const.WEATHER_HOST = "http://127.0.0.1:1";
        try {
            WeatherForm[] failed = weather.weatherquery("101280601");
            assertEquals(5, failed.length);
            assertNull(failed[4].getCity());
            assertSame(days, weather.weatherqueryCache());
        } finally {
            Const.WEATHER_HOST = host;
        }
    }
}
