/*
 * Lists daily fuel-consumption entries as display-only rows. A day with no mileage shows only its
 * date with a rest-day suffix. Other days show average fuel, mileage, speed and driving time, plus
 * a share button. The share button sends the current account's name and portrait and the day's
 * fuel figures to UploadShareActivity in a bundle. A warning icon appears when maybeAbn is "1" and
 * opens a dialog with the entry's tip text.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.UploadShareActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.service.AccountService;
import com.prisaren.util.DialogUtils;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FuelConsumptionAdapter extends BaseAdapter {
	private Activity context;
	private List<FuelConsumption> data;
	private AccountService accountService;

	public FuelConsumptionAdapter(Activity context,
			List<FuelConsumption> data) {
		this.context = context;
		// data must be non-null: getCount calls size() on it without a check.
		this.data = data;
		accountService = AndroidApplication.getApplication()
				.getService(AccountService.class);
	}

	public void setData(List<FuelConsumption> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from data, so getItem and getItemId return fixed placeholders.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_fuel_listview, parent, false);
			holder.date = (TextView) convertView
					.findViewById(R.id.item_fule_date);
			holder.llContent = (LinearLayout) convertView
					.findViewById(R.id.ll_content);
			holder.avg_fuel = (TextView) convertView
					.findViewById(R.id.item_fuel);
			holder.mileage = (TextView) convertView
					.findViewById(R.id.item_fuel_mile);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_fuel_time);
			holder.speed = (TextView) convertView
					.findViewById(R.id.item_fuel_speed);
			holder.ivShare = (ImageView) convertView
					.findViewById(R.id.iv_share);
			holder.ivWarning = (ImageView) convertView
					.findViewById(R.id.iv_warning);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		final FuelConsumption fuelConsumption = data.get(position);
		// A null entry still takes a position; its view is only hidden.
		if(fuelConsumption == null){
			convertView.setVisibility(View.GONE);
		}else{
			convertView.setVisibility(View.VISIBLE);
			// Zero or negative mileage counts as a rest day, so the detail block is hidden and
			// only the date with the suffix is shown.
			if (fuelConsumption.getMileage() <= 0) {
				holder.llContent.setVisibility(View.GONE);
				holder.date.setText(fuelConsumption.getDrivie_date()
						+ " 今日休息");
			} else {
				holder.llContent.setVisibility(View.VISIBLE);
				holder.date.setText(fuelConsumption.getDrivie_date());
				// Non-positive average fuel shows "--"; otherwise one decimal, so 8.26 shows as
				// "8.3".
				holder.avg_fuel
						.setText(fuelConsumption.getAvg_fuel() <= 0 ? "--"
								: String.format("%.1f",
										fuelConsumption.getAvg_fuel()));

				// One decimal plus km, e.g. 12.34 becomes "12.3km".
				holder.mileage.setText(String.format("%.1fkm",
						fuelConsumption.getMileage()));

				// The km_hour string resource acts as the format pattern for the average speed.
				holder.speed.setText(String.format(context.getResources()
						.getString(R.string.km_hour), fuelConsumption
						.getAvg_speed()));

				// A new listener is bound each time so it captures this row's entry rather than a
				// recycled one.
				holder.ivShare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Account account = accountService.currentUser();
						Bundle bundle = new Bundle();
						bundle.putInt("tag", UploadShareActivity.TAG_FUEL);
						// Uses the nickname when present, otherwise the account number.
						bundle.putString("portraitUrl", account.getPortrait());
						bundle.putString("name",
								android.text.TextUtils.isEmpty(account
										.getNiceName()) ? account
										.getAccountNum() : account
										.getNiceName());

						bundle.putString("date",
								fuelConsumption.getDrivie_date());
						// Average fuel is per 100 km, so today's fuel is avg × mileage / 100, e.g.
						// 8.0 × 150 / 100 = 12.0.
						bundle.putFloat(
								"todayOil",
								fuelConsumption.getAvg_fuel()
										* fuelConsumption.getMileage() / 100);
						bundle.putFloat("avgOil",
								fuelConsumption.getAvg_fuel());
						bundle.putFloat("oilCompare",
								fuelConsumption.getOil_compare());

						Intent intent = new Intent(context,
								UploadShareActivity.class);
						intent.putExtra("bundle", bundle);
						context.startActivity(intent);

					}
				});

				if (!TextUtils.isEmpty(fuelConsumption.getDrivie_time())) {
					int driTime = 0;
					try {
						// The drive-time string is treated as seconds and rounded to whole
						// minutes, e.g. "5430" gives 90.5 and rounds to 91. Unparseable text
						// leaves 0, which shows as "00时00分".
						driTime = Math.round(Integer.parseInt(fuelConsumption
								.getDrivie_time()) / 60f);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					holder.time.setText(drivingTimeFormChange(driTime));
				} else {
					holder.time.setText("00时00分");
				}
			}
			// Only the exact string "1" marks an entry as possibly abnormal.
			if ("1".equals(fuelConsumption.getMaybeAbn())) {
				holder.ivWarning.setVisibility(View.VISIBLE);
				holder.ivWarning.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.showWarning(context,
								fuelConsumption.getTipInfo());
					}
				});
			} else {
				// Explicitly hidden because a recycled row may have shown the icon for another
				// entry.
				holder.ivWarning.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Truncates to whole minutes, then splits them into hours and minutes, each zero-padded to two
	 * digits. 91 gives "01时31分", and 6000 gives "100时00分" since hours are not capped.
	 */
	private String drivingTimeFormChange(float time) {
		long driTime = (long) time;
		String hh = driTime / 60 < 10 ? "0" + driTime / 60 : driTime / 60 + "";
		String mm = driTime % 60 < 10 ? "0" + driTime % 60 : driTime % 60 + "";
		return hh + "时" + mm + "分";
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as list items; the share and warning icons still take their own
		// clicks.
		return false;
	}

	private static class ViewHolder {
		private LinearLayout llContent;
		private TextView date;
		private TextView avg_fuel;
		private TextView time;
		private TextView mileage;
		private TextView speed;
		private ImageView ivShare;
		private ImageView ivWarning;
	}

}
