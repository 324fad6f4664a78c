/*
 * Shows one device's recorded track for a single day on a 2D map and can animate a car marker
 * along it. onCreate reads the device id, the date and three summary figures from the intent.
 * onPostResume checks login and binding and then calls showTrack, which clamps the date, wires the
 * date controls and starts a background query for that day's track points, with a fuel query
 * started beside it. On success, drawCarTrack draws the route and fits the camera, and
 * preparePlayback arms the playback button. Pressing it starts a PlaybackRunnable that reposts
 * itself every interval until the last point or a cancel. playbackTask, currentDate, trackDate,
 * the summary floats and fuelConsumptions are shared between these callbacks.
 */
package com.prisavel.app.car.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.CarTrack;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.TitleView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VehicleTrackingActivity extends BaseActivity {

	/**
	 * Delay in milliseconds between two frames of the playback animation; every repost of
	 * PlaybackRunnable uses it.
	 */
	private static final long PLAYBACK_ANIMATION_INTERVAL = 100;

	/**
	 * Playback speed-up: one real second covers 100 recorded seconds, so a 10-minute gap between
	 * two points plays in 6 seconds.
	 */
	private static final float PLAYBACK_ANIMATION_TIME_SCALE = 100.0f;

	/**
	 * Intent extra keys; the three float extras default to 0 when the caller leaves them out.
	 */
	public static final String EXTRA_LOCATING_DEV_ID = "vehicle.tracking.devid";
	public static final String TRACK_DATE = "vehicle.tracking.date";
	public static final String TOTAL_MILEAGE = "totalMileage";
	public static final String TOTAL_TIME = "totalTime";
	public static final String AVG_SPEED = "avgSpeed";

	private static final String TAG = VehicleTrackingActivity.class.getName();

	/**
	 * Day-precision format used for the date indicator, for trackDate and for parsing the intent
	 * date in onPostResume.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.CHINA);

	/**
	 * Running playback, or null when idle; the playback button toggles it, and resetTracking sets
	 * it back to null.
	 */
	private PlaybackRunnable playbackTask = null;

	/**
	 * True while a track query is in flight, so showTrack does not start a second one; it is
	 * cleared on success, on failure and on cancel.
	 */
	private boolean retrievingTrack = false;

	private View trackInfo;
	private TextView mileage;
	private TextView avgSpeed;
	private TextView drivingTime;

	private View playback;

	private AMap aMap;

	private String deviceId;

	/**
	 * Day being shown, as "yyyy-MM-dd". It comes from the intent, each showTrack rewrites it, and
	 * the background query and the share bundle read it.
	 */
	private String trackDate;

	/**
	 * Moving playback marker, or null when no playback is on the map.
	 */
	private Marker carMarker;

	@Resolve
	private CarLocationService carLocationService;
	@Resolve
	private SharingService sharingService;

	@Resolve
	private AccountService accountService;

	@Resolve
	private LocationService locationService;

	private TitleView title;

	private TextView dpIndicator;

	private View dpPrevious;

	private View dpNext;

	/**
	 * Day that showTrack currently shows; the previous and next buttons shift this same object by
	 * one day and show it again.
	 */
	private Calendar currentDate;

	/**
	 * Day chosen in the picker or taken from the intent; onPostResume passes it to showTrack on
	 * each resume.
	 */
	private Calendar dateOfShowingTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ServiceUtil.getInstance(this).resolve(this);

		setContentView(R.layout.activity_vehicle_tracking);

		initTitle();

		trackInfo = findViewById(R.id.track_info_panel);

		mileage = (TextView) findViewById(R.id.mileage);

		avgSpeed = (TextView) findViewById(R.id.avg_speed);

		drivingTime = (TextView) findViewById(R.id.driving_time);

		playback = findViewById(R.id.playback);

		dpPrevious = findViewById(R.id.tracking_previous_date);
		dpIndicator = (TextView) findViewById(R.id.tracking_indicator);
		dpNext = findViewById(R.id.tracking_next_date);

		findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSharing();
			}
		});

		// These summary figures come from the caller rather than from the track points; the info
		// panel and the share bundle show them unchanged.
		Intent intent = getIntent();
		deviceId = intent.getStringExtra(EXTRA_LOCATING_DEV_ID);
		trackDate = intent.getStringExtra(TRACK_DATE);
		totalMileage = intent.getFloatExtra(TOTAL_MILEAGE, 0.0f);
		totalDrivingTime = intent.getFloatExtra(TOTAL_TIME, 0.0f);
		overallAverageSpeed = intent.getFloatExtra(AVG_SPEED, 0.0f);
		// With no device id there is nothing to query, so the activity closes without setting up
		// the map.
		if (TextUtils.isEmpty(deviceId)) {
			finish();
		} else {
			initMap();
		}
	}

	/**
	 * Sets up the title bar: the left button closes the activity, and the right one opens
	 * ServiceChatActivity through that activity's login check.
	 */
	private void initTitle() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.title_activity_vehicle_tracking);
		title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceChatActivity
						.startActivityAfterCheckLogin(VehicleTrackingActivity.this);
			}
		});
	}

	/**
	 * Shows the track for targetDate's day. It stops any playback, keeps the date from passing the
	 * present, updates the date controls and starts the track query unless one is already running.
	 */
	private void showTrack(Calendar targetDate) {
		// cancel only raises a flag; the task's next scheduled run removes the marker, as
		// described in PlaybackRunnable.run.
		if (playbackTask != null) {
			playbackTask.cancel();
		}

		// A moment after now is replaced by a copy of now, so no future day can be shown. An
		// earlier date is kept as the same object, so later changes to currentDate also change the
		// caller's Calendar.
		Calendar limit = Calendar.getInstance();
		currentDate = targetDate.getTimeInMillis() > limit.getTimeInMillis() ? (Calendar) limit
				.clone() : targetDate;

		// limit becomes today at midnight. Next stays disabled while currentDate lies within
		// today; for example, today at 09:30 is not before today's 00:00.
		limit.set(Calendar.HOUR_OF_DAY, 0);
		limit.set(Calendar.MINUTE, 0);
		limit.set(Calendar.SECOND, 0);
		limit.set(Calendar.MILLISECOND, 0);
		if (currentDate.getTimeInMillis() >= limit.getTimeInMillis()) {
			dpNext.setEnabled(false);
		} else {
			dpNext.setEnabled(true);
		}
		dpIndicator.setText(SDF.format(currentDate.getTime()));
		trackDate = SDF.format(currentDate.getTime());
		// The listeners are recreated on every call, so the picker always opens on the day then
		// shown.
		dpIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dpd = new DatePickerDialog(
						VehicleTrackingActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// getInstance keeps the present time of day, and only the year,
								// month and day are replaced; showTrack then clamps the result and
								// moves it to the end of its day.
								Calendar target = Calendar.getInstance();
								target.set(year, monthOfYear, dayOfMonth);
								dateOfShowingTrack = target;
								showTrack(dateOfShowingTrack);
							}

						}, currentDate.get(Calendar.YEAR),
						currentDate.get(Calendar.MONTH),
						currentDate.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});

		dpPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves currentDate itself, which by now holds the last millisecond of its day, so
				// day N at 23:59:59.999 becomes day N−1 at 23:59:59.999.
				currentDate.add(Calendar.DAY_OF_MONTH, -1);
				showTrack(currentDate);
			}
		});

		dpNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentDate.add(Calendar.DAY_OF_MONTH, 1);
				showTrack(currentDate);
			}
		});

		// Moves currentDate to the last millisecond of its day: midnight, plus one day, minus one
		// millisecond. The getTime calls make Calendar recompute its time from the changed fields
		// between these steps.
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);

		currentDate.getTime();

		currentDate.add(Calendar.DAY_OF_MONTH, 1);
		currentDate.add(Calendar.MILLISECOND, -1);

		currentDate.getTime();

		if (!retrievingTrack) {
			// fuelConsumptions is emptied before each query, so sharing never uses the fuel data
			// of another day.
			fuelConsumptions = new ArrayList<>();
			isQueryReport = true;
			new ApiInvocationTask<Void, List<CarTrack>>(this) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					retrievingTrack = true;
				}

				@Override
				protected List<CarTrack> doInBackgroundInternal(
						Void... params) {
					// The query range is built from trackDate, the day showTrack shows.
					Calendar calendar = Calendar.getInstance();
					// If parsing fails, calendar keeps the present time, so the range falls back
					// to today.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						calendar.setTime(sdf.parse(trackDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// For the parsed day, bTime becomes 00:00:00.000 and eTime 23:59:59.999.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					Date bTime = calendar.getTime();
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.add(Calendar.MILLISECOND, -1);
					Date eTime = calendar.getTime();

					// Fuel data comes from its own task. When no one is logged in, an empty
					// account number is passed.
					queryAvgOil(
							accountService.currentUser() != null ? accountService
									.currentUser().getAccountNum() : "", deviceId, sdf.format(bTime), sdf.format(eTime));

					// The list is used in the order the service returns it: drawing and playback
					// take its first element as the start and its last as the end.
					return carLocationService.getCarTrack(
							accountService.currentUser(), deviceId, bTime,
							eTime);
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					retrievingTrack = false;
				}

				@Override
				protected void onPostExecuteInternal(List<CarTrack> carTracks) {
					// A null or empty result draws nothing and leaves the map as it was.
					if (carTracks != null && carTracks.size() > 0) {
						drawCarTrack(carTracks);
						preparePlayback(carTracks);
						trackInfo.setVisibility(View.VISIBLE);
						// The panel shows the intent figures, with the driving time rounded to
						// whole minutes; for example, 47.6 becomes 48, shown as "00时48分".
						setTotalHeadData(totalMileage, Math.round(totalDrivingTime), overallAverageSpeed);
					}
					retrievingTrack = false;
					super.onPostExecuteInternal(carTracks);
				}

				@Override
				protected void onInvocationFailed(String status, String message) {
					retrievingTrack = false;
					aMap.clear();
					locationService
							.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
								@Override
								public void onLocated(LocationService.Location location) {
									LatLng center = new LatLng(
											location.latitude,
											location.longitude);
									aMap.moveCamera(CameraUpdateFactory
											.newLatLngZoom(center, 11));
									trackInfo.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onFailedLocating() {
								}
							});
					Toast.makeText(VehicleTrackingActivity.this,
							"该时段暂无轨迹", Toast.LENGTH_SHORT).show();
				}
			}.execute(new Void[0]);
		}
	}

	/**
	 * Fuel results for the shown day. showTrack resets this list, only a non-null result replaces
	 * it, and sharing reads its first element.
	 */
	private List<FuelConsumption> fuelConsumptions;

	/**
	 * Queries DataService for fuel use by account, device and date strings in a background task. A
	 * failed call returns null, which leaves fuelConsumptions unchanged.
	 */
	private void queryAvgOil(final String accountNum, final String
                             deviceId, final String from, final String to) {
		new ApiInvocationTask<Void, List<FuelConsumption>>(this) {
			@Override
			protected List<FuelConsumption> doInBackgroundInternal(Void... voids) {
				List<FuelConsumption> fuelConsumpationByDate;
				try {
					fuelConsumpationByDate = AndroidApplication.getApplication()
							.getService(DataService.class).getFuelConsumpationByDate(accountNum, deviceId,
                                    from, to);
				} catch (ApiInvocationException e) {
					e.printStackTrace();
					fuelConsumpationByDate = null;
				}
				return fuelConsumpationByDate;
			}

			@Override
			protected void onPostExecuteInternal(List<FuelConsumption> fuelConsumptions) {

				if (fuelConsumptions != null) {
					VehicleTrackingActivity.this.fuelConsumptions = fuelConsumptions;
				}
				super.onPostExecuteInternal(fuelConsumptions);
			}
		}.disableLoadingView(false).execute();
	}

	private boolean isToday(Date date) {
		return date != null
				&& getDataString(new Date()).equals(getDataString(date));
	}

	private String getDataString(Date date) {
		String s;
		if (date == null) {
			s = "";
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			s = format.format(date);
		}
		return s;
	}

	/**
	 * Moves the marker along carTracks in recorded time, sped up by PLAYBACK_ANIMATION_TIME_SCALE.
	 * Each run measures the scaled time since the first run and walks forward from the current
	 * segment until it finds the segment that contains that time. Its fields keep progress between
	 * runs, so passed segments are never walked again.
	 */
	private class PlaybackRunnable implements Runnable {

		private List<CarTrack> carTracks;

		/**
		 * uptimeMillis of the first run, or -1 before it; -1 makes the next run place the marker
		 * at the start instead of moving it.
		 */
		private long start = -1;

		/**
		 * Index of the point that starts the segment being played.
		 */
		private int currentTrack;

		private int trackSize;

		/**
		 * Metres covered by the segments fully passed so far, handed to onPlaybackProgressing.
		 */
		private float accumulatedMileage = 0.0f;

		/**
		 * Scaled seconds taken up by the segments fully passed so far; elapsed never falls below
		 * it, because a segment is only passed once elapsed has reached its end.
		 */
		private float trackElapsedTime = 0.0f;

		private boolean isCancelled = false;

		public PlaybackRunnable(List<CarTrack> carTracks) {
			this.carTracks = carTracks;
			this.currentTrack = 0;
			this.trackSize = carTracks.size();
		}

		public void cancel() {
			isCancelled = true;
		}

		@Override
		public void run() {
			// cancel() only sets a flag, so a pending run still fires once more (within one
			// interval) and then resets the marker through onPlaybackCancelled, unless a newer
			// run has started meanwhile, whose marker and task that reset would drop.
			if (isCancelled) {
				if (playbackTask == null || playbackTask == this) {
					onPlaybackCancelled();
				}
				return;
			} else {
				if (start != -1) {
					long current = SystemClock.uptimeMillis();
					// For example, 2.5 real seconds since the start gives 250 scaled seconds.
					float elapsed = ((current - start) / 1000.0f)
							* PLAYBACK_ANIMATION_TIME_SCALE;

					// Each pass either finds elapsed inside the current segment, draws a frame and
					// returns, or uses up that segment and moves on. When every segment has been
					// used, the loop ends at the last point.
					while (currentTrack < trackSize - 1) {
						CarTrack ct = carTracks.get(currentTrack);
						CarTrack nt = carTracks.get(currentTrack + 1);

						long fromTime = ct.getUpdateTime().getTime();
						long toTime = nt.getUpdateTime().getTime();
						// Scaled seconds that the segment lasts, taken from the two points'
						// timestamps.
						float tElapsed = (toTime - fromTime) / 1000.0f;
						if (elapsed < trackElapsedTime + tElapsed) {
							// interpolate the position between the two track points
							double latStep = (nt.getLatitude() - ct
									.getLatitude()) / tElapsed;
							double lngStep = (nt.getLongitude() - ct
									.getLongitude()) / tElapsed;
							float delta = (elapsed - trackElapsedTime);

							LatLng ll = new LatLng(ct.getLatitude() + delta
									* latStep, ct.getLongitude() + delta
									* lngStep);

							// The rotation comes from the direction recorded at the segment's
							// starting point.
							onPlaybackProgressing(ll, elapsed, ct.getSpeed(),
									accumulatedMileage, ct.getDirection());

							// Schedules the next frame one interval later on the main thread.
							trackInfo.postDelayed(this,
									PLAYBACK_ANIMATION_INTERVAL);
							return;
						} else {
							trackElapsedTime += tElapsed;
						}

						LatLng llF = new LatLng(ct.getLatitude(),
								ct.getLongitude());
						LatLng llT = new LatLng(nt.getLatitude(),
								nt.getLongitude());
						float dist = AMapUtils.calculateLineDistance(llF, llT);
						accumulatedMileage += dist;

						currentTrack++;
					}

					// currentTrack now points at the last point; a list with a single point
					// reaches this line on its first timed run.
					CarTrack t = carTracks.get(currentTrack);
					LatLng ll = new LatLng(t.getLatitude(), t.getLongitude());
					onPlaybackEnd(ll);
				} else {
					// The first run records the start time and places the marker on the first
					// point.
					start = SystemClock.uptimeMillis();
					CarTrack t = carTracks.get(currentTrack);
					LatLng ll = new LatLng(t.getLatitude(), t.getLongitude());
					onPlaybackStart(ll);
					trackInfo.postDelayed(this, PLAYBACK_ANIMATION_INTERVAL);
				}

			}
		}
	}

	/**
	 * Replaces any earlier playback marker with a car icon centred on the given point.
	 */
	private void onPlaybackStart(LatLng latLng) {
		if (carMarker != null) {
			carMarker.remove();
		}

		MarkerOptions opt = new MarkerOptions();
		opt.position(latLng)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.playback_car_marker))
				.anchor(0.5f, 0.5f);
		carMarker = aMap.addMarker(opt);
	}

	/**
	 * Moves the marker to the interpolated point, turns it to the recorded direction and redraws
	 * the map.
	 */
	private void onPlaybackProgressing(LatLng latLng, float elapsed,
                                       float speed, float accumulatedMileage, int direction) {
		carMarker.setPosition(latLng);
		carMarker.setRotateAngle(direction);
		aMap.invalidate();
	}

	/**
	 * Leaves the marker on the last point for one second and then calls resetTracking. That clears
	 * playbackTask, so the next click starts a fresh playback.
	 */
	private void onPlaybackEnd(LatLng latLng) {
		carMarker.setPosition(latLng);
		aMap.invalidate();
		playback.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetTracking();
			}
		}, 1000);
	}

	private void onPlaybackCancelled() {
		resetTracking();
	}

	/**
	 * Removes the playback marker, clears playbackTask and writes the intent's summary figures
	 * back into the info panel.
	 */
	private void resetTracking() {
		if (carMarker != null) {
			carMarker.remove();
			aMap.invalidate();
			carMarker = null;
		}
		if (playbackTask != null) {
			playbackTask = null;
		}
		if(isQueryReport) {
			setTotalHeadData(totalMileage, Math.round(totalDrivingTime), overallAverageSpeed);
		} else {
			mileage.setText(
                    getString(R.string.track_info_mileage, totalMileage));
			drivingTime.setText(
                    getString(R.string.track_info_driving_time, drivingTimeFormChange(Math.round(totalDrivingTime))));
			avgSpeed.setText(getString(R.string.track_info_avg_speed,
                    overallAverageSpeed));
		}

	}

	/**
	 * Formats a number of minutes as hours and minutes, each padded to two digits and followed by
	 * 时 and 分. The fraction is dropped, so 125.9 gives "02时05分".
	 */
	public static String drivingTimeFormChange(float time) {
		String hh;
		long driTime = (long) time;
		if(driTime / 60 < 10) {
			hh = "0" + driTime / 60;
		} else {
			hh = "" + driTime / 60;
		}
		String mm;
		if(driTime % 60 < 10) {
			mm = "0" + driTime % 60;
		} else {
			mm = "" + driTime % 60;
		}
		return hh + "时" + mm + "分";
	}


	/**
	 * Binds the playback button to the most recently loaded track. A click during playback cancels
	 * and drops the task; otherwise it starts a new PlaybackRunnable after one interval.
	 */
	private void preparePlayback(final List<CarTrack> carTracks) {
		playback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playbackTask != null) {
					playbackTask.cancel();
					// Setting this to null lets the pending cancelled run reset the marker, since
					// run only resets when playbackTask is null or is itself.
					playbackTask = null;
				} else {
					playbackTask = new PlaybackRunnable(carTracks);

					playback.postDelayed(playbackTask,
							PLAYBACK_ANIMATION_INTERVAL);
				}
			}
		});
	}

	/**
	 * Summary figures read from the intent; the info panel and the share bundle show them.
	 */
	private float totalMileage = 0f;
	private float totalDrivingTime = 0f;
	private float overallAverageSpeed = 0f;

	private void updateTrackInfo(List<CarTrack> carTracks) {
		float mileage = 0.0f;
		long drivingTime = 0;
		float avgSpeed = 0.0f;
		Iterator<CarTrack> iter = carTracks.iterator();
		CarTrack prev = iter.next();
		LatLng llPrev = new LatLng(prev.getLatitude(), prev.getLongitude());
		avgSpeed += prev.getSpeed();
		while (iter.hasNext()) {
			CarTrack curr = iter.next();
			LatLng llCurr = new LatLng(curr.getLatitude(), curr.getLongitude());
			mileage += AMapUtils.calculateLineDistance(llPrev, llCurr);
			drivingTime += curr.getUpdateTime().getTime()
					- prev.getUpdateTime().getTime();
			avgSpeed += curr.getSpeed();
			prev = curr;
			llPrev = llCurr;
		}
		float meanSpeed = avgSpeed / carTracks.size();

		totalMileage = mileage / 1000.0f;
		totalDrivingTime = drivingTime / 60000.0f;
		overallAverageSpeed = totalMileage / totalDrivingTime * 60;

		if(isQueryReport) {
			setTotalHeadData(reportTotalMileage, reportTotalDrivingTime, reportOverallAverageSpeed);
		} else {
			this.mileage.setText(getString(R.string.track_info_mileage, totalMileage));

			this.drivingTime.setText(getString(R.string.track_info_driving_time, drivingTimeFormChange(totalDrivingTime)));

			this.avgSpeed.setText(getString(R.string.track_info_avg_speed, overallAverageSpeed));
		}
		trackInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Writes the three lines of the info panel. The driving time uses a fixed "行驶时长: " label in
	 * front of drivingTimeFormChange's text.
	 */
	private void setTotalHeadData(float mileage, float drivingTime, float overallAverageSpeed) {
		this.mileage.setText(
				getString(R.string.track_info_mileage, mileage));

		this.drivingTime.setText(String.format("行驶时长: %s", drivingTimeFormChange(drivingTime)));

		this.avgSpeed.setText(getString(R.string.track_info_avg_speed,
				overallAverageSpeed));
	}

	/**
	 * Clears the map, draws all points as one polyline with start and end markers, and centres the
	 * camera on their bounding box. It needs a non-empty list, which the caller checks.
	 */
	private void drawCarTrack(List<CarTrack> carTracks) {
		aMap.clear();
		LatLng northernmost = null;
		LatLng easternmost = null;
		LatLng southernmost = null;
		LatLng westernmost = null;
		PolylineOptions po = new PolylineOptions();
		po.width(9).color(
				VehicleTrackingActivity.this.getResources().getColor(
						R.color.trace_line_color));
		for (CarTrack track : carTracks) {
			LatLng ll = new LatLng(track.getLatitude(), track.getLongitude());
			po.add(ll);

			// These four extremes give the bounding box of all points, used for both the centre
			// and the zoom.
			if (easternmost == null || ll.longitude > easternmost.longitude) {
				easternmost = ll;
			}

			if (westernmost == null || ll.longitude < westernmost.longitude) {
				westernmost = ll;
			}

			if (southernmost == null || ll.latitude < southernmost.latitude) {
				southernmost = ll;
			}

			if (northernmost == null || ll.latitude > northernmost.latitude) {
				northernmost = ll;
			}
		}

		aMap.addPolyline(po);
		CarTrack start = carTracks.get(0);
		CarTrack end = carTracks.get(carTracks.size() - 1);
		LatLng ptStart = new LatLng(start.getLatitude(), start.getLongitude());
		LatLng ptEnd = new LatLng(end.getLatitude(), end.getLongitude());
		// An anchor of 0.9 places the lower part of each pin icon on its point.
		aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.car_track_start_point))
				.position(ptStart).anchor(0.5f, 0.9f));
		aMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.car_track_end_point))
				.position(ptEnd).anchor(0.5f, 0.9f));

		double midLat = (southernmost.latitude + northernmost.latitude) / 2.0;
		double midLng = (easternmost.longitude + westernmost.longitude) / 2.0;
		LatLng mid = new LatLng(midLat, midLng);

		// range is the longer side of the box in degrees. If every point is the same, it is 0, and
		// 0.001 is used instead so the logarithm stays finite.
		double rangeLat = Math.abs(southernmost.latitude
				- northernmost.latitude);
		double rangeLng = Math.abs(easternmost.longitude
				- westernmost.longitude);
		double range = Math.max(rangeLat, rangeLng);
		if (range == 0.0) {
			range = 0.001;
		}
		// zoom = log2(360 / range) + 1; for example, a range of 0.1° gives about 12.8. Any range
		// below about 0.0055° is capped at 17.
		float zoomLevel = (float) (Math.log((360.0 / range)) / Math.log(2)) + 1;
		if (zoomLevel > 17.0f) {
			zoomLevel = 17.0f;
		}

		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mid, zoomLevel));
	}

	/**
	 * Takes the map once from the layout's map fragment and, if a last location is known, pans
	 * there without changing the zoom.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			LocationService.Location lastLocation = locationService.getLastLocation();
			if (lastLocation != null) {
				aMap.moveCamera(CameraUpdateFactory
						.changeLatLng(new LatLng(lastLocation.latitude,
								lastLocation.longitude)));
			}
		}
	}

	private float reportTotalMileage = 0f;
	private float reportTotalDrivingTime = 0f;
	private float reportOverallAverageSpeed = 0f;

	/**
	 * Set by showTrack before each query; while it is true, resetTracking refills the panel
	 * through setTotalHeadData.
	 */
	private boolean isQueryReport = false;

	/**
	 * Runs on every resume, so the track is requested again whenever the activity returns to the
	 * foreground. Defaults to the intent's date, or today, when no date has been picked.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The date is worked out only on the first resume, and later resumes reuse the chosen day.
		// If parsing fails, the date stays at the present moment.
		if (dateOfShowingTrack == null) {
			dateOfShowingTrack = Calendar.getInstance();
			try {
				dateOfShowingTrack.setTime(SDF.parse(trackDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Account account = accountService.currentUser();
		// With no user logged in, the track is shown only after a successful login.
		if (account == null) {
			CheckLoginView.checkLogin(this, new CheckLoginView.OnLoginListener() {

				@Override
				public void onBack() {

				}

				@Override
				public void loginSuccess() {
					showTrack(dateOfShowingTrack);
				}

				@Override
				public void loginFail(String err_msg) {
					Toast.makeText(VehicleTrackingActivity.this, err_msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// A user with no roles gets the bind prompt, and every choice in it closes the
			// activity.
			if (account.getRoles() == null || account.getRoles().size() == 0) {
				CheckBindView.checkBind(this, new CheckBindView.OnBindListener() {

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
				showTrack(dateOfShowingTrack);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void openShareSelectionActivity(String shareTitle) {
		startActivityForResult(new Intent(this, ShareLocationActivity.class)
				.putExtra("shareTitle", shareTitle), 22);
	}

	/**
	 * Takes a map screenshot and saves it to a file. It then opens UploadShareActivity with the
	 * file path, the date, the intent figures and the first fuel entry's average, or 0 when there
	 * is no entry.
	 */
	private void doSharing() {
		aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {

			@Override
			public void onMapScreenShot(Bitmap bitmap) {
				File f = FileUtil.saveMapScreenShot(
						VehicleTrackingActivity.this, bitmap);
				String filePath = f.getAbsolutePath();
				Bundle bundle = new Bundle();
				bundle.putInt("tag", UploadShareActivity.TAG_TRACK);
				bundle.putString("filePath", filePath);
				bundle.putString("date", trackDate);
				bundle.putFloat("mileage", totalMileage);
				bundle.putFloat("time", totalDrivingTime);
				bundle.putFloat("aveSpeed", overallAverageSpeed);
				bundle.putFloat(
						"oilWear",
						fuelConsumptions != null && fuelConsumptions.size() > 0 && fuelConsumptions.get(0) != null ? fuelConsumptions
								.get(0).getAvg_fuel() : 0);
				Intent intent = new Intent(VehicleTrackingActivity.this,
						UploadShareActivity.class);
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});
	}

	private void queryCarReport(final String id,final String devId, final String beginTime, final String endTime) {
		new ApiInvocationTask<Void, List<CarDriveReport>>(this) {
			@Override
			protected List<CarDriveReport> doInBackgroundInternal(Void... voids) {
				List<CarDriveReport> driveReportData;
				try {
					driveReportData = AndroidApplication.getApplication()
							.getService(CarDriveReportService.class).getDriveReportData(id, devId, beginTime, endTime);
				} catch (ApiInvocationException e) {
					e.printStackTrace();
					driveReportData = null;
				}
				return driveReportData;
			}

			@Override
			protected void onPostExecuteInternal(List<CarDriveReport> carDriveReports) {
				super.onPostExecuteInternal(carDriveReports);
				if (carDriveReports != null && carDriveReports.size() > 0) {
					reportTotalMileage = carDriveReports.get(0).getTotalMileage();
					if (carDriveReports.get(0).getDrivieTime() != null && !carDriveReports.get(0).getDrivieTime().equals("")) {
						reportTotalDrivingTime =  Float.parseFloat(carDriveReports.get(0).getDrivieTime());
					}
					float sp = reportTotalMileage / reportTotalDrivingTime * 60;
					if(Float.isInfinite(sp)) {
						sp = 0.0f;
					}
					reportOverallAverageSpeed = sp;
				}
				setTotalHeadData(reportTotalMileage, reportTotalDrivingTime, reportOverallAverageSpeed);

			}
		}.disableLoadingView(false).execute(new Void[0]);
	}
}
