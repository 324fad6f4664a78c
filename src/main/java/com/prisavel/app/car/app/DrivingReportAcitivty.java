/*
 * Shows a monthly driving report for one of the signed-in account's vehicles, as a list and a
 * daily-mileage line chart. onCreate wires the views, the month picker and the plate selector
 * before calling init(). init() builds the selectable vehicles once from the account's roles, then
 * calls loadData(). loadData() reads the terminal-number label and myCalendar, fetches the month's
 * records in the background and prepends a totals row. The result is handed to setList() and to
 * the chart, and the swipe-refresh listener re-runs the same load.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.CarDriveReportAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.LineChart;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.NetworkUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * onRefresh passes false to loadData, while init and a month change pass true; the flag goes
 * straight to disableLoadingView.
 */
public class DrivingReportAcitivty  extends HeaderActivity  implements MySwipeRefreshLayout.OnRefreshListener{
	/**
	 * Intent extra keys. init preselects the vehicle whose device id equals the ARG_DEVICE_ID
	 * extra.
	 */
	public static final String ARG_DEVICE_ID = "vehicle.tracking.devid";
	public static final String PLATE_NUMBER = "plateNumber";

	private SelectView plateNum;
	private SelectView.OnItemClickLister listen;
	private TextView tvTime;
	/**
	 * Holds the end day of the selected month as returned by checkDate. Its year and month seed
	 * the picker, its date ends the query range, and it sets the chart's month.
	 */
	private Calendar myCalendar;
	/**
	 * monthFormat gives the label and the "yyyy-MM-01" start of the range; dateFormat gives the
	 * end date and parses report dates for the chart.
	 */
	private SimpleDateFormat monthFormat=new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private AndroidApplication app;
	private Account account;
	private String plateNumber;
	private String deviceId;
	private String startTime;
	private String endTime;
	private TextView terminalNumber;
	private ListView list;
	private CarDriveReportAdapter adapter;
	protected Context context=this;
	private View defaultView;
	private MySwipeRefreshLayout swipe;  
	private String msg;  
	/**
	 * Cleared after the plate selector is first set up in init, so that setup happens at most
	 * once.
	 */
	private boolean flag=true;
	private FrameLayout lineChartLayout;
	private LineChart lineChart;
	/**
	 * One decimal, at least one integer digit, e.g. 12.34 gives "12.3" and 0.5 gives "0.5".
	 */
	final DecimalFormat fnum = new DecimalFormat("##0.0");

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving_report);
		setTitle(R.string.driving_report);
		setRightButton(R.drawable.service_list);
		app = (AndroidApplication) getApplication();
		plateNum = (SelectView) findViewById(R.id.plate_number_spinner);
		terminalNumber = (TextView) findViewById(R.id.terminal_number);
		tvTime = (TextView) findViewById(R.id.tv_time);
		myCalendar = Calendar.getInstance();
		// Starts on the current month clamped by checkDate; on the 1st of a month the label
		// already shows the previous month.
		myCalendar = checkDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH));
		String dateText = monthFormat.format(myCalendar.getTime());
		tvTime.setText(dateText);

		tvTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(DrivingReportAcitivty.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picked day is ignored; only the year and month go through checkDate,
						// so a current or future month ends at yesterday.
						myCalendar = checkDate(year, monthOfYear);
						tvTime.setText(monthFormat.format(myCalendar.getTime()));
						loadData(true);
					}
				}, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 1);

				datePickerDialog.show();
				// The hide step walks the picker's child views by fixed index; if that layout
				// differs, the exception is caught and printed and the dialog stays usable with
				// its day column.
				try {
					// hide the day column so only year and month can be picked
					DatePicker dp = findDatePicker((ViewGroup) datePickerDialog
							.getWindow().getDecorView());
					if (dp != null) {
						((ViewGroup) ((ViewGroup) dp.getChildAt(0))
								.getChildAt(0)).getChildAt(2).setVisibility(
										View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		list=(ListView) findViewById(R.id.driving_report_list);
		defaultView=findViewById(R.id.dr_default);
		// Reset here and replaced in init by the index of the preselected vehicle.
		roleId=0;
		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);  
		swipe.setOnRefreshListener(this);   
		swipe.setSp(getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE));
		swipe.setLastTimePrefName(Const.PREF_LAST_DRIVING_REPORT);
		// The labels are always updated, but a reload only happens when the index changes. init()
		// with roles already built goes straight to loadData, which reads the terminal-number
		// label, so the label must be set first.
		listen=new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				plateNum.setText(roles.get(curIndex).getCLcnNo());
				terminalNumber.setText(roles.get(curIndex).getCDevCde());
				if(curIndex!=roleId){
					roleId=curIndex;
					init();
				}
			}
		};
		Intent intent = getIntent();
		// Either extra may be absent; a null deviceId matches no vehicle, so the first one is
		// selected, and init overwrites both fields when any vehicle qualifies.
		plateNumber = intent.getStringExtra(PLATE_NUMBER);
		deviceId = intent.getStringExtra(ARG_DEVICE_ID);
		init();

		lineChartLayout = (FrameLayout)findViewById(R.id.line_chart_layout);
		lineChart = new LineChart(this);
		// Builds the chart's point text. Calendar months are zero-based, hence the +1: MONTH 2 and
		// DATE 5 give "3月5日", a date. The daily-total-mileage line is added only when the first
		// series has a value at that point, and val2 is ignored.
		lineChart.setOnDateChangedListener(new LineChart.OnDateChangedListener() {
			@Override
			public List<String> onDateChanged(Calendar calendar, boolean haveVal1, float val1, boolean haveVal2, float val2) {
				List<String> resultText = new ArrayList<String>();
				resultText.add((calendar.get(Calendar.MONTH)+1) + "月" + calendar.get(Calendar.DATE) + "日");
				if (haveVal1) {
					resultText.add("每日总里程：" + fnum.format(val1) + "km");
				}
				return resultText;
			}
		});
		lineChartLayout.addView(lineChart);
	}

	/**
	 * Same order as the selector's plate array, so a selector index is also an index into roles;
	 * roleId is the current index.
	 */
	private List<RoleInfoEx> roles;
	private int roleId;
	public void init(){
		if(account==null){
			account = app.getService(AccountService.class).currentUser();
		}

		if(roles==null){
			roles=new ArrayList<RoleInfoEx>();
			int curIndex=0;
			int i=0;
			// The selector order follows the map's iteration order. i counts only the entries that
			// are kept, so curIndex ends as the matching position in roles.
			for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
				// 获取私有车、管理控制和驾驶的车
				if (entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin || entry.getValue() == Account.Role.Driver) {
					Device device = entry.getKey(); 
					RoleInfoEx data = new RoleInfoEx(device.getDeviceId(), device.getPlateNumber());
					roles.add(data);
					if(device.getDeviceId().equals(deviceId)){
						curIndex=i;
					}
					i++;
				}
			}
			// With no Owner, Admin or Driver vehicle the selector and labels are left as they are,
			// and loadData still runs with the current label text.
			if(roles!=null&&roles.size()>0){
				if (flag) {
					List<String> plateNumbers = new ArrayList<String>();
					for (int j = 0; j < roles.size(); j++) {
						plateNumbers.add(roles.get(j).getCLcnNo());
					}
					String[] plateArray = plateNumbers.toArray(new String[plateNumbers.size()]);
					// The selected index is set before the selector is initialised with the plates
					// and the click listener.
					plateNum.setSelectedIndex(curIndex);
					plateNum.init(this, plateArray, listen);
					roleId=curIndex;
					deviceId=roles.get(curIndex).getCDevCde();
					plateNumber=roles.get(curIndex).getCLcnNo();
					plateNum.setText(plateNumber);
					terminalNumber.setText(deviceId);
					flag = false;
				}
			}
		}
		loadData(true);
	}

	/**
	 * A null or empty list leaves the adapter and its rows as they were. The first non-empty list
	 * creates the adapter, and later ones reset it, each with the terminal-number label text.
	 */
	public void setList(List<CarDriveReport> datas){
		if(datas!=null&&datas.size()!=0){
			if(adapter==null){
				adapter=new CarDriveReportAdapter(this, datas,terminalNumber.getText().toString());
				list.setAdapter(adapter);
			}else{
				adapter.reset(datas, terminalNumber.getText().toString());
			}
		}
	}

	@Override
	protected void onRightClicked(View v) {
		ServiceChatActivity.startActivityAfterCheckLogin(this);
	}

	@Override
	protected int getCoverView() {
		// While offline, the cover shows the no-network layout instead of the default one.
		if (!NetworkUtil.isConnectingInternet(this)) {
			return R.layout.layout_network_useless;
		} else {
			return super.getCoverView();
		}
	}

	/**
	 * The three task parameters are the terminal-number label, the first day of myCalendar's month
	 * and myCalendar's own date. For February of a non-leap year that gives "…-02-01" to
	 * "…-02-28".
	 */
	private void loadData(boolean isNeed){
		new ApiInvocationTask<String,List<CarDriveReport>>(this){
			@SuppressLint("SimpleDateFormat")
			@Override
			protected List<CarDriveReport> doInBackgroundInternal(String... params) {
				List<CarDriveReport> result = new ArrayList<CarDriveReport>();
				try {
					// Each load keeps its own list and sums, so loads that overlap (a month or car
					// change, a refresh) don't mix or clear each other's data.
					List<CarDriveReport> datas=app.getService(CarDriveReportService.class).getDriveReportData(account.getAccountNum(), params[0], params[1], params[2]);
					// Boxed running totals. Drive time is added as whole seconds parsed from the
					// record's string.
					Float totalMileages=0f;
					Integer totalTimes=0;
					if(datas!=null && datas.size()>0){
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								defaultView.setVisibility(View.GONE);
							}
						});
						for(int i=0;i<datas.size();i++){
							totalMileages=totalMileages+datas.get(i).getTotalMileage();
							// Records with a null or blank drive time add mileage but no time.
							if(datas.get(i).getDrivieTime()!=null && !datas.get(i).getDrivieTime().equals("")){
								totalTimes=totalTimes+Integer.parseInt(datas.get(i).getDrivieTime());
							}
						}
						// Average speed is total mileage over total drive time in seconds, times
						// 3600, e.g. 30 over 2700 gives 40. With zero drive time the division yields
						// Infinity or NaN, so 0 is reported instead.
						float sp=(float)totalMileages/totalTimes*3600;
						if(Float.isInfinite(sp)||Float.isNaN(sp)){
							sp=0;
						}
						// The list and the chart both receive this reversed order, after the month's
						// totals row, which has no date.
						Collections.reverse(datas);
						// The totals row carries the summed mileage, the summed time as a string
						// and the average speed. It has no drive date, so the chart loop skips it.
						CarDriveReport tot = new CarDriveReport();
						tot.setTotalMileage(totalMileages);
						tot.setDrivieTime(String.valueOf(totalTimes));
						tot.setAvgSpeed(sp);
						result.add(tot);
						result.addAll(datas);
					}else{
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								defaultView.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (ApiInvocationException e) {
					// Keeps the failure message for the toast. The empty result then takes the
					// failure branch in onPostExecuteInternal.
					msg=e.getInvocationStatus().getMessage();
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							defaultView.setVisibility(View.VISIBLE);
						}
					});
				}
				return result;
			}

			@Override
			protected void onPostExecuteInternal(List<CarDriveReport> data) {
				// Any non-empty result holds the totals row plus at least one daily record.
				if(data!=null&&data.size()!=0){
					defaultView.setVisibility(View.GONE);
					setList(data);

					List<Map.Entry<Integer, Float>> chartData = new ArrayList<Map.Entry<Integer,Float>>();
					int date;
					for (CarDriveReport driveReport : data) {
						String driveDate = driveReport.getDriveDate();
						// Skips rows without a usable date, such as the totals row.
						if (driveDate == null || driveDate.length() <= 1) {
							continue;
						}

						// If parsing fails, the point is still added, at day 0.
						date = 0;
						try {
							Calendar c = Calendar.getInstance();
							// Only the first ten characters, the "yyyy-MM-dd" part, are parsed;
							// the day of month becomes the x value.
							c.setTime(dateFormat.parse(driveDate.substring(0, 10)));
							date = c.get(Calendar.DAY_OF_MONTH);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						chartData.add(new AbstractMap.SimpleEntry<Integer, Float>(date, driveReport.getTotalMileage()));
					}
					// The chart is given the selected month and only the first series; the second
					// is null.
					lineChart.setDate(myCalendar.getTime());
					lineChart.setData(chartData, null);

					super.onPostExecuteInternal(data);
					swipe.setRefreshing(false);
				}else{
					defaultView.setVisibility(View.VISIBLE);
					Toast.makeText(DrivingReportAcitivty.this, msg, Toast.LENGTH_SHORT).show();
					swipe.setRefreshing(false);
				}
			}

		}.disableLoadingView(isNeed).execute(terminalNumber.getText().toString(),monthFormat.format(myCalendar.getTime())+"-01",dateFormat.format(myCalendar.getTime()));
		Log.e("yzpDate", "start  "+ monthFormat.format(myCalendar.getTime())+"-01");
		Log.e("yzpDate", "end  "+ dateFormat.format(myCalendar.getTime()));
	}

	@Override
	public void onRefresh() {
		loadData(false);
	}

	/**
	 * Picks the last day to report for the chosen month. A past month gives its own last day, e.g.
	 * February of a non-leap year gives the 28th. The current or a future month is clamped to
	 * yesterday, so today is never included. On the 1st there is no earlier day in this month, so
	 * it falls back to the last day of the previous month (yesterday), and January wraps to December
	 * of the prior year.
	 */
	private Calendar checkDate(int year, int month) {
		Calendar calendar = Calendar.getInstance();

		int curYear = calendar.get(Calendar.YEAR);
		int curMonth = calendar.get(Calendar.MONTH);
		int curDayOfMonth = calendar.get(Calendar.DATE);

		int lastDayOfMonth;
		if (year > curYear || (year == curYear && month >= curMonth)) {
			if (curDayOfMonth == 1) {
				if (curMonth == Calendar.JANUARY) {
					// Day 1 is set explicitly so the month cannot roll over. For example, today's
					// 31st set into a 30-day month would spill into the next month before
					// getActualMaximum is read.
					calendar.set(curYear - 1, Calendar.DECEMBER, 1);
				} else {
					calendar.set(curYear, curMonth - 1, 1);
				}
				calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
			} else {
				// Day 1 is handled above, so curDayOfMonth - 1 is at least 1 here.
				calendar.set(curYear, curMonth, curDayOfMonth - 1);
			}
		} else {
			// Setting day 1 together with year and month avoids the same roll-over before the
			// month's length is read.
			calendar.set(year, month, 1);
			lastDayOfMonth = calendar.getActualMaximum(Calendar.DATE);
			calendar.set(Calendar.DATE, lastDayOfMonth);
		}

		return calendar;
	}

	/**
	 * Depth-first search of the view tree. Returns the first DatePicker found, or null for a null
	 * group or when there is none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null) {
						return result;
					}

				}
			}
		}

		return null;
	}
}
