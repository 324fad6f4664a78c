/*
 * Lists maintenance-alert notifications for the current account, filtered by a chosen vehicle and
 * an optional date range. init builds the plate selector once from the account's devices, with a
 * select-all entry first, then reloads. onStateInfo reads stored notifications in a background
 * task, queries the server only when none are stored, filters them by device code and dates, and
 * hands the result to the adapter. A date chosen in the dialog and pull-to-refresh both reload
 * through onRefresh. Tapping a row opens CarMaintenanceExActivity for that row's device and marks
 * the message read.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.CarMaintenanceAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.DateDialogBuilder;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.NetworkUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CarMaintenanceActivity extends HeaderActivity implements View.OnClickListener,
		MySwipeRefreshLayout.OnRefreshListener {
	/**
	 * Intent extra keys read in onCreate; a DEV_CODE matching a device preselects that device's
	 * plate in the selector.
	 */
	public static final String PLATE_NUMBER = "plateNumber";
	public static final String DEV_CODE = "CDevCde";

	private SelectView plateNum;
	private TextView tvStartTime;
	private TextView tvEndTime;
	/**
	 * Index into roles of the selected entry, where 0 is the select-all entry; the selector
	 * listener reloads only when a tap changes it.
	 */
	private int roleId;

	private String plateNumber;
	/**
	 * Device code used to filter alerts; the select-all entry stores SELECT_ALL as its device
	 * code, and that value turns the device filter off.
	 */
	private String devId;

	/**
	 * Chosen start and end dates; the date dialog opens on them and onRefresh turns them into the
	 * query range.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;

	private NotificationService notificationService;
	private Account account;
	private CarMaintenanceAdapter adapter;

	private SwipeListView listView;
	private MySwipeRefreshLayout swipe;

	private SelectView.OnItemClickLister listen;
	
	/**
	 * Cleared after the plate selector is first filled, so the selector is set up only once.
	 */
	private boolean flag = true;

	private List<RoleInfoEx> roles;
	/**
	 * The same pattern writes a chosen date into a field and parses it back in isDateHadSet, so
	 * values read back carry no time of day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",
			Locale.CHINA);

	/**
	 * Used as both the label and the device code of the first selector entry.
	 */
	private static final String SELECT_ALL = "选择全部";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_maintenance);
		setTitle("车辆保养提醒");
		setRightButton(R.drawable.service_list);
		listView = (SwipeListView) findViewById(R.id.list_view);
		listView.setEmptyView(findViewById(R.id.keep_default));

		adapter = new CarMaintenanceAdapter(this, listView);
		listView.setAdapter(adapter);
		// Rows swipe only to the left, with no swipe action, no animation, and no opening on long
		// press.
		listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		listView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_NONE);
		listView.setAnimationTime(0);
		listView.setSwipeOpenOnLongPress(false);
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				MessageInfo message = adapter.getItem(position);
				// A null item does nothing; otherwise the message is marked read both in the
				// service, by its database id, and on the object itself, so the row redraws as
				// read without a reload.
				if (null != message) {
					Intent i = new Intent(CarMaintenanceActivity.this,
							CarMaintenanceExActivity.class);
					i.putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID,
							message.getCDevCde());
					startActivity(i);
					notificationService.readNotification(message.getDbId());
					message.setMessageState(MessageInfoState.Read);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				super.onStartOpen(position, action, right);
				// Opened rows close as another starts to open.
				listView.closeOpenedItems();
			}
		});

		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE));
		swipe.setLastTimePrefName(Const.PREF_LAST_CAR_MAINTENANCE);

		Intent intent = getIntent();
		plateNumber = intent.getStringExtra(PLATE_NUMBER);
		// Either value may be null. init then preselects index 0, since no device id equals null,
		// and overwrites both values from roles on its first run.
		devId = intent.getStringExtra(DEV_CODE);

		plateNum = (SelectView) findViewById(R.id.maintenance_selectview);

		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);

		// 默认选择
		roleId = 0;
		// Every tap copies the plate and device code from the tapped role, but only a tap on a
		// different index calls init to reload.
		listen = new SelectView.OnItemClickLister() {

			@Override
			public void onItemItemClick(int curIndex) {
				plateNum.setText(roles.get(curIndex).getCLcnNo());
				plateNumber = roles.get(curIndex).getCLcnNo();
				devId = roles.get(curIndex).getCDevCde();
				if (curIndex != roleId) {
					roleId = curIndex;
					init();
				}
			}
		};
		init();
	}

	/**
	 * Runs on create and on every change of plate. The roles list is built only once. Each call
	 * resets both calendars to now, empties both date fields and reloads without a date filter.
	 */
	public void init() {
		if (account == null) {
			account = AndroidApplication.getApplication()
					.getService(AccountService.class).currentUser();
		}

		if (notificationService == null) {
			notificationService = AndroidApplication.getApplication()
					.getService(NotificationService.class);
		}

		// index is the selector position of the device matching devId, and count is the next
		// device's position, starting at 1 behind select-all. With devices A, B and C and devId
		// equal to B's id, roles becomes [all, A, B, C] and index is 2. Devices with any other
		// role are skipped without advancing count, which keeps index aligned with roles.
		int index = 0;
		int count = 1;
		if (roles == null) {
			roles = new ArrayList<RoleInfoEx>();
			roles.add(new RoleInfoEx(SELECT_ALL, SELECT_ALL));
			for (Map.Entry<Device, Account.Role> entry : account.getRoles()
					.entrySet()) {
				if (entry.getValue() == Account.Role.Owner
						|| entry.getValue() == Account.Role.Admin) {
					Device d = entry.getKey();
					RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(),
							d.getPlateNumber());
					roles.add(ex);
					if (d.getDeviceId().equals(devId)) {
						index = count;
					}
					count++;
				} else if (entry.getValue() == Account.Role.Driver) {
					Device d = entry.getKey();
					RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(),
							d.getPlateNumber());
					roles.add(ex);
					if (d.getDeviceId().equals(devId)) {
						index = count;
					}
					count++;
				}
			}

			if (roles != null && roles.size() > 0 && flag) {
				List<String> plateNumbers = new ArrayList<String>();
				for (int i = 0; i < roles.size(); i++) {
					plateNumbers.add(roles.get(i).getCLcnNo());
				}
				String[] arr = plateNumbers.toArray(new String[plateNumbers
						.size()]);
				roleId = index;
				// The selector shows every label with index preselected. The plate and device code
				// are then reset from that entry, replacing the intent values.
				plateNum.setSelectedIndex(index);
				plateNum.init(this, arr, listen);
				plateNumber = roles.get(index).getCLcnNo();
				devId = roles.get(index).getCDevCde();
				plateNum.setText(plateNumber);
				flag=false;
			}
		}

		// Each call resets both calendars to now and clears both fields, so the next dialog starts
		// from today and no date range applies.
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		tvStartTime.setText("");
		tvEndTime.setText("");

		// With both fields empty, onStateInfo applies only the device filter.
		onStateInfo(true, null, null);
	}

	@Override
	protected void onRightClicked(View v) {
		ServiceChatActivity.startActivityAfterCheckLogin(this);
	}

	/**
	 * The background task filters on device and dates; the UI callbacks fill the adapter or show a
	 * failure toast, and both stop the refresh spinner.
	 */
	public void onStateInfo(boolean needLoading, final Date start,
			final Date end) {
		new ApiInvocationTask<Void, List<MessageInfo>>(this) {

			@Override
			protected List<MessageInfo> doInBackgroundInternal(Void... params) {
				List<MessageInfo> data = notificationService
						.getLocalNotification(account.getAccountNum(),
								MessageInfoType.MaintenanceAlert);
				// The server is queried only when the local store returns null or nothing, and the
				// store is then read again, so rows always come from local storage.
				if (null == data || data.size() == 0) {
					notificationService.queryNotification(account
							.getAccountNum());
					data = notificationService.getLocalNotification(
							account.getAccountNum(),
							MessageInfoType.MaintenanceAlert);
				}
				if (data != null) {
					Iterator<MessageInfo> infoIterator = data.iterator();
					while (infoIterator.hasNext()) {
						MessageInfo info = infoIterator.next();
						// Alerts of other devices are removed in place, unless the select-all
						// entry is chosen.
						if (!TextUtils.equals(devId, SELECT_ALL)
								&& !TextUtils.equals(devId, info.getCDevCde())) {
							infoIterator.remove();
						}
					}

					// Dates filter only when both fields show text. For an end day D, onRefresh
					// passes midnight of D+1 minus 1 ms, so an alert at 23:59 on D passes, since
					// both bounds are inclusive.
					if (!TextUtils.isEmpty(tvStartTime.getText()) && start != null
							&& !TextUtils.isEmpty(tvEndTime.getText())
							&& end != null) {
						List<MessageInfo> list = new ArrayList<>();
						for (MessageInfo info : data) {
							if (start.compareTo(info.getTCrtTm()) <= 0
									&& end.compareTo(info.getTCrtTm()) >= 0) {
								list.add(info);
							}
						}
						return list;
					}
				}
				return data;
			}

			@Override
			protected void onPostExecuteInternal(List<MessageInfo> data) {
				super.onPostExecuteInternal(data);
				// The data may be null when the store returns null, and it is passed to the
				// adapter as is.
				adapter.setData(data);
				adapter.notifyDataSetChanged();
				swipe.setRefreshing(false);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(
						CarMaintenanceActivity.this,
						String.format("获取故障提醒消息失败:%s",
								message), Toast.LENGTH_SHORT).show();
				swipe.setRefreshing(false);
			}
		}.disableLoadingView(needLoading).execute();

	}

	@Override
	protected int getCoverView() {
		// When offline, the cover view is the network-unavailable layout; otherwise it is the
		// parent's.
		return !NetworkUtil.isConnectingInternet(this) ? R.layout.layout_network_useless
				: super.getCoverView();
	}

	@Override
	public void onRefresh() {
		// The shown dates are read back and cover whole days: from the start day's midnight to just
		// before the midnight after the end day. They filter the list only when both fields show text.
		isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
		// Cloned so that adding a day leaves endCalendar, which the date dialog opens on,
		// unchanged.
		Calendar end = (Calendar) endCalendar.clone();
		end.add(Calendar.DATE, 1);
		onStateInfo(false, startCalendar.getTime(), new Date(end.getTimeInMillis() - 1));
	}

	@Override
	public void onClick(View v) {
		boolean[] dataSel;
		// Both cases first parse the shown dates into the calendars, then open the dialog for the
		// tapped field; only the end field passes isRight as true.
		switch (v.getId()) {
		case R.id.start_time:
			dataSel = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
			showTimeSetDialog(dataSel[0], dataSel[1], (TextView) v, startCalendar, endCalendar,
					false, CarMaintenanceActivity.this);
			break;
		case R.id.end_time:
			dataSel = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
			showTimeSetDialog(dataSel[0], dataSel[1], (TextView) v, startCalendar, endCalendar,
					true, CarMaintenanceActivity.this);
			break;
		}
	}

	/**
	 * Element 0 reports the left field and element 1 the right one. An empty or unparsable field
	 * leaves its calendar unchanged and its flag false.
	 */
	private boolean[] isDateHadSet(TextView tvLeft, TextView tvRight, Calendar leftCalendar,
			Calendar rightCalendar) {
		boolean[] selected = new boolean[2];
		if (!TextUtils.isEmpty(tvLeft.getText())) {
			try {
				leftCalendar.setTime(dateFormat
						.parse(tvLeft.getText().toString()));
				selected[0] = true;
			} catch (ParseException e) {
				selected[0] = false;
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(tvRight.getText())) {
			try {
				rightCalendar.setTime(dateFormat
						.parse(tvRight.getText().toString()));
				selected[1] = true;
			} catch (ParseException e) {
				selected[1] = false;
				e.printStackTrace();
			}
		}
		return selected;
	}

	private void showTimeSetDialog(final boolean selectedLeft,
			final boolean selectedRight, final TextView tvSelect,
			final Calendar leftCalendar, final Calendar rightCalendar,
			final boolean isRight, final Context context) {
		int year;
		int month;
		int day;
		// The dialog opens on the date held by the tapped side's calendar.
		year = isRight ? rightCalendar.get(Calendar.YEAR) : leftCalendar
				.get(Calendar.YEAR);
		month = isRight ? rightCalendar.get(Calendar.MONTH) : leftCalendar
				.get(Calendar.MONTH);
		day = isRight ? rightCalendar.get(Calendar.DAY_OF_MONTH) : leftCalendar
				.get(Calendar.DAY_OF_MONTH);

		new DateDialogBuilder(
				CarMaintenanceActivity.this, year, month, day)
				.setCancelListener(null).setSetListener(
						new DateDialogBuilder.OnDateSelectListener() {

							@Override
							public void onDateSelectListener(Dialog dialog,
									int year, int monthOfYear, int dayOfMonth) {
								// A future date shows a toast and returns without dismissing, so
								// the dialog stays open for another choice.
								if (DateDialogBuilder.afterToday(year,
										monthOfYear, dayOfMonth)) {
									Toast.makeText(context, "选择日期不能大于当前日期",
											Toast.LENGTH_SHORT).show();
									return;
								}
								// checkDate receives the other side's calendar and whether each
								// side is set; on rejection the toast names the violated direction
								// and the dialog stays open.
								boolean flag = DateDialogBuilder.checkDate(
										selectedLeft,
										selectedRight,
										isRight ? leftCalendar : rightCalendar,
										isRight, year, monthOfYear, dayOfMonth);
								if (flag) {
									if (isRight) {
										// set keeps the calendar's time of day, such as the moment
										// init ran, but the date is formatted into the field and
										// parsed back by onRefresh, so the range still starts at
										// midnight.
										endCalendar.set(year, monthOfYear,
												dayOfMonth);
									} else {
										startCalendar.set(year, monthOfYear,
												dayOfMonth);
									}
									tvSelect.setText(dateFormat
											.format(isRight ? endCalendar
													.getTime() : startCalendar
													.getTime()));
									// 筛选更新数据
									onRefresh();
									dialog.dismiss();
								} else {
									Toast.makeText(
											context,
											String.format("选择日期不能%s的日期",
													isRight ? "小于前面" : "大于后面"),
											Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}).show();
	}
}
