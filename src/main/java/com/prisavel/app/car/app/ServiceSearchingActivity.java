/*
 * Shows service stations on an AMap map and in a list, and starts booking, repair appointments,
 * navigation or phone calls for a chosen station. onCreate wires the views, runs initMap so the
 * map exists, and then asks LocationService for a coarse position. On success the position goes
 * into curlat/curlong and drives searchNearly; a keyword search goes through doSearch instead.
 * Both searches replace the shared stations list and call onSearchDone, which refreshes the list
 * adapter, redraws the markers and recenters the camera. Buttons in list rows and info windows
 * carry their station as a view tag and route through onClick.
 */
package com.prisavel.app.car.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnMapClickListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.LocationService.OnLocationUpdateListener;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CheckLoginView.OnLoginListener;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisaren.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click handler and as the map's marker, map-click, info-window and camera
 * listener; initMap registers the map listeners on the single AMap instance.
 */
@SuppressWarnings("deprecation")
public class ServiceSearchingActivity extends HeaderActivity implements View.OnClickListener,
		LocationSource, AMapLocationListener, OnMarkerClickListener, InfoWindowAdapter,
		OnMapClickListener, OnCameraChangeListener {

	/**
	 * Smallest zoom difference that isZoomLevelChanged counts as a real change.
	 */
	private static final float EPSILON = 0.00001f;
	/**
	 * Markers whose on-screen distance in pixels is at or below this are merged by
	 * groupTooCloseMarkers.
	 */
	private static final int MARKER_TOO_CLOSE_THRESHOLD = 50;
	ViewSwitcher contentSwitcher;
	ViewSwitcher headerSwitcher;
	EditText mapSearchEdit, listSearchEdit;
	private ListView list;
	ServiceSearchingAdapter adapter;
	LayoutInflater inflater;
	AccountService accountService;
	ServingStationService servingStationService;
	LocationService locationService;
	LinearLayout mapSearchContainer;
	List<ServiceStation> stations;
	/**
	 * Indexes of the two children of contentSwitcher; onCreate selects CHILD_MAP.
	 */
	private final static int CHILD_LIST = 1, CHILD_MAP = 0;
	private LocationManagerProxy locationManagerProxy;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * Zoom recorded at the last zoom change, so onCameraChangeFinish can tell zoom-in from
	 * zoom-out.
	 */
	private float lastZoom = 0;
	private AMap aMap;

	/**
	 * -1 in either coordinate means no position yet; every distance, camera and navigation step
	 * checks for it first.
	 */
	float curlong = -1;
	float curlat = -1;

	/**
	 * A single holder reused for every marker info window, so each getInfoWindow call rebinds it
	 * to the newest view.
	 */
	StationHolder mapSH = new StationHolder();

	/**
	 * View holder for the item_service_station layout, shared by list rows and marker info
	 * windows.
	 */
	public class StationHolder {
		public TextView count, name, distance, address, phone, book;
		public TextView appointment, navigation, call;
		public TextView scope, level, province, city, area, core;
		public View scopeLine, cityLine, provinceLine, areaLine, coreLine, hierarchyLine;
		public RatingBar ratingBar;
	}

	/**
	 * Looks up every child view of an item_service_station view into h; the ids must exist in the
	 * layout passed in.
	 */
	private void inflateHolder(StationHolder h, View view) {
		h.count = (TextView) view.findViewById(R.id.count);
		h.name = (TextView) view.findViewById(R.id.name);
		h.distance = (TextView) view.findViewById(R.id.distance);
		h.address = (TextView) view.findViewById(R.id.address_text);
		h.phone = (TextView) view.findViewById(R.id.tell_text);
		h.book = (TextView) view.findViewById(R.id.book);
		h.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		h.appointment = (TextView) view.findViewById(R.id.appointment);
		h.navigation = (TextView) view.findViewById(R.id.navigation);
		h.call = (TextView) view.findViewById(R.id.call);

		h.scope = (TextView) view.findViewById(R.id.scope_text);
		h.provinceLine = view.findViewById(R.id.province_line);
		h.cityLine = view.findViewById(R.id.city_line);
		h.areaLine = view.findViewById(R.id.city_area_line);
		h.coreLine = view.findViewById(R.id.core_line);
		h.hierarchyLine = view.findViewById(R.id.hierarchy_line);
		h.scopeLine = view.findViewById(R.id.scope_line);

		h.province = (TextView) view.findViewById(R.id.province);
		h.city = (TextView) view.findViewById(R.id.city);
		h.area = (TextView) view.findViewById(R.id.city_area);
		h.core = (TextView) view.findViewById(R.id.core_text);
		h.level = (TextView) view.findViewById(R.id.hierarchy_text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_searching);
		setTitle(R.string.service_station_searching);

		// Services come from the application object, so the activity uses shared instances rather
		// than building its own.
		AndroidApplication aa = (AndroidApplication) getApplication();
		servingStationService = aa.getService(ServingStationService.class);
		accountService = aa.getService(AccountService.class);
		locationService = aa.getService(LocationService.class);

		contentSwitcher = (ViewSwitcher) findViewById(R.id.searching_switcher);
		inflater = LayoutInflater.from(this);
		mapSearchContainer = (LinearLayout) findViewById(R.id.search_input_container);
		mapSearchEdit = (EditText) findViewById(R.id.map_search_input);
		listSearchEdit = (EditText) findViewById(R.id.list_search_input);
		list = (ListView) findViewById(R.id.search_list);
		findViewById(R.id.map_search).setOnClickListener(this);
		findViewById(R.id.map_search_confirm).setOnClickListener(this);
		findViewById(R.id.list_search_confirm).setOnClickListener(this);
		mapSearchEdit.addTextChangedListener(mapWatcher);
		listSearchEdit.addTextChangedListener(listWatcher);

		getIntent();
		contentSwitcher.setDisplayedChild(CHILD_MAP);
		setRightButton(R.drawable.service_list);
		// Adds an icon at the start of the right header container that replaces this screen with
		// ServiceListActivity and finishes this one.
		ImageView ivGoList = new ImageView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		ivGoList.setLayoutParams(layoutParams);
		int ivPadding = Utils.dip2px(this, 10);
		ivGoList.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
		ivGoList.setImageResource(R.drawable.hl_menu);
		ivGoList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ServiceSearchingActivity.this, ServiceListActivity.class));
				finish();
			}
		});
		getRightContainer().addView(ivGoList, 0);

		adapter = new ServiceSearchingAdapter();
		list.setAdapter(adapter);

		// The map must exist before the location callback fires, because that callback moves the
		// camera and may lead to onSearchDone.
		initMap();

		// On success the position is stored before searchNearly runs, because the background sort
		// and the distance labels read curlong/curlat.
		locationService.getCoarseLocation(new OnLocationUpdateListener() {

			@Override
			public void onLocated(LocationService.Location location) {
				Log.d("TAG",
						"Located. " + location.city + ", " + location.latitude + ", "
								+ location.longitude);
				curlat = (float) location.latitude;
				curlong = (float) location.longitude;
				locateInCurrent();
				searchNearly((float) location.longitude, (float) location.latitude);
			}

			@Override
			public void onFailedLocating() {
				Toast.makeText(ServiceSearchingActivity.this, R.string.get_my_location_error,
						Toast.LENGTH_SHORT).show();
				// Without a position no nearby search runs, so the list stays empty and shows the
				// default view.
				list.setEmptyView(findViewById(R.id.ss_default));
			}
		});
	}

	/**
	 * One-button notice that no station was found; the right button is disabled and confirming
	 * only dismisses it.
	 */
	private void showNoStationTips(final float longitude, final float latitude) {
		CustomerDialogBuilder b = new CustomerDialogBuilder(this);
		b.disableRightButton();
		b.setMessage(getString(R.string.no_station_nearly))

		.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void searchNearly(final float longitude, final float latitude) {
		// execute passes (longitude, latitude), so params[0] is the longitude and params[1] the
		// latitude.
		new ApiInvocationTask<Float, Object>(this) {

			@Override
			protected void onPostExecuteInternal(Object result) {
				// A null result fails instanceof, so it leaves stations and the screen untouched.
				if (result instanceof List) {
					stations = (List<ServiceStation>) result;
					// An empty list still reaches onSearchDone, which clears the markers and
					// centers on the user through centerMap.
					if (stations == null || stations.size() == 0) {
						showNoStationTips(longitude, latitude);
					}
					onSearchDone();
				}
				super.onPostExecuteInternal(result);
			}

			@Override
			protected Object doInBackgroundInternal(Float... params) {
				List<ServiceStation> result = servingStationService.searchStationNearly(params[0],
						params[1]);
				// Sorting uses the stored current position, not the search point, so the nearest
				// stations come first in the list and markers.
				servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
				return result;
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				// On failure stations keep their previous value and the camera falls back to the
				// user's position, if known.
				showNoStationTips(longitude, latitude);
				locateInCurrent();
			}
		}.execute(longitude, latitude);
	}

	private void initMap() {
		// The location proxy is kept with GPS off; activate reuses it or creates it if it is
		// missing.
		locationManagerProxy = LocationManagerProxy.getInstance(this);
		locationManagerProxy.setGpsEnable(false);
		// The map is fetched and configured only once, so repeated calls do not stack listeners.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.service_map)).getMap();

			aMap.getUiSettings().setMyLocationButtonEnabled(false);
			aMap.setMyLocationEnabled(false);

			aMap.setOnMarkerClickListener(this);
			aMap.setOnMapClickListener(this);
			aMap.setInfoWindowAdapter(this);
			aMap.setOnCameraChangeListener(this);

			// Baseline zoom for the first onCameraChangeFinish comparison.
			lastZoom = aMap.getCameraPosition().zoom;
		}
	}

	@Override
	protected void onRightClicked(View v) {
		// The right header button opens the service chat after a login check.
		ServiceChatActivity.startActivityAfterCheckLogin(this);
	}

	// place a marker for each station on the map
	private void addStationOnMap() {
		if (stations != null && stations.size() != 0) {
			for (ServiceStation ss : stations) {
				MarkerOptions mo = new MarkerOptions();
				// Each marker inflates its own view, so the name shown on one icon never leaks
				// into another.
				View icon = inflater.inflate(R.layout.car_loc_marker, null);
				TextView plateText = (TextView) icon.findViewById(R.id.plate_number);
				ImageView marker = ((ImageView) icon.findViewById(R.id.marker));
				marker.setImageResource(R.drawable.marker_service);
				plateText.setText(ss.getName());
				// The title is shortened with Utils.ellipsize at 8; the anchor centers the icon
				// horizontally, 60% of the way down.
				mo.title(Utils.ellipsize(ss.getName(), 8)).draggable(false)
						.position(new LatLng(ss.getLatitude(), ss.getLongitude()))
						.anchor(0.5f, 0.6f).icon(BitmapDescriptorFactory.fromView(icon));
				Marker marker1 = aMap.addMarker(mo);
				// Links the marker to its station; getInfoWindow and onMarkerClick read it back
				// through getObject.
				marker1.setObject(ss);
			}
		}
	}

	private void locateInCurrent() {
		// Moves to the user at zoom 17 when a position is known; otherwise it does nothing.
		if (curlat != -1 && curlong != -1) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curlat, curlong), 17));
		}
	}

	private void centerMap(List<ServiceStation> stations) {
		if (stations == null || stations.size() == 0) {
			locateInCurrent();
		} else {
			// Builds the bounding box of all stations, seeded with the first station's
			// coordinates.
			float latFrom = 0, latTo = 0, lngFrom = 0, lngTo = 0;
			for (int i = 0, max = stations.size(); i < max; i++) {
				ServiceStation loc = stations.get(i);
				if (i == 0) {
					latFrom = latTo = loc.getLatitude();
					lngFrom = lngTo = loc.getLongitude();
				} else {
					float lat = loc.getLatitude();
					float lng = loc.getLongitude();
					// The else-if is enough: once seeded, a value below the minimum cannot also be
					// above the maximum.
					if (lat < latFrom) {
						latFrom = lat;
					} else if (lat > latTo) {
						latTo = lat;
					}

					if (lng < lngFrom) {
						lngFrom = lng;
					} else if (lng > lngTo) {
						lngTo = lng;
					}
				}
			}

			// The camera centers on the middle of the box, not on the average of the stations.
			LatLng center = new LatLng((latFrom + latTo) / 2f, (lngFrom + lngTo) / 2f);
			double rangeLat = Math.abs(latFrom - latTo);
			double rangeLng = Math.abs(lngFrom - lngTo);
			double range = Math.max(rangeLat, rangeLng);
			// A single station, or several at the same point, gives range 0; 0.001 avoids dividing
			// by zero below.
			if (range == 0) {
				range = 0.001;
			}

			// Zoom is log2(360 / range) + 1, capped at 17. For a range of 0.1 degrees: 360 / 0.1 =
			// 3600, log2 gives about 11.81, so the zoom is about 12.81. With range 0.001 the
			// result is about 19.46, which is capped to 17.
			float zoomLevel = (float) (Math.log(360 / range) / Math.log(2)) + 1;
			if (zoomLevel > 17) {
				zoomLevel = 17;
			}

			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
		}
	}

	private void onSearchDone() {
		// Clearing before adding keeps markers from a previous search off the map; centering comes
		// last so it sees the new stations.
		adapter.notifyDataSetChanged();
		aMap.clear();
		addStationOnMap();
		centerMap(stations);
	}

	private void doSearch(String key) {
		// Blank or whitespace-only keys only show a hint and start no request.
		if (TextUtils.isEmpty(key.trim())) {
			Toast.makeText(this, R.string.please_search_key, Toast.LENGTH_SHORT).show();
		} else {
			new ApiInvocationTask<String, List<ServiceStation>>(this) {

				@Override
				protected void onPostExecuteInternal(List<ServiceStation> result) {
					// A null result sets stations to null; the adapter then reports zero rows and
					// centerMap falls back to the user's position.
					stations = result;
					if (result == null || result.isEmpty()) {
						Toast.makeText(ServiceSearchingActivity.this, R.string.empty_search_service,
								Toast.LENGTH_SHORT).show();
					}
					onSearchDone();
					super.onPostExecuteInternal(result);
				}

				@Override
				protected List<ServiceStation> doInBackgroundInternal(String... params) {
					List<ServiceStation> result = servingStationService
							.searchStationByKey(params[0]);
					servingStationService.sortByDistanceWithCurrent(result, curlong, curlat);
					return result;
				}

				@Override
				protected void onInvocationFailed(String status, String message) {
					// On failure stations keep the previous results; the toast includes the
					// message from the failed call.
					super.onInvocationFailed(status, message);
					Toast.makeText(
							ServiceSearchingActivity.this,
							getString(R.string.search_service_error_format, message),
							Toast.LENGTH_SHORT).show();
				}

			}.execute(key);
		}
	}

	@Override
	public void onClick(final View v) {
		final ServiceStation station;
		switch (v.getId()) {
		case R.id.map_search:
			// Toggles the map search bar between visible and gone.
			mapSearchContainer.setVisibility(mapSearchContainer.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			break;
		case R.id.list_search_confirm:
			doSearch(listSearchEdit.getText().toString());
			break;
		case R.id.map_search_confirm:
			doSearch(mapSearchEdit.getText().toString());
			// The bar hides whenever the untrimmed text is non-empty, including text that is only
			// spaces.
			if (!TextUtils.isEmpty(mapSearchEdit.getText().toString())) {
				mapSearchContainer.setVisibility(View.GONE);
			}
			break;
		case R.id.book:
			// Booking needs a login; the station comes from the tag set on the clicked button when
			// it was bound.
			CheckLoginView.checkLogin(this, new OnLoginListener() {

				@Override
				public void onBack() {
				}

				@Override
				public void loginSuccess() {
					ServiceStation station = (ServiceStation) v.getTag();
					// Only the first telephone is used, as "region-number" when a region code
					// exists, else the bare number; the phone extra stays null when the station
					// has none.
					String tele = null;
					if (station.hasTeles()) {
						ServiceStation.Telephone t = station.getTeles().get(0);
						if (TextUtils.isEmpty(t.getRegionNum())) {
							tele = t.getTeleNum();
						} else {
							tele = t.getRegionNum() + "-" + t.getTeleNum();
						}
					}
					Intent intent = new Intent(ServiceSearchingActivity.this,
							ServiceStationBookActivity.class);
					intent.putExtra("code", station.getCode());
					intent.putExtra("name", station.getName());
					intent.putExtra("phone", tele);
					// Distance is sent as a formatted string, or the unknown-distance text when
					// the user has no position.
					if (curlat != -1 && curlong != -1) {
						intent.putExtra("distance", getString(R.string.distance_in_km_format,
								station.getDistance(curlong, curlat)));
					} else {
						intent.putExtra("distance", getString(R.string.unknown_distance));
					}
					startActivity(intent);
				}

				@Override
				public void loginFail(String err_msg) {
				}
			}, false);
			break;
		case R.id.appointment:
			CheckLoginView.checkLogin(this, new OnLoginListener() {

				@Override
				public void onBack() {
				}

				@Override
				public void loginSuccess() {
					ServiceStation station = (ServiceStation) v.getTag();
					String tele = null;
					if (station.hasTeles()) {
						ServiceStation.Telephone t = station.getTeles().get(0);
						if (TextUtils.isEmpty(t.getRegionNum())) {
							tele = t.getTeleNum();
						} else {
							tele = t.getRegionNum() + "-" + t.getTeleNum();
						}
					}
					Intent intent = new Intent(ServiceSearchingActivity.this,
							ServiceStationBookActivity.class);
					intent.putExtra("code", station.getCode());
					intent.putExtra("name", station.getName());
					intent.putExtra("phone", tele);
					// Same as booking, plus a bookType extra of "repair".
					intent.putExtra("bookType", "repair");
					if (curlat != -1 && curlong != -1) {
						intent.putExtra("distance", getString(R.string.distance_in_km_format,
								station.getDistance(curlong, curlat)));
					} else {
						intent.putExtra("distance", getString(R.string.unknown_distance));
					}
					startActivity(intent);
				}

				@Override
				public void loginFail(String err_msg) {
				}
			}, false);
			break;
		case R.id.navigation:
			// Navigation needs both the station and the user's position; without a position only a
			// toast is shown.
			if(curlat == -1 || curlong == -1){
				Toast.makeText(ServiceSearchingActivity.this, "手机定位不到您的位置,无法导航", Toast.LENGTH_LONG).show();
			}
			else{
				ServiceStation navStation = (ServiceStation) v.getTag();
				Intent it = new Intent(this, ServiceNaviActivity.class);
				it.putExtra("lat", navStation.getLatitude());
				it.putExtra("lon", navStation.getLongitude());
				it.putExtra("currentLat", curlat);
				it.putExtra("currentLon", curlong);
				startActivity(it);
			}
			break;
		case R.id.call:
			final CustomerDialogBuilder b = new CustomerDialogBuilder(this);
			// This relies on the call button being enabled only when the station has a number;
			// with no telephone, phone stays null and the span setup below could not run.
			station = (ServiceStation) v.getTag();
			String tele = null;
			if (station.hasTeles()) {
				ServiceStation.Telephone t = station.getTeles().get(0);
				if (TextUtils.isEmpty(t.getRegionNum())) {
					tele = t.getTeleNum();
				} else {
					tele = t.getRegionNum() + "-" + t.getTeleNum();
				}
			}
			final String phone = tele;
			String content = getString(R.string.confirm_call_format, tele);
			// Bold and light blue are applied to the first place the number appears in the
			// confirmation text.
			int start = content.indexOf(phone);
			SpannableStringBuilder ssb = new SpannableStringBuilder(content);
			ssb.setSpan(new BoldTextSpan(), start, start + phone.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)),
					start, start + phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			b.setMessage(ssb)
					.setRightButton(R.string.cancel, null)
					.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent call = new Intent(Intent.ACTION_CALL);
							// Hyphens are removed before dialing, so "010-1234" dials as 0101234;
							// ACTION_CALL dials directly.
							call.setData(Uri.parse("tel:" + phone.replace("-", "")));
							startActivity(call);
						}
					}).show();
			break;
		}
	}

	/**
	 * Copies list search text into the map field. The equality check stops the loop: setText fires
	 * mapWatcher, which then finds both texts equal and does nothing.
	 */
	TextWatcher listWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!mapSearchEdit.getText().toString().equals(s.toString())) {
				mapSearchEdit.setText(s.toString());
			}
		}
	};

	/**
	 * Mirror of listWatcher, copying map search text into the list field.
	 */
	TextWatcher mapWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!listSearchEdit.getText().toString().equals(s.toString())) {
				listSearchEdit.setText(s.toString());
			}
		}
	};

	/**
	 * Binds the shared stations list to list rows; rows wire only the book and call buttons to
	 * this activity.
	 */
	public class ServiceSearchingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return stations == null ? 0 : stations.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null only when stations is null, and getCount is 0 in that case.
			return stations == null ? null : stations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StationHolder h = null;
			// New rows inflate and store a holder in their tag; recycled rows reuse it, so every
			// field below must be set again for each position.
			if (convertView == null) {
				h = new StationHolder();
				convertView = LayoutInflater.from(ServiceSearchingActivity.this).inflate(
						R.layout.item_service_station, parent, false);
				inflateHolder(h, convertView);
				convertView.setTag(h);
			} else {
				h = (StationHolder) convertView.getTag();
			}
			ServiceStation station = (ServiceStation) getItem(position);
			// Rows are numbered from 1: position 0 shows 1.
			h.count.setText(getString(R.string.position_with_comma_format, position + 1));
			h.name.setText(station.getName());
			if (curlat != -1 && curlong != -1) {
				h.distance.setText(getString(R.string.distance_in_km_format,
						station.getDistance(curlong, curlat)));
			} else {
				h.distance.setText(R.string.unknown_distance);
			}
			h.address.setText(station.getAddress());
			String tele = getString(R.string.none);
			if (station.hasTeles()) {
				ServiceStation.Telephone t = station.getTeles().get(0);
				if (TextUtils.isEmpty(t.getRegionNum())) {
					tele = t.getTeleNum();
				} else {
					tele = t.getRegionNum() + "-" + t.getTeleNum();
				}
			}
			h.phone.setText(tele);
			h.book.setTag(station);
			h.book.setOnClickListener(ServiceSearchingActivity.this);
			// Book and call are disabled when the station has no number, because tele then holds
			// the "none" text.
			h.book.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));

			h.ratingBar.setRating(ratingStr2Float(station.getLevel()));

			h.call.setTag(station);
			h.call.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
			h.call.setOnClickListener(ServiceSearchingActivity.this);

			h.province.setText(station.getProvince());
			h.city.setText(station.getCity());
			h.area.setText(station.getArea());
			h.scope.setText(station.getScope());
			// A core value of exactly "y" shows one label; any other value shows the other.
			h.core.setText(station.getCore().equals("y") ? "是" : "否");
			return convertView;
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Only real zoom changes count; showServingStations runs on zoom-in, while lastZoom
		// follows every zoom change in either direction.
		if (isZoomLevelChanged()) {
			float zoom = cameraPosition.zoom;
			if (zoom > lastZoom) {
				showServingStations();
			}
			lastZoom = zoom;
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Tapping empty map closes any open info window among the markers on screen.
		List<Marker> markers = aMap.getMapScreenMarkers();
		if (markers != null) {
			for (Marker marker : markers) {
				if (marker.isInfoWindowShown()) {
					marker.hideInfoWindow();
				}
			}
		}
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Only markers carrying a station get a view; a marker with no object returns null.
		View view = null;
		ServiceStation station = (ServiceStation) marker.getObject();
		if (station instanceof ServiceStation) {
			view = LayoutInflater.from(this).inflate(R.layout.item_service_station, null);
			// Rebinding the shared mapSH means its fields always point at the most recently built
			// window.
			inflateHolder(mapSH, view);
			mapSH.count.setVisibility(View.GONE);
			mapSH.name.setText(station.getName());
			if (curlat != -1 && curlong != -1) {

				mapSH.distance.setText(getString(R.string.distance_in_km_format,
						station.getDistance(curlong, curlat)));
			} else {
				mapSH.distance.setText(getString(R.string.unknown_distance));
			}
			mapSH.address.setText(station.getAddress());
			String tele = getString(R.string.none);
			if (station.hasTeles()) {
				ServiceStation.Telephone t = station.getTeles().get(0);
				if (TextUtils.isEmpty(t.getRegionNum())) {
					tele = t.getTeleNum();
				} else {
					tele = t.getRegionNum() + "-" + t.getTeleNum();
				}
			}
			mapSH.phone.setText(tele);
			mapSH.ratingBar.setRating(ratingStr2Float(station.getLevel()));

			mapSH.book.setTag(station);
			mapSH.book.setOnClickListener(this);
			mapSH.book.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));

			mapSH.call.setTag(station);
			mapSH.call.setEnabled(!TextUtils.isEmpty(tele) && !tele.equals(getString(R.string.none)));
			mapSH.call.setOnClickListener(this);

			// Unlike list rows, the info window also wires appointment and navigation.
			mapSH.appointment.setTag(station);
			mapSH.appointment.setOnClickListener(this);

			mapSH.navigation.setTag(station);
			mapSH.navigation.setOnClickListener(this);

			mapSH.province.setText(station.getProvince());
			mapSH.city.setText(station.getCity());
			mapSH.area.setText(station.getArea());
			mapSH.scope.setText(station.getScope());
			mapSH.core.setText(station.getCore().equals("y") ? "是" : "否");

			String data = "";
			// Level values 1 to 5 get a label (a fraction counts by its whole part). Any other
			// number, and an empty or unparsable level, leaves the level text empty.
			switch ((int) ratingStr2Float(station.getLevel())) {
			case 1:
				data = "一级站";
				break;
			case 2:
				data = "二级站";
				break;
			case 3:
				data = "三级站";
				break;
			case 4:
				data = "四级站";
				break;
			case 5:
				data = "五级站";
				break;
			}
			mapSH.level.setText(data);
		}
		return view;
	}

	/**
	 * Parses a numeric level. Null, empty or unparsable text gives 0; "3.5" gives 3.5, shown as
	 * 3.5 stars and cast to level 3 for the label.
	 */
	private float ratingStr2Float(String rating) {
		float result = 0;
		if (!TextUtils.isEmpty(rating)) {
			try {
				result = Float.valueOf(rating);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only station markers open their info window; any other marker has its window hidden.
		if (marker.getObject() != null) {
			marker.showInfoWindow();
		} else {
			marker.hideInfoWindow();
		}
		// Returning false does not consume the click, so the map's default marker handling still
		// runs.
		return false;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Forwards fixes to the listener set in activate; this does nothing before activate or
		// after a null fix.
		if (locationChangedListener != null && aMapLocation != null) {
			locationChangedListener.onLocationChanged(aMapLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		locationChangedListener = onLocationChangedListener;
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// Requests fixes from the "lbs" provider with the arguments -1 and 10, delivered to
		// onLocationChanged.
		locationManagerProxy.requestLocationData("lbs", -1, 10, this);
	}

	@Override
	public void deactivate() {

	}

	private boolean isZoomLevelChanged() {
		// Example: lastZoom 15 and current zoom 15.000005 differ by 0.000005, below EPSILON, so
		// this counts as unchanged.
		float current = aMap.getCameraPosition().zoom;
		return Math.abs((current - lastZoom)) > EPSILON;
	}

	private void showServingStations() {
	}

	/**
	 * Merges markers that lie too close on screen. Each merge adds the second marker's count into
	 * the first, sets the second to 0 and drops it from the working list, then restarts the scan.
	 * The loop ends after a full pass finds no close pair. Example: A, B and C all close: A
	 * absorbs B (A=2, B=0), then the rescan absorbs C (A=3, C=0), and B and C are removed from the
	 * map.
	 */
	private void groupTooCloseMarkers() {
		boolean markersChanged = false;
		boolean done = false;
		HashMap<Marker, Integer> numGrouped = new HashMap<Marker, Integer>();
		float scale = aMap.getScalePerPixel();
		List<Marker> markers = aMap.getMapScreenMarkers();
		do {
			yourloop: {
				done = true;
				int numMarkers = markers.size();
				for (int i = 0; i < (numMarkers - 1); i++) {
					Marker m1 = markers.get(i);
					for (int j = i + 1; j < numMarkers; j++) {
						Marker m2 = markers.get(j);
						float dist = AMapUtils.calculateLineDistance(m1.getPosition(),
								m2.getPosition());
						// Metres between the markers divided by the metres per pixel gives their
						// on-screen gap in pixels.
						if (dist / scale <= MARKER_TOO_CLOSE_THRESHOLD) {

							Integer m1Grouped = numGrouped.get(m1);
							Integer m2Grouped = numGrouped.get(m2);
							if (m1Grouped == null) {
								m1Grouped = 1;
								numGrouped.put(m1, 1);
							}
							if (m2Grouped == null) {
								m2Grouped = 1;
								numGrouped.put(m2, 1);
							}

							// A marker not seen before counts as 1, so a first merge gives 2; a
							// marker that already absorbed others carries its full count over.
							int grouped = m1Grouped + m2Grouped;
							numGrouped.put(m1, grouped);
							numGrouped.put(m2, 0);
							markersChanged = true;
							// Removing j changes the list's size and indexes, so the labeled break
							// restarts both loops from the beginning.
							markers.remove(j);
							done = false;
							break yourloop;
						}
					}

				}
			}
		} while (!done);

		if (markersChanged) {
			Iterator<Marker> iter = numGrouped.keySet().iterator();
			while (iter.hasNext()) {
				Marker marker = iter.next();
				int g = numGrouped.get(marker);
				// Only markers absorbed into another are removed; markers never near another have
				// no entry and stay.
				if (g == 0) {
					marker.remove();
				}
			}
		}
		// Resets the zoom baseline after grouping, like the update in onCameraChangeFinish.
		lastZoom = aMap.getCameraPosition().zoom;
	}
}
