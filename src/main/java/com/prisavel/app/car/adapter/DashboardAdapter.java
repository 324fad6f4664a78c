/*
 * Shows a swipeable pager of the user's vehicles, or a single purchase-ticker page when there are
 * none. Each vehicle page shows a plate number and a car-type icon, and a tap opens
 * FailureAlertActivity for that device. The ticker is driven by the inner PurchaseRecordHandler.
 * Each message 0 runs refreshPurchaseRecord, which loads records in the background and writes up
 * to three lines into llPurchaseRecord, and then queues the next message 5 s later.
 * startPurchaseRecord and stopPurchaseRecord start and end that loop. getCount also sets
 * isCarInfo, so isCarInfo is only meaningful after the pager has asked for the count.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.PurchaseRecord;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardAdapter extends PagerAdapter {
	private Activity activity;
	/**
	 * Devices mapped to the user's role. The keys become the page list, in the map's keySet
	 * iteration order.
	 */
	private Map<Device, Account.Role> roles;

	/**
	 * One formatter shared by all instances; it keeps only the time of day, so records from
	 * different days look alike.
	 */
	private static SimpleDateFormat purchaseTimeFormat = new SimpleDateFormat(
			"HH:mm:ss", Locale.CHINA);

	private List<Device> devices;
	/**
	 * Reassigned by every instantiateItem call, so refreshPurchaseRecord writes into the ticker of
	 * the page inflated most recently.
	 */
	private LinearLayout llPurchaseRecord;

	private AccountService accountService;
	private CarManageService carManageService;
	private PurchaseRecordHandler purchaseRecordHandler;
	private DataService dataService;

	/**
	 * True when at least one device exists; updated each time getCount runs.
	 */
	private boolean isCarInfo;

	public DashboardAdapter(Activity activity) {
		this(activity, null);
	}

	/**
	 * A null map leaves devices null, which makes getCount return 1 and instantiateItem show the
	 * purchase ticker instead of car info.
	 */
	public DashboardAdapter(Activity activity,
			final Map<Device, Account.Role> devices) {
		this.activity = activity;
		this.roles = devices;
		if (devices != null) {
			this.devices = new ArrayList<Device>(devices.keySet());
		}
		accountService = AndroidApplication.getApplication()
				.getService(AccountService.class);		
		carManageService = AndroidApplication.getApplication()
				.getService(CarManageService.class);
		purchaseRecordHandler = new PurchaseRecordHandler();
		dataService = AndroidApplication.getApplication()
				.getService(DataService.class);

	}
	
	public boolean isCarInfo(){
		return isCarInfo;
	}

	/**
	 * Starts refreshing the purchase records.
	 */
	public void startPurchaseRecord() {
		// Pending message 0 is removed first so repeated calls keep a single refresh loop; the
		// first refresh comes 2 s later.
		if (purchaseRecordHandler != null) {
			purchaseRecordHandler.removeMessages(0);
			purchaseRecordHandler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	/**
	 * Stops refreshing the purchase records.
	 */
	public void stopPurchaseRecord() {
		if (purchaseRecordHandler != null) {
			purchaseRecordHandler.removeMessages(0);
		}
	}

	@Override
	public int getCount() {

		// An empty or missing device list still yields one page, so the pager has room for the
		// purchase ticker.
		if (devices == null || devices.size() == 0) {
			isCarInfo=false;
			return 1;
		}
		isCarInfo=true;
		return devices.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 初始化控件内容显示
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(container.getContext()).inflate(
				R.layout.item_dashboard, container, false);
		final LinearLayout llCarInfo = (LinearLayout) view
				.findViewById(R.id.ll_car_info);
		llPurchaseRecord = (LinearLayout) view
				.findViewById(R.id.ll_purchase_record);
		// This check matches getCount's rule, so position indexes devices only when car pages are
		// being counted.
		if (devices != null && devices.size() > 0) {
			llCarInfo.setVisibility(View.VISIBLE);
			llPurchaseRecord.setVisibility(View.GONE);
			final Device device = devices.get(position);
			ImageView ivCarType = (ImageView) view
					.findViewById(R.id.iv_car_type);
			TextView tvPlateNumber = (TextView) view
					.findViewById(R.id.tv_plate_number);

			if (device != null) {
				setIvCarType(ivCarType, device.getCarType());
			} else {
				ivCarType.setImageBitmap(null);
			}
			// A null device or plate number shows an empty string rather than crashing setText.
			tvPlateNumber.setText(device != null
					&& device.getPlateNumber() != null ? device.getPlateNumber()
					: "");
			llCarInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			
					Intent intent = new Intent(v.getContext(),
							FailureAlertActivity.class);
					// With a null device the activity still starts, just without plateNumber and
					// CDevCde extras.
					if (device != null){
						intent.putExtra("plateNumber", device.getPlateNumber());
						intent.putExtra("CDevCde", device.getDeviceId());
					}
					v.getContext().startActivity(intent);
				}
			});

		} else {
			llCarInfo.setVisibility(View.GONE);
			llPurchaseRecord.setVisibility(View.VISIBLE);
			// Unlike startPurchaseRecord, this queues message 0 without first removing pending
			// ones.
			purchaseRecordHandler.sendEmptyMessageDelayed(0, 2000);
		}
		container.addView(view);
		return view;
	}

	/**
	 * 根据不同车型设置图片
	 */
	private void setIvCarType(ImageView ivCarType, ValueText carType) {
		// Matches the car-type text exactly against known labels. The last known label, any
		// unmatched label and a null type or text all fall back to ic_car_type2.
		if (carType != null && carType.getText() != null) {
			switch (carType.getText()) {
			case "客车":
				ivCarType.setImageResource(R.drawable.ic_car_type1);
				break;
			case "货车":
				ivCarType.setImageResource(R.drawable.ic_car_type2);
				break;
			case "工程机械":
				ivCarType.setImageResource(R.drawable.ic_car_type3);
				break;
			case "特种车":
				ivCarType.setImageResource(R.drawable.ic_car_type4);
				break;
			case "农机":
				ivCarType.setImageResource(R.drawable.ic_car_type5);
				break;
			case "船机":
				ivCarType.setImageResource(R.drawable.ic_car_type6);
				break;
			case "发电机":
				ivCarType.setImageResource(R.drawable.ic_car_type2);
				break;

			default:
				ivCarType.setImageResource(R.drawable.ic_car_type2);
			}
		} else {
			ivCarType.setImageResource(R.drawable.ic_car_type2);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void refreshPurchaseRecord() {
		new ApiInvocationTask<Void, List<PurchaseRecord>>(activity) {

			@Override
			protected List<PurchaseRecord> doInBackgroundInternal(
					Void... params) {
				return dataService.getPurchaseRecords();
			}

			@Override
			protected void onPostExecuteInternal(
					List<PurchaseRecord> purchaseRecords) {
				super.onPostExecuteInternal(purchaseRecords);
				if (purchaseRecords != null && purchaseRecords.size() > 0) {
					// Sorts ascending by buyTime, so the earliest records come first. For times
					// 300, 100 and 200 the order becomes 100, 200, 300.
					Collections.sort(purchaseRecords,
							new Comparator<PurchaseRecord>() {

								@Override
								public int compare(PurchaseRecord lhs,
										PurchaseRecord rhs) {
									return Long.valueOf(lhs.getBuyTime())
											.compareTo(Long.valueOf(rhs.getBuyTime()));
								}
							});
					// Child i of llPurchaseRecord receives record i, for at most three records;
					// any extra records are ignored.
					for (int i = 0; i < 3 && i < purchaseRecords.size(); i++) {
						TextView textView = (TextView) llPurchaseRecord
								.getChildAt(i);
						PurchaseRecord purchaseRecord = purchaseRecords.get(i);
						String province = purchaseRecord.getAreaName();
						if (province == null) {
							province = "";
						} else {
							// These two prefixes keep three characters and other names keep two,
							// so a four-character area name shows only its first two. Names
							// shorter than two characters stay as they are.
							if (province.startsWith("黑龙江")
									|| province.startsWith("内蒙古")) {
								province = province.substring(0, 3);
							} else {
								if (province.length() >= 2) {
									province = province.substring(0, 2);
								}
							}
						}
						// Uses the buyer name, or the member nickname when it is empty, and keeps
						// only its first character plus "**", so "Zhang" becomes "Z**".
						String surName = TextUtils.isEmpty(purchaseRecord
								.getBuyerName()) ? purchaseRecord
								.getMemberNickname() : purchaseRecord
								.getBuyerName();
						if (TextUtils.isEmpty(surName)) {
							surName = "";
						} else {
							surName = surName.substring(0, 1) + "**";
						}
						String merchandise = purchaseRecord.getGoodsName() == null ? ""
								: purchaseRecord.getGoodsName();
						// Keeps only the last three characters of the goods name, so "ABCDE"
						// becomes "CDE".
						if (merchandise.length() > 3) {
							merchandise = merchandise.substring(merchandise
									.length() - 3);
						}
						String timeStr = "";
						try {
							// buyTime is in seconds and Date expects milliseconds, hence the
							// factor 1000L. On any exception the time part stays empty.
							timeStr = purchaseTimeFormat.format(new Date(
									purchaseRecord.getBuyTime() * 1000L));
						} catch (Exception e) {
							e.printStackTrace();
						}
						textView.setText(province + " " + surName + " " + "已购 "
								+ merchandise + " " + timeStr);
					}
				}

			}
		}.disableLoadingView(false).execute();
	}

	/**
	 * A handler for the ticker loop; its only message is what == 0.
	 */
	private class PurchaseRecordHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				refreshPurchaseRecord();
				// Each refresh schedules the next one 5 s later, so the loop runs until
				// stopPurchaseRecord removes message 0.
				sendEmptyMessageDelayed(0, 5000);
			}
		}
	}
}
