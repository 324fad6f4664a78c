/*
 * Shows a month of daily fuel records for one of the signed-in user's vehicles as totals, a list
 * and a two-line chart, and can share a snapshot of the chart. onCreate builds the vehicle list
 * from the account's roles, starts on yesterday's month and wires the month picker, the previous
 * and next buttons and the vehicle selector. Each of these updates the shared fields curDevice,
 * curDate, btime and etime and then calls showData. showData passes those fields to a background
 * task and, when it returns, fills the totals, chart and list. doSharing fetches a month summary
 * before it snapshots the chart.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.FuelConsumptionAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.MonthOilwear;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LineChart;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisavel.app.car.view.TitleView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat") public class FuelConsumptionActivity extends BaseActivity implements MySwipeRefreshLayout.OnRefreshListener {
	/**
	 * Intent extra key for the plate number to preselect; when no listed device has that plate,
	 * the first device is shown.
	 */
	public static final String PLATE_NUMBER = "PLATE_NUMBER";
	private View layout;
	private ListView listview;
	private Context context = this;
	private AndroidApplication app;
	private String selectedCar;
	/**
	 * First and last day of the queried range in yyyy-MM-dd form; btime is always the first of the
	 * selected month, and etime is either the month's last day or yesterday.
	 */
	private String btime, etime;
	private TextView fuel_all, fuel_avg, month_mile;
	private FuelConsumptionAdapter adapter;
	private View defaultView;
	private TitleView title;
	private String mobile;
	private FrameLayout lineChartLayout;
	private LineChart lineChart;
	private String curDevice;
	/**
	 * Selected month as yyyy-MM; the picker and step buttons parse it back to rebuild the range,
	 * so it must stay in df's format.
	 */
	private String curDate;
	@Resolve
	private SharingService sharingService;
	/**
	 * Holds yesterday's month in yyyy-MM form, the newest month that can be chosen; it is set once
	 * in onCreate.
	 */
	private String TODAY = "";
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");//设置日期时间格式
	private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");//设置日期时间格式
	private DecimalFormat decimalFormat = new DecimalFormat("##0.0");
	private ImageView rightBtn;
	private MySwipeRefreshLayout swipe;
	/**
	 * Last list shown, in the same reversed order handed to the adapter, so a clicked item's
	 * position indexes it directly.
	 */
	private List<FuelConsumption> fuels;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceUtil.getInstance(this).resolve(this);
		setContentView(R.layout.activity_fuelconsumption);
		initTitle();
		app = (AndroidApplication) getApplication();
		selectedCar = getIntent().getStringExtra(PLATE_NUMBER);
		final SelectView view = (SelectView) findViewById(R.id.fuel_selectview);
		listview = (ListView) findViewById(R.id.fuel_listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(context, DisgonseResultActivity.class).putExtra(DisgonseResultActivity.DEV_CODE, curDevice)
						.putExtra(DisgonseResultActivity.DATE, fuels.get(position).getDrivie_date()));
			}
		});
		month_mile = (TextView) findViewById(R.id.fule_month);
		fuel_all = (TextView) findViewById(R.id.fuel_all);
		fuel_avg = (TextView) findViewById(R.id.fuel_avg);
		defaultView = findViewById(R.id.fuel_default);
		layout = findViewById(R.id.fuel_layout);
		rightBtn = (ImageView) findViewById(R.id.fuel_timepicker_right);
		rightBtn.setEnabled(false);
		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE));
		swipe.setLastTimePrefName(Const.PREF_LAST_FUEL);
		Account account = app.getService(AccountService.class).currentUser();
		// Without a signed-in account, none of the selectors, chart or first load are set up, and
		// the screen keeps its layout defaults.
		if(account != null){
			mobile = account.getAccountNum();
			final List<String> plates = new ArrayList<String>();
			final List<String> devices = new ArrayList<String>();
			int index = 0,count = 0;
			// Keeps only devices whose role and device type pass the driving-behaviour check;
			// plates and devices grow together, so one index addresses both, and index ends on the
			// last entry whose plate matches the extra.
			for(Map.Entry<Device, Account.Role> role : account.getRoles().entrySet()){
				boolean isOwnerOrAdmin = role.getValue() == Account.Role.Owner || role.getValue() == Account.Role.Admin;
				boolean show = CarActionFragment.canShow(CarActionFragment.ActionTitle.DRIVING_BEHAVIOR, isOwnerOrAdmin, role.getKey().getDeviceType());
				if(show){
					Device d = role.getKey();
					plates.add(d.getPlateNumber());
					devices.add(d.getDeviceId());
					if(d.getPlateNumber().equals(selectedCar)){
						index = count;
					}
					count ++;
				}
			}
			
			// cal starts at yesterday, so the first range runs from the first of yesterday's month
			// to yesterday itself. The picker and the step buttons reuse the same instance, and
			// each resets it from curDate first.
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -1);
			TODAY = df.format(cal.getTime());
			curDate = df.format(cal.getTime());
			etime = df2.format(cal.getTime());
			cal.set(Calendar.DAY_OF_MONTH, 1);
			btime = df2.format(cal.getTime());
			final TextView date_picker = (TextView) findViewById(R.id.tv_date);
			date_picker.setText(curDate);
			date_picker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Opens the dialog on the first day of the selected month; if parsing
						// fails, cal keeps whatever date it last held.
						cal.setTime(df.parse(curDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					CustomerDatePickerDialog mDialog = new CustomerDatePickerDialog(context,new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
							rightBtn.setEnabled(true);
							Calendar lastCal = Calendar.getInstance();
							lastCal.add(Calendar.DATE, -1);
							int curYear = lastCal.get(Calendar.YEAR);
							int curMon = lastCal.get(Calendar.MONTH);
							// Picks later than yesterday's month are pulled back to it: a later
							// year snaps to yesterday's year and month, and a later month in that
							// year snaps to its month.
							if(year > curYear){
								year = curYear;
								monthOfYear = curMon;
							}
							if(monthOfYear > curMon && year == curYear){
								monthOfYear = curMon;
							}
							// The newest month has no later month to step forward to.
							if(monthOfYear == curMon && year == curYear){
								rightBtn.setEnabled(false);
							}
							
							Calendar curCal = Calendar.getInstance();
							// start from the first day so a shorter month does not roll over
							curCal.set(Calendar.DATE, 1);
							curCal.set(Calendar.YEAR, year);
							curCal.set(Calendar.MONTH, monthOfYear);
							curDate = df.format(curCal.getTime());
							Calendar todayCal = Calendar.getInstance();
							// Compared with the real current month: if curDate is that month the
							// range ends yesterday, otherwise on the month's last day from
							// getActualMaximum, for example 29 in a leap-year February or 30 in
							// April.
							if(df.format(todayCal.getTime()).equals(curDate)){
								todayCal.add(Calendar.DATE, -1);
								etime = df2.format(todayCal.getTime());
							}else{
								Calendar endCal = Calendar.getInstance();
								endCal.set(Calendar.DATE, 1);
								endCal.set(Calendar.YEAR, year);
								endCal.set(Calendar.MONTH, monthOfYear);
								endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DATE));
								etime = df2.format(endCal.getTime());
							}
							btime = curDate + "-01";
							date_picker.setText(curDate);
							showData(true);
						}
					}
							,cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					mDialog.show();// 显示DatePickerDialog组件
					try{
						// Finds the picker inside the shown dialog and hides the third view two
						// levels below its first child; the try block keeps the dialog usable if
						// that hierarchy differs and a cast or lookup fails.
						DatePicker dp = findDatePicker((ViewGroup) mDialog.getWindow().getDecorView());
						if (dp != null) {  
							((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE); 
						} 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Left leaves index at -1 and right sets it to 1, so the month moves back or
					// forward by one; Calendar carries the year, so stepping back from the first
					// month of a year lands on the twelfth month of the previous year.
					int index = -1;
					// Every step first re-enables the next button; the newest-month check below
					// disables it again.
					rightBtn.setEnabled(true);
					switch (v.getId()) {
					case R.id.fuel_timepicker_right:
						index = 1;
						break;
					case R.id.fuel_timepicker_left:

						break;
					}
					// If curDate cannot be parsed, the step starts from the current date instead.
					Date date = new Date();
					try {
						date = df.parse(curDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					cal.setTime(date);
					cal.add(Calendar.MONTH, index);
					curDate = df.format(cal.getTime());
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, cal.get(Calendar.YEAR));
					c.set(Calendar.MONTH, cal.get(Calendar.MONTH));
					c.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
					// In yesterday's month, the newest one, the range stops at yesterday, and
					// stepping forward is blocked.
					if(TODAY.equals(curDate)){
						c = Calendar.getInstance();
						c.add(Calendar.DATE, -1);
						rightBtn.setEnabled(false);
					}
					etime = df2.format(c.getTime());
					btime = curDate + "-01";
					date_picker.setText(curDate);
					showData(true);
				}
			};
			findViewById(R.id.fuel_timepicker_left).setOnClickListener(listener);
			rightBtn.setOnClickListener(listener);

			final TextView fuel_device = (TextView) findViewById(R.id.fuel_device);
			// Loads the preselected vehicle right away with the initial month range.
			curDevice = devices.get(index);
			fuel_device.setText(devices.get(index));
			showData(true);
			String[] p = new String[plates.size()];
			view.setSelectedIndex(index);
			// The callback's index addresses the same parallel lists, so it switches the device
			// and keeps the chosen month.
			view.init(this, plates.toArray(p), new SelectView.OnItemClickLister() {
				@Override
				public void onItemItemClick(int index) {
					fuel_device.setText(devices.get(index));
					curDevice = devices.get(index);
					showData(true);
				}
			});
			view.setText(plates.get(index));
			
            // Set up chart view
			lineChartLayout = (FrameLayout) findViewById(R.id.line_chart_layout);
            lineChart = new LineChart(this);
            // Builds the tooltip lines for a chart point: the date first, with MONTH plus one
            // because Calendar months count from zero, then a speed line and a fuel line, each
            // only when that series has a value on that day.
            lineChart.setOnDateChangedListener(new LineChart.OnDateChangedListener() {
				@Override
				public List<String> onDateChanged(Calendar calendar,
						boolean haveVal1, float val1, boolean haveVal2,
						float val2) {
					List<String> resultText = new ArrayList<String>();
					resultText.add((calendar.get(Calendar.MONTH) + 1)+"月"+calendar.get(Calendar.DATE)+"日");
					if(haveVal1){
						resultText.add("平均车速："+decimalFormat.format(val1)+"km/h");
					}
					if(haveVal2){
						resultText.add("平均油耗："+decimalFormat.format(val2)+"L/100km");
					}
					return resultText;
				}
			});
			lineChartLayout.addView(lineChart);
			
			findViewById(R.id.share_chart).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doSharing();
				}
			});
		}
	}
	
	private void initTitle(){
		title = (TitleView) findViewById(R.id.title);
		title.setTitle("油耗报告");
		title.pushLeftButton(R.drawable.s_back,new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FuelConsumptionActivity.this.finish();
			}
		});
		title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceChatActivity.startActivityAfterCheckLogin(FuelConsumptionActivity.this);
			}
		});
	}

	/**
	 * The four task parameters are mobile, curDevice, btime and etime in that order, read when
	 * execute is called; the pull-to-refresh path passes false, all other callers pass true.
	 */
	private void showData(boolean needLoading){
		new ApiInvocationTask<String, List<FuelConsumption>>(this){
			@Override
			protected List<FuelConsumption> doInBackgroundInternal(String... params) {
				return app.getService(DataService.class).getFuelConsumpationByDate(params[0],params[1],params[2],params[3]);
			};
			
			@Override
			protected void onPostExecuteInternal(List<FuelConsumption> result) {
				// A null or empty result only shows the placeholder view and leaves the previous
				// totals, chart and list in place.
				if(result != null && result.size() > 0){
					defaultView.setVisibility(View.GONE);
					float sum_month = 0L,sum_all = 0L;
					List<Map.Entry<Integer, Float>> chartData1 = new ArrayList<Map.Entry<Integer, Float>>();
					List<Map.Entry<Integer, Float>> chartData2 = new ArrayList<Map.Entry<Integer, Float>>();
					// Reverses the returned list in place before summing; that reversed list also
					// becomes fuels and the adapter data.
					Collections.reverse(result);
					for(FuelConsumption fuel : result){
						// Daily litres are average L/100km times km divided by 100, so 8 L/100km
						// over 50 km adds 4 L; sum_month totals the kilometres.
						sum_all += (fuel.getAvg_fuel()*fuel.getMileage())/100; 
						sum_month += fuel.getMileage();
						String driveDate = fuel.getDrivie_date();
						// Records without a usable date still count toward the totals but add no
						// chart point; a date that fails to parse is plotted at day 0.
						if(driveDate != null && driveDate.length() > 1){
							int date = 0;
							try {
								Calendar c = Calendar.getInstance();
								c.setTime(df2.parse(driveDate));
								date = c.get(Calendar.DATE);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							chartData1.add(new AbstractMap.SimpleEntry<Integer,Float>(date, fuel.getAvg_speed()));
							chartData2.add(new AbstractMap.SimpleEntry<Integer,Float>(date, fuel.getAvg_fuel()));
						}
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					try {
						// The chart is anchored at btime, the first day of the selected month, and
						// its points are keyed by day of month.
						lineChart.setDate(dateFormat.parse(btime));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					lineChart.setData(chartData1, chartData2);
					
					month_mile.setText(String.format("%.1fkm", sum_month));
					fuel_all.setText(String.format(getResources().getString(R.string.fuel_all),sum_all));
					// Month average is total litres over total km times 100: 4 L plus 3 L over 50
					// plus 40 km gives about 7.8. With zero total km every litre term is zero too,
					// so 0/0 gives NaN, which is shown as 0.
					float avgFuel = (sum_all / sum_month)*100;
					fuel_avg.setText(String.format(getResources().getString(R.string.fuel_average),Float.isNaN(avgFuel) ? 0 : avgFuel));
					fuels = result;
					// The adapter is created on the first non-empty load and refreshed with
					// setData on later ones.
					if(adapter == null){
						adapter = new FuelConsumptionAdapter(FuelConsumptionActivity.this, result);
						listview.setAdapter(adapter);
					}else{
						adapter.setData(result);
					}					
				}else{
					defaultView.setVisibility(View.VISIBLE);
				}
				super.onPostExecuteInternal(result);
				// Success and failure both stop the swipe spinner.
				swipe.setRefreshing(false);
			}
			
			@Override
			protected void onInvocationFailed(String status, String message) {
				// Only status "-1" shows the server message, but every failure shows the
				// placeholder.
				if(status.equals("-1")){
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					
				}
				defaultView.setVisibility(View.VISIBLE);
				swipe.setRefreshing(false);
			}
		}.disableLoadingView(needLoading).execute(mobile,curDevice,btime,etime);
	}
	
	/**
	 * Depth-first search through the view tree; returns the first DatePicker found, or null when
	 * group is null or holds none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {  
        if (group != null) {  
            for (int i = 0, j = group.getChildCount(); i < j; i++) {  
                View child = group.getChildAt(i);  
                if (child instanceof DatePicker) {  
                    return (DatePicker) child;  
                } else if (child instanceof ViewGroup) {  
                    DatePicker result = findDatePicker((ViewGroup) child);  
                    if (result != null)  
                        return result;  
                }  
            }  
        }  
        return null;  
    } 
	
	/**
	 * Fetches the month summary for curDevice and curDate. On a non-null result it saves a
	 * snapshot of the chart container through FileUtil and opens UploadShareActivity with a bundle
	 * under "bundle" that holds the file path, user details and summary figures. A null result
	 * does nothing.
	 */
	private void doSharing(){
		new ApiInvocationTask<String, MonthOilwear>(this) {
			protected MonthOilwear doInBackgroundInternal(String... strings) {
				return app.getService(DataService.class).getfuelConsumptionByMonth(mobile, curDevice, curDate);
			}
			protected void onPostExecuteInternal(MonthOilwear monthOilwear){
				if(monthOilwear != null){
                    lineChartLayout.setDrawingCacheEnabled(true);
                    // Copies the drawing cache before disabling it, so the saved image does not
                    // depend on the cache; the copy is recycled after saving.
                    Bitmap screenshot = Bitmap.createBitmap(lineChartLayout.getDrawingCache());
                    lineChartLayout.setDrawingCacheEnabled(false);
                    File f = FileUtil.saveMapScreenShot(FuelConsumptionActivity.this, screenshot);
                    screenshot.recycle();
                    
                    Account account = app.getService(AccountService.class).currentUser();
                    Bundle bundle = new Bundle();
                    bundle.putInt("tag", UploadShareActivity.TAG_FUEL);
                    bundle.putBoolean("isMonth", true);
                    bundle.putString("portraitUrl", account.getPortrait());
                    // Falls back to the account number when the display name is empty.
                    bundle.putString("name", TextUtils.isEmpty(account.getNiceName()) ? account.getAccountNum() : account.getNiceName());
                    bundle.putString("date", curDate);
                    bundle.putString("filePath", f.getAbsolutePath());
                    bundle.putFloat("monthOil", monthOilwear.getTotal_oilwear());
                    bundle.putFloat("avgOil", monthOilwear.getAvg_oilwear());
                    bundle.putFloat("oilCompare", monthOilwear.getOil_rate());
                    Intent intent = new Intent(context,UploadShareActivity.class);
                    intent.putExtra("bundle", bundle);
    				context.startActivity(intent);
					super.onPostExecuteInternal(monthOilwear);
				}
			}
			
			@Override
			protected void onInvocationFailed(String status, String message) {
				// Every failure shows the share-failed toast before the base handling runs.
				Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
				super.onInvocationFailed(status, message);
			}
		}.execute();
	}
		
	@Override
	public void onRefresh() {
		showData(false);
	}
}
