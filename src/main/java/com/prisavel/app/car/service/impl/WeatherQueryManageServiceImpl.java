/*
 * Fetches a five-day forecast for a city over HTTP, parses the JSON reply into five WeatherForm
 * entries and keeps the last successful result in memory for the rest of the calendar day.
 * weatherquery does the request and parsing and, on success, stores the array and its time in the
 * two fields. weatherqueryCache returns them only while the date still matches, and clearCache
 * empties both. On a network, status or JSON failure weatherquery returns five blank entries and
 * leaves the cache as it was.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.WeatherForm;
import com.prisavel.app.car.service.WeatherQueryManageService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天气查询接口
 *
 */
public class WeatherQueryManageServiceImpl implements
		WeatherQueryManageService {

	/**
	 * Set together with cacheCalerdar by weatherquery and cleared together with it by clearCache.
	 */
	private WeatherForm[] weatherFormCache;

	private Calendar cacheCalerdar;

	@Override
	@SuppressLint("SimpleDateFormat")
	public WeatherForm[] weatherquery(String cityId) {
		WeatherForm[] WF = new WeatherForm[5];
		// http://weatherapi.market.xiaomi.com/wtr-v2/weather?cityId=101280601
		String URL = Const.WEATHER_HOST + "/wtr-v2/weather?cityId="
				+ cityId;

		String Weather_Result = "";
		HttpGet httpRequest = new HttpGet(URL);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// The connect timeout is 15 s and the read timeout 30 s; a timeout throws and lands in
			// the catch below.
			HttpConnectionParams
					.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// Any status other than 200 fails like the network does below.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				Weather_Result = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
			} else {
				throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(),
						httpResponse.getStatusLine().getReasonPhrase());
			}

		} catch (Exception e) {
			// On failure callers get five non-null blank entries rather than null.
			for (int i = 0; i < WF.length; i++) {
				WF[i] = new WeatherForm();
			}
			return WF;
		} finally {
			// This runs even after the early return above, so the client is shut down on every
			// path.
			httpClient.getConnectionManager().shutdown();
		}

		if (Weather_Result != null && !"".equals(Weather_Result)) {
			try {
				// Each of the three objects is parsed from the full reply; any missing key throws
				// JSONException and all five days become blanks.
				JSONObject JO = new JSONObject(Weather_Result)
						.getJSONObject("forecast");
				JSONObject JO1 = new JSONObject(Weather_Result)
						.getJSONObject("realtime");
				JSONObject JO2 = new JSONObject(Weather_Result)
						.getJSONObject("aqi");
				for (int i = 0; i < WF.length; i++) {
					WeatherForm weaf = new WeatherForm();
					weaf.setCity(JO.getString("city"));
					String dateStr = JO.getString("date_y");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
					try {
						Date date = sdf.parse(dateStr);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// Day i is the forecast start date plus i days, so the date rolls over
						// month and year ends.
						cal.add(Calendar.DATE, i);
						// Calendar numbers Sunday as 1 through Saturday as 7; e.g. a Saturday
						// start with i = 2 gives 2, which maps to 周一.
						String mWay = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
						if ("1".equals(mWay)) {
							mWay = "周日";
						} else if ("2".equals(mWay)) {
							mWay = "周一";
						} else if ("3".equals(mWay)) {
							mWay = "周二";
						} else if ("4".equals(mWay)) {
							mWay = "周三";
						} else if ("5".equals(mWay)) {
							mWay = "周四";
						} else if ("6".equals(mWay)) {
							mWay = "周五";
						} else if ("7".equals(mWay)) {
							mWay = "周六";
						}
						String dateY = sdf.format(cal.getTime());
						weaf.setDdate(dateY);
						weaf.setWeek(mWay);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					weaf.setTemp(JO.getString("temp" + (i + 1)));
					weaf.setWind(JO.getString("wind" + (i + 1)));
					weaf.setWeather(JO.getString("weather" + (i + 1)));
					// Image titles use odd numbers only, so i = 0 reads img_title1 and i = 4 reads
					// img_title9.
					weaf.setImg(JO.getString("img_title" + (i * 2 + 1)));
					// The real-time temperature and air quality describe today only, so only the
					// first entry carries them.
					if (i == 0) {
						weaf.setRealTemp(JO1.getString("temp") + "℃");
						weaf.setAqi(JO2.getInt("aqi"));
					}
					WF[i] = weaf;
				}
			} catch (JSONException e) {
				for (int i = 0; i < WF.length; i++) {
					WF[i] = new WeatherForm();
				}
				return WF;
			}
		}
		if (WF != null && WF.length > 0) {
			cacheCalerdar = Calendar.getInstance();
			weatherFormCache = WF;
		}
		return WF;
	}

	@Override
	public void clearCache() {
		weatherFormCache = null;
		cacheCalerdar = null;
	}

	@Override
	public WeatherForm[] weatherqueryCache() {
		if (weatherFormCache != null && cacheCalerdar != null) {
			// 检查日期
			Calendar now = Calendar.getInstance();
			// Any change of year, month or day of month since storing counts as stale, even just
			// after midnight.
			if (now.get(Calendar.YEAR) != cacheCalerdar.get(Calendar.YEAR)
					|| now.get(Calendar.MONTH) != cacheCalerdar
							.get(Calendar.MONTH)
					|| now.get(Calendar.DATE) != cacheCalerdar
							.get(Calendar.DATE)) {
				clearCache();
				return null;
			}
		}
		return weatherFormCache;
	}
}
