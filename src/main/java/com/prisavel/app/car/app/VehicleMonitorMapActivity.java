/*
 * Displays the user's cars as markers on a map and merges markers that would sit too close on
 * screen into one marker that shows a count; a single car's marker opens a detail window. After a
 * login and binding check in onStart, showCarLocations runs a background task. The task loads the
 * full car list once, then each requested car's location, using a per-device cache that serves a
 * location for up to two minutes. The results are stored in allLocations, the camera is fitted to
 * them, and the markers are rebuilt from allLocations whenever the zoom level changes. A drawer
 * fragment lets the user pick which cars are shown, and a plate or device-id search zooms onto
 * matching cars, which the back key then undoes.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnMapClickListener;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMapScreenShotListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.VehicleMonitorCarListFragment.OnCarListConfirmedListener;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckBindView.OnBindListener;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CheckLoginView.OnLoginListener;
import com.prisavel.app.car.view.TitleView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Serves as the map's location source, marker click handler, info-window provider, camera and load
 * listener, receiver of the car list drawer's selection and receiver of map screenshots; these
 * callbacks all share the fields below.
 */
@SuppressLint("SimpleDateFormat")
public class VehicleMonitorMapActivity extends BaseActivity implements LocationSource, AMapLocationListener, OnMarkerClickListener,
		InfoWindowAdapter, OnMapClickListener, OnCarListConfirmedListener,
		OnCameraChangeListener,OnMapLoadedListener,OnMapScreenShotListener{
	
	/**
	 * Intent extra holding one device id; when present, the title changes and the drawer and the
	 * first load start with only that car selected.
	 */
	public static final String EXTRA_LOCATING_DEV_ID = "vehicle.locating.dev.id";
	
	// 根据当前地图缩放层次确定需要间隔的距离
	private static final int MARKER_TOO_CLOSE_THRESHOLD = 50;
	/**
	 * Tolerance for comparing zoom floats; a camera move whose zoom differs by less than this does
	 * not regroup markers.
	 */
	private static final float EPSILON = 1e-5f;
	private static final String TAG = VehicleMonitorMapActivity.class
			.getName();
	/**
	 * Shared formatter for the update time in the info window; SimpleDateFormat is not
	 * thread-safe, and it is used only from getInfoWindow.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	public static final int OPEN_SHARE_LOCATION_ACTIVITY = 666;
	/**
	 * Request code for the car details screen; a RESULT_OK for it drops both location caches and
	 * reloads the account.
	 */
	private static final int OPEN_CAR_DETAIL_ACTIVITY = 555;

	/**
	 * Obtained once in init; init runs only when the bind check in onCreate returns true.
	 */
	private AMap aMap;
	/**
	 * Callback handed in by the map through activate and cleared in deactivate; device fixes are
	 * forwarded only while it is set.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private LocationManagerProxy locationManagerProxy;
	@Resolve
	private CarLocationService carLocationService;
	@Resolve
	private AccountService accountService;
	/**
	 * Device ids chosen for display; null or empty means every car in the full list. Set by the
	 * drawer, the launch extra or restored state.
	 */
	private Set<String> showingCars;
	private float zoomLevel;
	/**
	 * Screen metrics used to make each info window 90% of the screen width.
	 */
	private DisplayMetrics dm;
	//初始定位车辆devId  如果为null 就显示默认所有车辆
	private String initialLocationDevId;
	/**
	 * Holds the car list fragment at its END edge; initializeCarsList locks it closed when the
	 * user has at most one car.
	 */
	private DrawerLayout drawer;
	/**
	 * Every car of the current user, loaded once by the fetch task under lockedObject and reset to
	 * null after a car detail change so the next fetch reloads it.
	 */
	private List<CarPositionInfo> cachedCarFullList;
	/**
	 * 2 * 60 * 1000 = 120000 ms; cached locations older than this are fetched again.
	 */
	private static final long CACHE_EXPIRE_TIME = 2 * 60 * 1000;
	@Resolve
	private LocationService locationService;
	/**
	 * Per-device location with the time it was fetched; written from the task's worker callables,
	 * hence the concurrent map.
	 */
	private ConcurrentHashMap<String, CachedCarLocation> cachedLocations = new ConcurrentHashMap<String, CachedCarLocation>();
	/**
	 * Every marker added by this class, so clearCarMarkers can take them all off the map.
	 */
	private List<Marker> allMarkers = new ArrayList<Marker>();
	private TitleView title;
	/**
	 * Zoom at which markers were last grouped; isZoomLevelChanged compares the camera against it.
	 */
	private float lastZoom = 0.0f;
	private boolean mapLoaded = false;
	/**
	 * Locations from the last non-empty fetch; the source for regrouping and for the search.
	 */
	private List<CarLocation> allLocations;
	private Button btnSearch;
	private EditText editSearch;
	/**
	 * Center from the latest centerMap call, including a search; the back key returns to it at
	 * allCarZoom.
	 */
	private LatLng center;
	/**
	 * Set after a search zoom; while true the back key restores the all-car zoom instead of
	 * leaving.
	 */
	private boolean isScaled;
	private float allCarZoom;
	/**
	 * Stays true only when the bind check in onCreate returned false; it then keeps
	 * checkAndShowCarLocations from repeating that check for an empty role list.
	 */
	private boolean toastHasShow = false;
	
	@Resolve
	private SharingService sharingService;
	/**
	 * Set before a share screenshot so that the next onStart skips one reload.
	 */
	private boolean isBackFromShare;
	/**
	 * Records a load requested before the map finished loading; onMapLoaded runs it.
	 */
	private boolean pendingShowingCar = false;
	private IWXAPI iwxapi;
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Target used by onMapScreenShot; the share screen's result changes it, WeChat chat by
	 * default.
	 */
	private SHARE_MEDIA shareMedia=SHARE_MEDIA.WEIXIN;
	
	// 对象加锁
	private Object lockedObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ServiceUtil.getInstance(this).resolve(this);
		
		initialLocationDevId = getIntent().getStringExtra(EXTRA_LOCATING_DEV_ID);
		
		setContentView(R.layout.activity_vehicle_monitor_map);

		drawer = (DrawerLayout) findViewById(R.id.drawer);

		initTitle();
		toastHasShow = true;
		if (CheckBindView.checkBind(this, new OnBindListener() {
			@Override
			public void onGotoBuy() {
				finish();
			}
			
			@Override
			public void onGotoBind() {
				finish();
			}
			
			@Override
			public void onCancel() {
				finish();
			}
			
			@Override
			public void onBack() {
				finish();
			}
		})) {
			toastHasShow = false;
			// Only on this path are the map, its listeners and the search button set up.
			init();
			initBottom();
		}
		
		findViewById(R.id.surrounding_resources).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent surroundingIntent = new Intent(VehicleMonitorMapActivity.this, SurroundingResourcesActivity.class);
				startActivity(surroundingIntent);
			}

		});

		iwxapi=WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		iwxapi.registerApp(WX_APP_ID);
	}

	/**
	 * The title text depends on whether a launch device was given. Without the extra, a list
	 * button is added beside the chat button; otherwise only the chat button is added. An empty
	 * extra counts as absent for the text but as present for the buttons.
	 */
	private void initTitle() {
		title = (TitleView) findViewById(R.id.title);

		if (TextUtils.isEmpty(initialLocationDevId)) {
			title.setTitle(R.string.vehicle_monitor);
		} else {
			title.setTitle(R.string.locating_car);
		}
		
		title.pushLeftButton(R.drawable.s_back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		if (initialLocationDevId != null) {
			title.pushRightButton(R.drawable.service_list, new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					ServiceChatActivity.startActivityAfterCheckLogin(VehicleMonitorMapActivity.this);
				}
			});
		} else {
			title.pushRightButton(R.drawable.service_list, new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					ServiceChatActivity.startActivityAfterCheckLogin(VehicleMonitorMapActivity.this);
				}
			});
			title.pushRightButton(R.drawable.hl_menu, new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(VehicleMonitorMapActivity.this, VehicleMonitorListActivity.class));
				}
			});
		}
	}

	/**
	 * Clears the markers and starts a fetch for the chosen cars; an empty array tells the task to
	 * fetch every car in the full list.
	 */
	private void showCarLocations() {
		clearCarMarkers();
		
		if (showingCars != null && showingCars.size() > 0) {
			String[] devIds = new String[showingCars.size()];
			showingCars.toArray(devIds);
			new FetchCarLocationTask().execute(devIds);
		} else {
			new FetchCarLocationTask().execute(new String[]{});
		}
	}

	/**
	 * Fits the camera to the bounding box of the given locations. The center is the box midpoint
	 * and the zoom is log2(360 / widest span) + 1, capped at mostZoomLevel. Example: a span of 0.1
	 * degree gives log2(3600) + 1 ≈ 12.8. A single car has span 0, replaced by 0.001, giving about
	 * 19.5, so the cap applies. Passing true stores the result as the zoom the back key returns
	 * to.
	 */
	private void centerMap(List<CarLocation> carLocations, float mostZoomLevel, boolean isAllCarZoom) {
		float latFrom = 0.0f, latTo = 0.0f, lngFrom = 0.0f, lngTo = 0.0f;
		
		int max = carLocations.size();
		
		for (int i = 0; i < max; i++) {
			CarLocation loc = carLocations.get(i);
			
			// The first location seeds both ends of the box so later ones can only widen it.
			if (i == 0) {
				latFrom = latTo = loc.getLatitude();
				lngFrom = lngTo = loc.getLongitude();
			} else {
				float lat = loc.getLatitude(), lng = loc.getLongitude();
				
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
		
		center = new LatLng((latFrom + latTo) / 2, (lngFrom + lngTo) / 2);
		
		double range = Math.max(Math.abs(latTo - latFrom), Math.abs(lngTo - lngFrom));
		
		// All locations are at one point; the small span keeps 360 / range finite.
		if (range == 0) {
			range = 0.001;
		}
		
		zoomLevel = (float) (Math.log(360.0 / range) / Math.log(2)) + 1;
		
		if (zoomLevel > mostZoomLevel) {
			zoomLevel = mostZoomLevel;
		}
		
		if (isAllCarZoom) {
			allCarZoom = zoomLevel;
		}
		
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
	}

	/**
	 * Builds one car's marker from an inflated view with its plate. The icon is chosen in this
	 * order: red alert if the device has unread failure or maintenance alerts; grey if there is no
	 * update time. For a status other than 1, or an update at least 30 minutes old (1800000 ms),
	 * it is red when any alert string is non-empty, else grey. Otherwise it is green when the
	 * speed is above 0 and yellow when it is not.
	 */
	private Marker addCarLocationMarker(CarLocation loc) {
		Date now = Calendar.getInstance().getTime();

		View m = getLayoutInflater().inflate(R.layout.car_loc_marker, null);
		ImageView markerImage = (ImageView) m.findViewById(R.id.marker);
		TextView plateText = (TextView) m.findViewById(R.id.plate_number);

		plateText.setText(loc.getPlateNumber());

		MarkerOptions mo = new MarkerOptions();

		LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
		mo.title(loc.getPlateNumber()).draggable(false).position(ll)
				.anchor(0.5f, 0.6f);

		NotificationService service = AndroidApplication.getApplication().getService(NotificationService.class);
		if (service.getUnReadCountByDevId(
				accountService.getAccountNumSmartly(), loc.getDeviceId(),MessageInfoType.FailureAlert,MessageInfoType.MaintenanceAlert)>0) {
			markerImage.setImageResource(R.drawable.marker_red_alert);
		}else if (loc.getUpdateTime() != null) {
				// Absolute difference, so an update time in the future counts the same as one in
				// the past.
				long diff = Math.abs(loc.getUpdateTime().getTime()
						- now.getTime());
				if (loc.getStatus() != 1 || diff >= 1800000) {
					if (loc.getAlerts() != null) {

						boolean isAlerts=false;
						for (String s : loc.getAlerts()) {
							if (!TextUtils.isEmpty(s)) {
								isAlerts = true;
								break;
							}
						}
						
						if (isAlerts) {
							markerImage.setImageResource(R.drawable.marker_red);
						}else{
							markerImage.setImageResource(R.drawable.marker_grey);
						}
					} else {
						markerImage.setImageResource(R.drawable.marker_grey);
					}
				} else {
					if ((loc.getSpeed() > 0)) {
						markerImage.setImageResource(R.drawable.marker_green);
					} else {
						markerImage.setImageResource(R.drawable.marker_yellow);
					}
				}
		} else {
			markerImage.setImageResource(R.drawable.marker_grey);
		}
		
		mo.icon(BitmapDescriptorFactory.fromView(m));
		Marker marker = aMap.addMarker(mo);
		// The attached CarLocation is how onMarkerClick and getInfoWindow tell a single-car marker
		// from a group marker.
		marker.setObject(loc);
		allMarkers.add(marker);
		
		return marker;
	}
	
	/**
	 * Marker for a group of cars, placed at the group's bounding-box midpoint and labelled with
	 * the count in base 10. It carries the list itself, so the click and info-window code treat it
	 * as a group.
	 */
	private Marker addAggregatedMarker(ArrayList<CarLocation> locs) {
		MarkerOptions mo = new MarkerOptions();

		LatLng ll = calculateCenter(locs);
		
		mo.draggable(false).position(ll).anchor(0.5f, 0.9f);
		
		View m = getLayoutInflater().inflate(R.layout.car_loc_marker_aggregated, null);
		TextView numAggregated = (TextView) m.findViewById(R.id.num_aggregated);
		
		numAggregated.setText(Integer.toString(locs.size(), 10));
		
		mo.icon(BitmapDescriptorFactory.fromView(m));
		Marker marker = aMap.addMarker(mo);
		marker.setObject(locs);
		allMarkers.add(marker);
		
		return marker;
	}
	
	/**
	 * Returns the midpoint of the extreme latitudes and longitudes, not the mean: cars at
	 * longitudes 10, 10 and 20 give 15. The list must be non-empty, because the four extremes
	 * start as null.
	 */
	private LatLng calculateCenter(ArrayList<CarLocation> locs) {
		CarLocation n = null, e = null, w = null, s = null;
		
		for (CarLocation loc : locs) {
			float lng = loc.getLongitude();
			float lat = loc.getLatitude();
			
			if (e == null || lng > e.getLongitude()) {
				e = loc;
			}
			
			if (w == null || lng < w.getLongitude()) {
				w = loc;
			}
		
			if (s == null || lat < s.getLatitude()) {
				s = loc;
			}
			
			if (n == null || lat > n.getLatitude()) {
				n = loc;
			}
		}
		
		return new LatLng((s.getLatitude() + n.getLatitude()) / 2, (e.getLongitude() + w.getLongitude()) / 2);
		
	}

	/**
	 * 初始化地图设定
	 */
	private void init() {
		// getInfoWindow sizes its windows from these metrics.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// GPS is turned off on the location proxy before the map can request fixes through
		// activate.
		locationManagerProxy = LocationManagerProxy.getInstance(this);
		locationManagerProxy.setGpsEnable(false);
	
		// Listeners are wired once. The camera starts at the last known device location when there
		// is one. lastZoom takes the starting zoom so the first camera callback regroups only
		// after a real zoom change.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			aMap.getUiSettings().setMyLocationButtonEnabled(true);
			aMap.setMyLocationEnabled(true);
			aMap.setLocationSource(this);
			aMap.setOnMarkerClickListener(this);
			aMap.setOnMapClickListener(this);
			aMap.setInfoWindowAdapter(this);
			aMap.setOnCameraChangeListener(this);
			aMap.setOnMapLoadedListener(this);
			LocationService.Location lastLocation = locationService.getLastLocation();
			if (lastLocation != null) {
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lastLocation.latitude, lastLocation.longitude)));
			}
			lastZoom = aMap.getCameraPosition().zoom;
		}
		
		editSearch = (EditText) findViewById(R.id.edit_search);
		
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search works only after a fetch has filled allLocations. Plate matching ignores
				// case, but device ids must contain the trimmed text as typed. Matches are fitted
				// with a zoom cap of 19 without changing the all-car zoom.
				if (allLocations != null && allLocations.size()>0) {
					String s = editSearch.getText().toString();
					
					if (!TextUtils.isEmpty(s.trim())) {
						List<CarLocation> matchingLoc = new ArrayList<CarLocation>();
						
						for (CarLocation location : allLocations) {
							if (location.getPlateNumber() != null && (location.getPlateNumber().toUpperCase().contains(s.trim().toUpperCase()))
									|| location.getDeviceId() != null && (location.getDeviceId().contains(s.trim()))) {
								matchingLoc.add(location);
							}
						}
						
						if (matchingLoc.size() > 0) {
							centerMap(matchingLoc, 19.0f, false);
							isScaled = true;
						} else {
							Toast.makeText(VehicleMonitorMapActivity.this, "搜索不到您要找的车辆", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After a search zoom, the first back press returns to the all-car zoom at the stored
		// center and is consumed; the next press gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isScaled) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, allCarZoom));
			isScaled = false;
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes arriving after deactivate are dropped because the listener is null then.
		if (locationChangedListener != null && aMapLocation != null) {
			locationChangedListener.onLocationChanged(aMapLocation);
		}
	}

	/**
	 * The platform location callbacks do nothing; only the map SDK's own fix above is forwarded.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Called by the map when its location layer starts. It stores the map's callback, recreates
	 * the proxy if it is missing, and registers this activity for location data.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		locationChangedListener = onLocationChangedListener;
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		locationManagerProxy.requestLocationData("lbs", -1, 10, this);
	}

	/**
	 * Reverse of activate: drops the callback so late fixes are ignored, then stops updates.
	 */
	@Override
	public void deactivate() {
		locationChangedListener = null;
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(this);
		}
	}

	/**
	 * A single-car marker recenters the camera and opens its window; a group marker hides its
	 * window. Returning false also lets the map run its default click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		Object obj = marker.getObject();
		
		if (obj != null && obj instanceof CarLocation) {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
			
			marker.showInfoWindow();
		} else {
			marker.hideInfoWindow();
		}

		return false;
	}

	/**
	 * Position of the car whose window was built last; set in getInfoWindow.
	 */
	private LatLng currentCar;

	/**
	 * Builds the detail window only for single-car markers; groups and markers without an object
	 * get null. The address view's minimum height is the font spacing times the lines the text
	 * needs plus one: text 1000 px wide on a 400 px line gives ceil(2.5) + 1 = 4 lines.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.layout_car_loc_details, null);

		final int windowWidth = (int) (dm.widthPixels * 0.9f);
		v.setMinimumWidth(windowWidth);

		Object obj = marker.getObject();
		
		final CarLocation loc;

		if (obj == null) {
			return null;
		} else if (obj instanceof CarLocation) {
			loc = (CarLocation) marker.getObject();
		} else {
			return null;
		}
		
		currentCar = marker.getPosition();

		// Line breaks are stripped so the width measured below matches one continuous line.
		String locString = getString(R.string.car_location,
				loc.getLocation()).replaceAll("[\r\n]", "");

		TextView locText = (TextView) v.findViewById(R.id.location);
		View carInfoList = v.findViewById(R.id.car_info_list);
		
		Paint textPaint = locText.getPaint();
		
		int textWidth = (int) textPaint.measureText(locString, 0, locString.length());
		
		// The usable line width subtracts the side padding of both the window and the inner list
		// from the window width.
		int lineWidth = windowWidth - v.getPaddingLeft() - v.getPaddingRight() - carInfoList.getPaddingLeft() - carInfoList.getPaddingRight();
		
		int lines = (int) Math.ceil(textWidth / (lineWidth * 1.0f)) + 1;
		
		locText.setMinimumHeight((int) (textPaint.getFontSpacing() * lines));

		String time = "";

		((TextView) v.findViewById(R.id.plate_number)).setText(loc
				.getPlateNumber());
		((TextView) v.findViewById(R.id.device_and_sim)).setText(getString(
				R.string.device_and_sim, loc.getDeviceId(), loc.getSimId()));
		locText.setText(locString);

		// With no update time, the label shows an empty time.
		if (loc.getUpdateTime() != null) {
			time = SDF.format(loc.getUpdateTime());
		}

		((TextView) v.findViewById(R.id.update_time)).setText(getString(
				R.string.update_time, time));

		v.findViewById(R.id.car_info).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only admins of this device may open its details; others see a toast.
						Account acc = accountService.currentUser();
						if (acc.isAdminOf(loc.getDeviceId())) {
							Intent intent = new Intent(
									VehicleMonitorMapActivity.this,
									CarDetailsActivity.class);

							String plateNumber = loc.getPlateNumber();

							intent.putExtra("plateNumber",
									plateNumber);
							intent.putExtra("vehicle.tracking.devid", loc.getDeviceId());

							// The result of this request triggers the cache reset in
							// onActivityResult.
							startActivityForResult(intent, OPEN_CAR_DETAIL_ACTIVITY);
						} else {
							Toast.makeText(VehicleMonitorMapActivity.this, R.string.limit_no,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		v.findViewById(R.id.more).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action sheet opens only when someone is logged in and receives the admin
				// flag and device type for this car.
				Account account = accountService.currentUser();
				if (account != null) {
					CarActionFragment frag = CarActionFragment.newInstance(loc.getDeviceId(), loc.getPlateNumber(), account.isAdminOf(loc.getDeviceId()), account.getDevType(loc.getDeviceId()));
					frag.show(getSupportFragmentManager(), "action");
				}
			}
		});

		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Tapping the map closes every open info window among the markers on screen.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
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
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	/**
	 * Markers are regrouped only when the zoom changed, because grouping depends on metres per
	 * pixel; a pan keeps the existing markers.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		if (isZoomLevelChanged()) {
			float zoom = cameraPosition.zoom;
			
			clearCarMarkers();
			showCarMarkers();
			lastZoom = zoom;
		}
	}

	/**
	 * Runs a load that checkAndShowCarLocations postponed because the map was not ready.
	 */
	@Override
	public void onMapLoaded() {
		mapLoaded = true;
		
		if (pendingShowingCar) {
			pendingShowingCar = false;
			showCarLocations();
		}
	}

	/**
	 * Loads locations for the given device ids, or for every car when none are given. A cached
	 * location younger than two minutes is used directly; others are fetched through callables
	 * passed to submit, then awaited. A car whose fetch throws ApiInvocationException is left out
	 * rather than failing the load.
	 */
	private class FetchCarLocationTask extends
			ApiInvocationTask<String, List<CarLocation>> {

		public FetchCarLocationTask() {
			super(VehicleMonitorMapActivity.this);
		}

		@Override
		protected List<CarLocation> doInBackgroundInternal(String... params) {
			// The full list is loaded once and shared with initializeCarsList, which reads it
			// under the same lock.
			synchronized (lockedObject) {
				if (cachedCarFullList == null) {
					Account currentUser = accountService.currentUser();

					cachedCarFullList = carLocationService
							.listCarsPosition(currentUser);
				}
			}
			
			List<CarLocation> locations = null;
			if (cachedCarFullList != null && cachedCarFullList.size() != 0) {
				
				// No ids means all cars, taken from the full list.
				if (params == null || params.length == 0) {
					params = new String[cachedCarFullList.size()];
					int i = 0;
					for (CarPositionInfo cpi : cachedCarFullList) {
						params[i++] = cpi.getDeviceId();
					}
				}

				locations = new ArrayList<CarLocation>();
				List<Future<CarLocation>> carLocFutures = new ArrayList<Future<CarLocation>>();

				for (String car : params) {
					CarLocation cl = getLastLocation(car);
					if (cl != null) {
						locations.add(cl);
					} else {
						carLocFutures.add(this
								.submit(new Callable<CarLocation>() {

									@Override
									public CarLocation call() throws Exception {
										CarLocation carLocation = null;
										try {
											carLocation = carLocationService
													.getCarLocation(
															accountService
																	.currentUser(),
															car);
											Date now = Calendar.getInstance()
													.getTime();
											CachedCarLocation ccl = new CachedCarLocation();
											ccl.location = carLocation;
											ccl.updateTime = now;
											// Each fresh result is cached with its fetch time for
											// getLastLocation.
											cachedLocations.put(
													carLocation.getDeviceId(),
													ccl);
										} catch (ApiInvocationException e) {
											Log.w(TAG,
													"Unable to retrieve car location with device id: " + car);
											// Just ignore the car if by any
											// chance it cannot retrieve the
											// location
											e.printStackTrace();
										}

										// Null when the fetch failed; the collecting loop skips
										// nulls.
										return carLocation;
									}
								}));
					}
				}

				// Futures are awaited in submit order. An interrupt skips that car, while an
				// ExecutionException aborts the task with a RuntimeException.
				for (Future<CarLocation> f : carLocFutures) {
					try {
						CarLocation loc = f.get();
						if (loc != null) {
							locations.add(loc);
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} catch (ExecutionException e1) {
						e1.printStackTrace();
						throw new RuntimeException(e1);
					}
				}
			}

			// Null when the user has no cars; empty when no car's location could be obtained.
			return locations;
		}

		/**
		 * Builds the car list drawer whatever the result. Only for a non-empty result does it fit
		 * the camera with a zoom cap of 17, store the result as allLocations and regroup the
		 * markers.
		 */
		@Override
		protected void onPostExecuteInternal(
				List<CarLocation> carLocations) {
			super.onPostExecuteInternal(carLocations);
			initializeCarsList();
			
			if (carLocations != null && carLocations.size() > 0) {
				clearCarMarkers();
				// All car locations has been retrieved
				centerMap(carLocations, 17.0f, true);
				
				allLocations = carLocations;
				
				showCarMarkers();
			}
		}
		
		@Override
		protected void onInvocationFailed(String status, String message) {
			super.onInvocationFailed(status, message);
			
			// Only status "-1" shows the server's message here.
			if (status.equals("-1")) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Returns the cached location for a device when it was stored at most CACHE_EXPIRE_TIME ago,
	 * else null. Expired entries stay in the map until the next fetch overwrites them.
	 */
	private CarLocation getLastLocation(String deviceId) {
		CarLocation location = null;
		
		CachedCarLocation ccl = cachedLocations.get(deviceId);
		if (ccl != null) {
			long now = Calendar.getInstance().getTimeInMillis();

			if (now - ccl.updateTime.getTime() <= CACHE_EXPIRE_TIME) {
				// Using cached value
				location = ccl.location;
			}
		}
		
		return location;
	}
	
	/**
	 * A location plus the time it was fetched, both set together when it is cached.
	 */
	private static class CachedCarLocation {
		public CarLocation location;
		public Date updateTime;
	}
	
	/**
	 * Groups cars whose screen distance is at most 50 pixels, computed as metres divided by metres
	 * per pixel at the current zoom. Each pass compares groups by their first car; the first close
	 * pair found is merged into the earlier group, and passes repeat until one merges nothing.
	 * Example: at 10 m per pixel, cars 400 m apart are 40 px apart and merge; at 600 m they stay
	 * separate.
	 */
	private void showCarMarkers() {
		if (allLocations == null || allLocations.size() == 0) {
			return;
		}
		
		ArrayList<ArrayList<CarLocation>> locs = new ArrayList<ArrayList<CarLocation>>();
		
		for (CarLocation l : allLocations) {
			ArrayList<CarLocation> locList = new ArrayList<CarLocation>();
			locList.add(l);
			locs.add(locList);
		}
		
		boolean done;
		float scale = aMap.getScalePerPixel();
		
		do {
			done = true;
			
			int num = locs.size();
			
			loop0:
			for (int i = 0; i < num - 1; i++) {
				
				ArrayList<CarLocation> ll1 = locs.get(i);
				CarLocation l1 = ll1.get(0);
				
				for (int j = i + 1; j < num; j++) {
					ArrayList<CarLocation> ll2 = locs.get(j);
					CarLocation l2 = ll2.get(0);
					
					LatLng latLng1 = new LatLng(l1.getLatitude(), l1.getLongitude());
					LatLng latLng2 = new LatLng(l2.getLatitude(), l2.getLongitude());
					
					float dist = AMapUtils.calculateLineDistance(latLng1, latLng2);
					
					// Cars at exactly the same spot get the second one shifted 0.0004 degrees in a
					// random north-east direction, since latRate² + lonRate² = 1. This edits the
					// stored CarLocation, so the shift persists into later regroupings, while the
					// merge test below uses the distance measured before the shift.
					if (dist == 0) {
						// Nudge cars at the same spot slightly apart
						double latRate = Math.random();
						double lonRate = Math.sqrt(1 - latRate * latRate);
						
						l2.setLatitude(l2.getLatitude() + 0.0004f*(float)latRate);
						l2.setLongitude(l2.getLongitude() + 0.0004f*(float)lonRate);
					}
					
					if (dist / scale <= MARKER_TOO_CLOSE_THRESHOLD) {
						ll1.addAll(ll2);
						locs.remove(ll2);
						done = false;
						// One merge ends the pass because the list just shrank and num no longer
						// matches its size.
						break loop0;
					}
				}
			}
		} while (!done);
		
		// A single-car group gets a car marker; larger groups get a count marker.
		for (ArrayList<CarLocation> loc : locs) {
			if (loc.size() == 1) {
				CarLocation cl = loc.get(0);
				addCarLocationMarker(cl);
			} else {
				addAggregatedMarker(loc);
			}
		}
	}

	/**
	 * The drawer's preselection is the launch device if given, else the cars being shown, else
	 * every car in the full list. The fragment is created and committed only when none exists yet.
	 */
	private void initializeCarsList() {

		boolean shouldCommitFragment = false;
		VehicleMonitorCarListFragment frag = (VehicleMonitorCarListFragment) getSupportFragmentManager().findFragmentById(R.id.car_list);
		
		Set<String> selectedDevices = new HashSet<String>();
		synchronized (lockedObject) {
			if (initialLocationDevId != null) {
				selectedDevices.add(initialLocationDevId);
			} else if (showingCars != null && showingCars.size() > 0) {
				for (String device : showingCars) {
					selectedDevices.add(device);
				}
			} else {
				for (CarPositionInfo cpi : cachedCarFullList) {
					selectedDevices.add(cpi.getDeviceId());
				}
			}
			
			if (frag == null) {
				shouldCommitFragment = true;
				frag = VehicleMonitorCarListFragment.createInstance(cachedCarFullList, selectedDevices);
			}
		}
		
		// Removing by tag first keeps repeated fetches from stacking search buttons; the button,
		// which toggles the drawer, is added only when there is more than one car.
		title.removeRightButton("search");
		if (cachedCarFullList.size() > 1) {
			title.pushRightButton(R.drawable.s_search, "search", new OnClickListener() {

				@Override
				@SuppressLint("InlinedApi")
				public void onClick(View v) {
					if (drawer.isDrawerOpen(Gravity.END)) {
						drawer.closeDrawer(Gravity.END);
					} else {
						drawer.openDrawer(Gravity.END);
					}
				}
			});
			
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		if (shouldCommitFragment) {
			getSupportFragmentManager().beginTransaction().replace(R.id.car_list, frag).commit();
		}
	}
	
	/**
	 * The ids confirmed in the drawer become the shown set, and a fresh fetch replaces the
	 * markers.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCarListConfirmed(Set<String> deviceIds) {
		drawer.closeDrawer(Gravity.END);
		
		showingCars = deviceIds;
		showCarLocations();
	}

	/**
	 * True when the camera zoom differs from lastZoom by more than EPSILON.
	 */
	private boolean isZoomLevelChanged() {
		float current = aMap.getCameraPosition().zoom;
		
		return Math.abs(current - lastZoom) > EPSILON;
	}

	/**
	 * Reloads on every start except the one right after returning from a share screenshot, which
	 * only clears the flag.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (isBackFromShare) {
			isBackFromShare = false;
		}else{
			checkAndShowCarLocations();
		}
	}
	
	/**
	 * No account opens the login flow and retries after success. A null role list, or an empty one
	 * when the onCreate bind check did not fail, opens the bind dialog, whose every choice closes
	 * the screen. Otherwise the load runs now or waits until the map has loaded.
	 */
	private void checkAndShowCarLocations() {
		Account account = accountService.currentUser();
		if (account==null) {
			CheckLoginView.checkLogin(this, new OnLoginListener() {
				
				@Override
				public void onBack() {
				}
				
				@Override
				public void loginSuccess() {
					checkAndShowCarLocations();
				}
				
				@Override
				public void loginFail(String err_msg) {
					Toast.makeText(VehicleMonitorMapActivity.this, err_msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (account.getRoles()==null||(account.getRoles().size() == 0 && !toastHasShow)) {
			CheckBindView.checkBind(this, new OnBindListener() {
				@Override
				public void onGotoBuy() {
					finish();
				}
				
				@Override
				public void onGotoBind() {
					finish();
				}
				
				@Override
				public void onCancel() {
					finish();
				}
				
				@Override
				public void onBack() {
					finish();
				}
			});
		} else {
			// The launch device seeds the shown set only when nothing was restored or chosen.
			if (showingCars == null && initialLocationDevId != null) {
				showingCars = new HashSet<String>();
				showingCars.add(initialLocationDevId);
			}
			if (mapLoaded) {
				showCarLocations();
			} else {
				pendingShowingCar = true;
			}
		}
	}

	/**
	 * Saves the screenshot requested after the share screen and shares it to the WeChat target
	 * held in shareMedia.
	 */
	@Override
	public void onMapScreenShot(final Bitmap bitmap) {
		File file = FileUtil.saveMapScreenShot(this, bitmap);
		sharingService.shareByUmeng(this, shareMedia,file);
	}
	
	/**
	 * Takes a map screenshot and passes the saved file to the sharing service's general share
	 * rather than to a fixed target.
	 */
	private void doSharing() {
		aMap.getMapScreenShot(new OnMapScreenShotListener() {
			
			@Override
			public void onMapScreenShot(final Bitmap bitmap) {
				File file = FileUtil.saveMapScreenShot(VehicleMonitorMapActivity.this, bitmap);
				sharingService.share(VehicleMonitorMapActivity.this, file);
			}
		});
	}
	
	/**
	 * Removes each marker from the map and from allMarkers through the iterator, so the list can
	 * change while it is walked, then redraws the map.
	 */
	private void clearCarMarkers() {
		
		for (Iterator<Marker> iter = allMarkers.iterator(); iter.hasNext();) {
			Marker marker = iter.next();
			marker.remove();
			iter.remove();
		}
		
		aMap.invalidate();
	}

	/**
	 * Saves the shown device ids under "showing" so a recreated screen can show the same cars.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (showingCars != null) {
			outState.putStringArrayList("showing", new ArrayList<String>(
					showingCars));
		}
	}

	/**
	 * Restores the saved ids as a new set; a missing key leaves showingCars unchanged.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		ArrayList<String> showing = savedInstanceState
				.getStringArrayList("showing");
		if (showing != null) {
			showingCars = new HashSet<String>(showing);
		}
	}

	/**
	 * After car details report a change, both caches are dropped so the next fetch reloads
	 * everything, and the account info is refreshed in the background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == OPEN_CAR_DETAIL_ACTIVITY
				&& resultCode == RESULT_OK) {
			// 刷新车机信息
			cachedCarFullList = null;
			cachedLocations.clear();

			new ApiInvocationTask<Void, Account>(this) {

				@Override
				protected Account doInBackgroundInternal(Void... param) {
					return accountService.getAccountInfo(accountService
							.getAccountNumSmartly());
				}
			}.disableLoadingView(false).execute();
		}
		
		// A result for request 22 with data picks the WeChat target from share_type, where an
		// unknown value keeps the previous one. It then takes a screenshot that onMapScreenShot
		// shares, and isBackFromShare stops the following onStart from reloading.
		if (resultCode == RESULT_OK && requestCode == 22 && data != null) {
			int type = data.getIntExtra("share_type", -1);
			switch (type) {
			case ShareLocationActivity.SHARE_WECHAT:
				shareMedia = SHARE_MEDIA.WEIXIN;
				break;
			case ShareLocationActivity.SHARE_MOMENTS:
				shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
				break;
			}
			isBackFromShare = true;
			aMap.getMapScreenShot(this);
		}
	}
	
	private void initBottom(){
	}
	
	/**
	 * Opens the web screen with the given URL and title resource id.
	 */
	public void gotoWeb(int titleId,String url) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra(WebActivity.WEB_URL, url);
		it.putExtra(WebActivity.TITLE_INTRESID, titleId);
		startActivity(it);
	}
	
	/**
	 * Same as above, but the web screen is started for a result under the given request code.
	 */
	public void gotoWeb(int titleId,String url,int requestCode) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra(WebActivity.WEB_URL, url);
		it.putExtra(WebActivity.TITLE_INTRESID, titleId);
		startActivityForResult(it, requestCode);
	}
}
