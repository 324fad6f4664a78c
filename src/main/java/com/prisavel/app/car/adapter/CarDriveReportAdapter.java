/*
 * Binds one device's driving reports into list rows, one row per day plus an optional month-totals
 * row that has no date. Each bind checks the report's mileage, drive time, average speed and
 * abnormal flag, and decides which parts of the row show. Tapping a day's track button opens
 * VehicleTrackingActivity with the device id, the date and that day's figures. The warning icon
 * opens a dialog with the report's tip text. reset swaps in a new list and device, then redraws.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.app.VehicleTrackingActivity;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisaren.util.DialogUtils;

import java.text.DecimalFormat;
import java.util.List;

public class CarDriveReportAdapter extends BaseAdapter {
    private List<CarDriveReport> data;
    
    /**
     * Formats mileage with one decimal and at least one integer digit, e.g. 12.34 becomes "12.3"
     * and 0.5 stays "0.5".
     */
    DecimalFormat fnum;
    
    private Activity activity;
    /**
     * Read by the track listener when it is clicked, not when it is bound, so a later reset
     * changes the device that existing rows open.
     */
    private String devId;
    
    /**
     * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView driveDate;
        TextView mileage;
        TextView time;
        TextView speed;
        LinearLayout llContent;
        ImageView img;
        FrameLayout goTrack;
        ImageView ivWarning;
    }
    
    public CarDriveReportAdapter(Activity activity, List<CarDriveReport> data, String devId) {
        this.activity = activity;
        this.data = data;
        this.devId = devId;
        fnum = new DecimalFormat("##0.0");
    }
    
    @Override
    public int getCount() {
        return data.size();
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_driving_listview,
                            parent, false);
            holder = new ViewHolder();
            holder.driveDate = (TextView) convertView.findViewById(R.id.drive_date);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.mileage = (TextView) convertView.findViewById(R.id.mileage_value);
            holder.time = (TextView) convertView.findViewById(R.id.time_value);
            holder.speed = (TextView) convertView.findViewById(R.id.total_average_speed_value);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.goTrack = (FrameLayout) convertView.findViewById(R.id.go_track);
            holder.ivWarning = (ImageView) convertView.findViewById(R.id.iv_warning);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();
        
        // A null entry still takes up a position, but its row is hidden. A recycled row may have
        // been hidden this way, so the else branch makes it visible again.
        final CarDriveReport carDriveReport = data.get(position);
        if (carDriveReport == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        // Zero or negative mileage counts as a rest day: the details are hidden and the date gets
        // a suffix. This branch binds no track listener. The month's totals row has no date: it
        // always shows its sums, under its own label, and has no track to open.
        boolean total = carDriveReport.getDriveDate() == null;
        if (!total && carDriveReport.getTotalMileage() <= 0) {
            holder.llContent.setVisibility(View.GONE);
            holder.driveDate.setText(carDriveReport.getDriveDate()+" 今日休息");
        } else {
            holder.llContent.setVisibility(View.VISIBLE);
            holder.driveDate.setText(total ? activity.getString(R.string.month_total) : carDriveReport.getDriveDate());
            // Rows are recycled, so the track button's visibility is set in both cases; a totals
            // row reused as a day row must get its button back.
            holder.goTrack.setVisibility(total ? View.GONE : View.VISIBLE);
            holder.mileage.setText(activity.getString(R.string.km,
                            fnum.format(data.get(position).getTotalMileage())));
            
            if (!TextUtils.isEmpty(carDriveReport.getDrivieTime())) {
                int driTime = 0;
                try {
                    // The drive time string is divided by 60 and rounded, then split into hours
                    // and minutes. For example, "5430" gives 90.5, which rounds to 91, shown as
                    // "01" and "31". A non-numeric string leaves 0, and 100 hours or more shows
                    // three hour digits.
                    driTime = Math.round(Integer.parseInt(carDriveReport.getDrivieTime()) / 60f);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                
                String hh = driTime / 60 < 10 ? "0" + driTime / 60 : "" + driTime / 60;
                String mm = driTime % 60 < 10 ? "0" + driTime % 60 : "" + driTime % 60;
                
                holder.time.setText(hh + "时" + mm + "分");
            } else {
                holder.time.setText("00时00分");
            }
            
            // Uses two decimals here, while mileage uses one; the format follows the device's
            // default locale.
            holder.speed.setText(String.format("%.2fkm/h", data.get(position).getAvgSpeed()));
            
            // Captures this bind's report, and each rebind replaces the listener. The totals row
            // also gets one, but its button is hidden.
            holder.goTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, VehicleTrackingActivity.class);
                    intent.putExtra("vehicle.tracking.devid", devId);
                    intent.putExtra("vehicle.tracking.date", carDriveReport.getDriveDate());
                    intent.putExtra("totalMileage", carDriveReport.getTotalMileage());
                    float totalTime = 0;
                    try {
                        // Unlike the displayed value, this is not rounded ("5430" gives 90.5) and
                        // is parsed as a float. Any failure, including a null string, sends 0.
                        totalTime = Float.parseFloat(carDriveReport.getDrivieTime()) / 60f;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("totalTime", totalTime);
                    intent.putExtra("avgSpeed", carDriveReport.getAvgSpeed());
                    activity.startActivity(intent);
                    
                }
            });
        }
        
        // Only the exact string "1" shows the icon. Null or any other value hides it, which also
        // clears the icon on recycled rows.
        if ("1".equals(data.get(position).getMaybeAbn())) {
            holder.ivWarning.setVisibility(View.VISIBLE);
            holder.ivWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					DialogUtils.showWarning(activity,
							carDriveReport.getTipInfo());
                }
            });
        } else {
            holder.ivWarning.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
    /**
     * Only these two fields change; the number format and the activity stay as they were.
     */
    public void reset(List<CarDriveReport> data, String devId) {
        this.data = data;
        this.devId = devId;
        notifyDataSetChanged();
    }
}
