/*
 * Shows a driving-behavior score for one vehicle on one chosen day, which defaults to yesterday.
 * onCreate builds the views and calls init, which builds the vehicle list once and then calls
 * showData. showData fetches the day's behavior scores in the background and either draws them
 * through showView or, when there are none, checks the day's drive report to choose between an
 * error toast and the empty-state view. Picking a plate or a date changes deviceId or curDate and
 * calls init or showData again; the share button exists only while scores are displayed.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.DriveAction;
import com.prisavel.app.car.entity.DriveScore;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.RadarChart;
import com.prisavel.app.car.view.SelectView;
import com.prisavel.app.car.view.TitleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class DrivingBehaviorActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Formats every date sent to the services and shown on screen, so the request parameters and
	 * the label always use the same yyyy-MM-dd form.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
	public static final String PLATE_NUMBER = "PLATE_NUMBER";

	private SelectView plateNum;
	private TextView tvDate;
	private TitleView title;
	private String plateNumber, deviceId;

	private LinearLayout chartLayout;
	private RadarChart radarChart;
	Account account;
	private String mobile;
	private boolean flag = true;
	private int roleId;
	private List<RoleInfoEx> roles;
	private String TODAY = "";
	private View defaultView;
	private Context context = this;
	private String tagOfShareBtn = "shareButton";

	private TextView bv_tips1;
	private TextView bv_tips2;
	private TextView bv_score;

	private Calendar lastDay;
	private Calendar curDate;

	/**
	 * Switches the selected vehicle; it reloads data only when the index differs from roleId, and
	 * re-picking the current plate just refreshes its text.
	 */
	private SelectView.OnItemClickLister listen;

	@Resolve
	private SharingService sharingService;

	private int[] colors = { R.color.chart1, R.color.chart2, R.color.chart3, R.color.chart4, R.color.chart5,
			R.color.chart6, R.color.chart7, R.color.chart8, R.color.chart9, R.color.chart10 };

	/**
	 * Sum of the displayed behavior scores, set in showView and sent with the share request.
	 */
	private int drive_score = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceUtil.getInstance(this).resolve(this);
		setContentView(R.layout.activity_drivingbehavior);
		initTitle();

		plateNumber = getIntent().getStringExtra(PLATE_NUMBER);
		// curDate and lastDay start as the same Calendar object; the date handler later gives
		// lastDay a new instance, so changing one afterwards does not change the other.
		lastDay = Calendar.getInstance();
		lastDay.add(Calendar.DATE, -1);
		curDate = lastDay;

		plateNum = (SelectView) findViewById(R.id.bv_selectview);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvDate.setText(SDF.format(curDate.getTime()));
		tvDate.setOnClickListener(this);
		defaultView = findViewById(R.id.db_default);

		bv_tips1 = (TextView) findViewById(R.id.bv_tips1);
		bv_tips2 = (TextView) findViewById(R.id.bv_tips2);
		bv_score = (TextView) findViewById(R.id.bv_score);
		bv_score.setOnClickListener(this);

		radarChart = new RadarChart(this, 10, 10, null, null);
		chartLayout = (LinearLayout) findViewById(R.id.bv_chart);
		chartLayout.addView(radarChart);

		// roleId must be in place before the listener and init run, because the listener compares
		// the clicked index against it.
		roleId = 0;
		listen = new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				plateNumber = roles.get(curIndex).getCLcnNo();
				plateNum.setText(plateNumber);
				deviceId = roles.get(curIndex).getCDevCde();
				if (curIndex != roleId) {
					roleId = curIndex;
					init();
				}
				Log.i("yzpPlateDev", plateNumber + "  " + deviceId);
			}
		};
		init();
	}

	/**
	 * Loads the account and mobile number once, builds the vehicle list only on the first call
	 * because roles is non-null afterwards, and then always refreshes the data.
	 */
	public void init() {
		if (account == null)
			account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();

		if (mobile == null)
			mobile = AndroidApplication.getApplication().getService(AccountService.class).getAccountNumSmartly();

		if (roles == null) {

			roles = new ArrayList<RoleInfoEx>();
			// firstCar is the index of the vehicle whose plate matches the one passed in the
			// intent; with no match it stays 0, and with duplicates the last match wins.
			int count = 0, firstCar = 0;
		for (Map.Entry<Device, Account.Role> entity : account.getRoles().entrySet()) {
				// Only owners and admins count as admin, and canShow decides per device type
				// whether the vehicle offers driving behavior at all.
				boolean admin = entity.getValue() == Account.Role.Owner || entity.getValue() == Account.Role.Admin;
				if (CarActionFragment.canShow(CarActionFragment.ActionTitle.DRIVING_BEHAVIOR, admin, entity.getKey().getDeviceType())) {
					Device device = entity.getKey();
					RoleInfoEx roleEx = new RoleInfoEx(device.getDeviceId(), device.getPlateNumber());
					roles.add(roleEx);
					if (device.getPlateNumber().equals(plateNumber)) {
						firstCar = count;
					}
					count++;
				}

			}
			// With no eligible vehicle the selector is never set up and deviceId stays null, yet
			// showData still runs with it; flag keeps the selector from being set up twice.
			if (roles != null && roles.size() > 0 && flag) {
				List<String> plateNumberList = new ArrayList<String>();
				for (int i = 0; i < roles.size(); i++) {
					plateNumberList.add(roles.get(i).getCLcnNo());
				}
				String[] pnl = plateNumberList.toArray(new String[plateNumberList.size()]);
				plateNumber = roles.get(firstCar).getCLcnNo();
				deviceId = roles.get(firstCar).getCDevCde();
				plateNum.setSelectedIndex(firstCar);
				roleId = firstCar;
				plateNum.init(this, pnl, listen);
				plateNum.setText(plateNumber);
				flag = false;
			}

			Log.i("yzpPlateDev", plateNumber + "  " + deviceId);
		}
		showData();
	}

	private void initTitle() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle("驾驶行为");
		title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrivingBehaviorActivity.this.finish();
			}
		});
		title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceChatActivity.startActivityAfterCheckLogin(DrivingBehaviorActivity.this);
			}
		});
	}

	@SuppressLint("NewApi")
	private void showData() {
		new ApiInvocationTask<String, DriveAction>(this) {

			@Override
			protected DriveAction doInBackgroundInternal(String... params) {
				// params[0] is the device id and params[1] the formatted date, in the order passed
				// to execute below.
				return ((AndroidApplication) DrivingBehaviorActivity.this.getApplication()).getService(DataService.class).getDriveAction(params[0],
						params[1]);
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecuteInternal(DriveAction result) {
				if (result != null && result.getScores() != null && result.getScores().size() > 0) {
					showView(result.getScores());
				} else {
					// 无评分时查询当日行驶报告，判断是数据异常还是无数据
					title.removeRightButton(tagOfShareBtn);
					new ApiInvocationTask<String, List<CarDriveReport>>(DrivingBehaviorActivity.this) {
						@Override
						protected List<CarDriveReport> doInBackgroundInternal(String... params) {
							// The same date is passed as both the third and the fourth argument,
							// so the report covers a single day.
							return AndroidApplication.getApplication().getService(CarDriveReportService.class)
									.getDriveReportData(params[0], params[1], params[2], params[2]);
						}

						@Override
						protected void onPostExecuteInternal(List<CarDriveReport> carDriveReports) {
							if (carDriveReports != null && carDriveReports.size() > 0
									&& carDriveReports.get(0).getTotalMileage() > 0) {
								// 当日有行驶里程即“数据错误”
								Toast.makeText(DrivingBehaviorActivity.this, "该日驾驶数据异常，建议联系客服处理", Toast.LENGTH_SHORT).show();
								defaultView.setVisibility(View.GONE);
								findViewById(R.id.behavior_content).setVisibility(View.GONE);
							} else {
								// With no mileage the default view is shown with imageView2 in
								// place of imageView1, marking the day as having no data rather
								// than bad data.
								defaultView.setVisibility(View.VISIBLE);
								findViewById(R.id.behavior_content).setVisibility(View.GONE);
								findViewById(R.id.imageView1).setVisibility(View.GONE);
								findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
							}
							super.onPostExecuteInternal(carDriveReports);
						}

						@Override
						protected void onInvocationFailed(String status, String message) {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
							defaultView.setVisibility(View.GONE);
							findViewById(R.id.behavior_content).setVisibility(View.GONE);
						}
					}.execute(mobile, deviceId, SDF.format(curDate.getTime()));
				}
				// Runs the base post-execute handling on both the score path and the
				// fallback-query path.
				super.onPostExecuteInternal(result);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				// A failed score query hides both the content and the default view, leaving only
				// the toast.
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				title.removeRightButton(tagOfShareBtn);
				defaultView.setVisibility(View.GONE);
				findViewById(R.id.behavior_content).setVisibility(View.GONE);
			}
		}.execute(deviceId, SDF.format(curDate.getTime()));

		Log.i("yzpParams", mobile + "  " + deviceId + "  " + SDF.format(curDate.getTime()));
	}

	/**
	 * Draws the radar chart, sums the scores into the total and picks the tip text from that
	 * total.
	 */
	private void showView(List<DriveScore> result) {

		defaultView.setVisibility(View.GONE);
		findViewById(R.id.behavior_content).setVisibility(View.VISIBLE);
		int count = 0;
		float[] scores = new float[10];
		String[] titles = new String[10];

		// Clears all ten slots so that a shorter list leaves empty axes on the chart instead of
		// leftovers from an earlier day.
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 0;
			titles[i] = "";
		}

		if (result != null && result.size() > 0) {
			// Only the first ten behaviors are used; extra entries are ignored but still never
			// reach the total.
			for (int i = 0; i < 10 && i < result.size(); i++) {
				count += result.get(i).getScore();
				titles[i] = result.get(i).getBehavior();
				scores[i] = result.get(i).getScore();
			}
		}

		radarChart.updateData(scores, titles);
		drive_score = count;
		// Removing before pushing ensures only one share button exists after repeated loads.
		title.removeRightButton(tagOfShareBtn);
		title.pushRightButton(R.drawable.share_icon, tagOfShareBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSharing();
			}
		});

		// The 99-score tip is the fallback; it stays for totals 91 to 99 and for any total above
		// 100. For example, a total of 85 selects the 90 tip and a total of 100 selects the 100
		// tip.
		String tips = getResources().getString(R.string._99_score_tips);
		// Each tip string is split into two lines at a fixed character position, 14 for most tips
		// and 12 for the 100 tip, so a string shorter than that would throw.
		String tip1 = tips.substring(0, 14);
		String tip2 = tips.substring(14);
		if (count <= 60) {
			tips = getResources().getString(R.string._60_score_tips);
			tip1 = tips.substring(0, 14);
			tip2 = tips.substring(14);
		} else if (count <= 90) {
			tips = getResources().getString(R.string._90_score_tips);
			tip1 = tips.substring(0, 14);
			tip2 = tips.substring(14);
		} else if (count == 100) {
			tips = getResources().getString(R.string._100_score_tips);
			tip1 = tips.substring(0, 12);
			tip2 = tips.substring(12);
		}
		bv_tips1.setText(tip1);
		bv_tips2.setText(tip2);

		String tempScore = getResources().getString(R.string.score);
		// Negative totals display as 0, but drive_score keeps the raw sum for sharing.
		tempScore = String.format(tempScore, count >= 0 ? count : 0);
		SpannableString spanScore = new SpannableString(tempScore);
		// Both spans stop one character short of the end, so the final character of the formatted
		// score keeps the default color and size.
		spanScore.setSpan(new ForegroundColorSpan(Color.RED), 0, spanScore.length() - 1,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spanScore.setSpan(new RelativeSizeSpan(1.5f), 0, spanScore.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		bv_score.setText(spanScore);
	}

	/**
	 * Packs the user's portrait, display name, selected date and current total into a bundle for
	 * the share screen.
	 */
	private void doSharing() {
		Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
		Bundle b = new Bundle();
		b.putInt("tag", UploadShareActivity.TAG_BEHAVIOR);
		b.putString("portraitUrl", account.getPortrait());
		b.putString("name",
				TextUtils.isEmpty(account.getNiceName()) ? account.getAccountNum() : account.getNiceName());
		b.putString("date", SDF.format(curDate.getTime()));
		Log.e("yzpScore_1", drive_score + "");
		b.putInt("score", drive_score);

		Intent intent = new Intent(this, UploadShareActivity.class);
		intent.putExtra("bundle", b);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_date:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Both cal and the fresh lastDay carry the current time of day, and lastDay is
					// created second, so picking yesterday passes the check while today or any
					// later date is rejected.
					Calendar cal = Calendar.getInstance();
					cal.set(year, monthOfYear, dayOfMonth);
					lastDay = Calendar.getInstance();
					lastDay.add(Calendar.DATE, -1);
					if (cal.compareTo(lastDay) > 0) {
						Toast.makeText(DrivingBehaviorActivity.this,"不能查询今天及之后的日期", Toast.LENGTH_SHORT).show();
					} else {
						// Only an accepted date replaces curDate and triggers a reload; a rejected
						// pick leaves the current date and data untouched.
						curDate = cal;
						tvDate.setText(SDF.format(curDate.getTime()));
						showData();
					}
				}
			}, curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.bv_score:
			// Opens the detail screen for the same device and date that the score was loaded for.
			startActivity(new Intent(this, DisgonseResultActivity.class).putExtra(DisgonseResultActivity.DEV_CODE, deviceId)
					.putExtra(DisgonseResultActivity.DATE, SDF.format(curDate.getTime())));
			break;
		default:break;
		}
	}
}
