/*
 * Shows a fixed set of nine feature shortcuts, each an icon with a label, and opens the matching
 * screen when one is tapped. The constructor builds the entry list once and fetches the account
 * and notification services from the application. getView binds each cell, shows an unread badge
 * on the three message-related entries when a user is signed in, and attaches a click listener
 * keyed on the position. The expand flag, toggled by changeExpand, decides whether all entries or
 * only the first four are reported. Entries are addressed by fixed index, so the order of the
 * arrays must match the switch cases in getView.
 */
package com.prisavel.app.car.adapter;

import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindDeviceActivity;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.CheckFakeActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.NotificationCenterActivity2;
import com.prisavel.app.car.app.ServiceSearchingActivity;
import com.prisavel.app.car.app.SurroundingResourcesActivity;
import com.prisavel.app.car.app.VehicleMonitorMapActivity;
import com.prisavel.app.car.app.WebActivity;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class FunctionAdapter extends BaseAdapter {


    /**
     * Starts expanded, so the full list is shown until changeExpand is called for the first time.
     */
    private boolean isExpand = true;
    private List<FunctionBean> functionBeanList = new ArrayList<>();
    private AccountService accountService;
    private NotificationService notificationService;

    public FunctionAdapter() {
        // Icons and names are paired by index, so both arrays must have the same length and order.
        // The loop reads functionIcon[i] for each name, and getView's switches assume position 1
        // is failure alerts, 2 maintenance, 5 state messages and 8 the web page.
        int[] functionIcon = new int[]{R.drawable.ic_vehicle_monitoring, R.drawable.ic_repair_remind, R.drawable.ic_maintenance_remind,
                R.drawable.ic_service_booking, R.drawable.ic_surround_resource, R.drawable.ic_status_notification, R.drawable.ic_antifake_search,
                R.drawable.ic_bind_device, R.drawable.ic_commerce_point};
        String[] functionNames = new String[]{"车辆监控", "维修提醒", "保养提醒", "维保预约", "周边资源", "状态通知", "防伪查询", "绑定终端", "商业网点"};
        for (int i = 0; i < functionNames.length; i++) {
            functionBeanList.add(new FunctionBean(functionIcon[i], functionNames[i]));
        }
        // Both services are fetched once and kept for the adapter's lifetime, but sign-in state is
        // still read fresh through currentUser() on every bind and every click.
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * Flips between the full list and the first four entries, asks the widget to redraw, and
     * returns the new state, where true means expanded.
     */
    public boolean changeExpand() {
        isExpand = !isExpand;
        notifyDataSetChanged();
        return isExpand;
    }

    @Override
    public int getCount() {
        // When collapsed, only positions 0 to 3 are reported, so the last five entries stay in the
        // list but are hidden. When expanded with nine entries, this returns 9.
        return isExpand ? functionBeanList.size() : 4;
    }

    @Override
    public Object getItem(int position) {
        return functionBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is passed in, and the Holder kept in its tag avoids
        // repeated findViewById lookups. A new layout is inflated only when convertView is null.
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_function, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.icon.setImageResource(functionBeanList.get(position).iconResource);
        holder.tvName.setText(functionBeanList.get(position).functionName);
        // Badges are computed only for a signed-in user. In every other case the count view is
        // hidden explicitly, because a recycled row may still show a badge from its earlier
        // position.
        if (accountService.currentUser() != null) {
            MessageInfoType[] types = null;
            // Only positions 1, 2 and 5 carry a badge. Position 5 counts every type in the group
            // returned by getStateMsgType.
            switch (position) {
                case 1:
                    types = new MessageInfoType[]{MessageInfoType.FailureAlert};
                    break;
                case 2:
                    types = new MessageInfoType[]{MessageInfoType.MaintenanceAlert};
                    break;
                case 5:
                    types = MessageInfoType.getStateMsgType();
                    break;
            }
            if (types != null) {
                // The unread count is queried on every bind for the current account and the chosen
                // types. Counts above 99 are capped in the label: 150 shows as "99+", while 7
                // shows as "7".
                long num = notificationService.getUnReadCount(accountService.getAccountNumSmartly(), types);
                if (num > 0) {
                    holder.tvNum.setVisibility(View.VISIBLE);
                    holder.tvNum.setText(num > 99 ? "99+" : String.valueOf(num));
                } else {
                    holder.tvNum.setVisibility(View.GONE);
                }
            } else {
                holder.tvNum.setVisibility(View.GONE);
            }
        } else {
            holder.tvNum.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, replacing the one from the row's previous position.
        // Because position is final, the anonymous class captures the index this row shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries 0, 1, 2, 5 and 7 need a signed-in user; without one,
                // LoginActivity.openLoginAfter receives the target intent instead of it being
                // started. Entries 3, 4, 6 and 8 open directly.
                switch (position) {
                    case 0:
                        Intent vehicleMonitoringIntent = new Intent(v.getContext(), VehicleMonitorMapActivity.class);
                        if (accountService.currentUser() == null) {
                            LoginActivity.openLoginAfter(v.getContext(), vehicleMonitoringIntent);
                        } else {
                            v.getContext().startActivity(vehicleMonitoringIntent);
                        }
                        break;
                    case 1:
                        Intent failureAlertIntent = new Intent(v.getContext(), FailureAlertActivity.class);
                        if (accountService.currentUser() == null) {
                            LoginActivity.openLoginAfter(v.getContext(), failureAlertIntent);
                        } else {
                            v.getContext().startActivity(failureAlertIntent);
                        }
                        break;
                    case 2:
                        Intent notificationIntent = new Intent(v.getContext(), CarMaintenanceActivity.class);
                        if (accountService.currentUser() == null) {
                            LoginActivity.openLoginAfter(v.getContext(), notificationIntent);
                        } else {
                            v.getContext().startActivity(notificationIntent);
                        }
                        break;
                    case 3:
                        v.getContext().startActivity(new Intent(v.getContext(), ServiceSearchingActivity.class));
                        break;
                    case 4:
                        Intent surroundingResourcesIntent = new Intent(v.getContext(), SurroundingResourcesActivity.class);
                        v.getContext().startActivity(surroundingResourcesIntent);
                        break;
                    case 5:
                        // Reuses the notificationIntent variable declared in case 2, since all
                        // cases of a Java switch share one scope. It is assigned fresh here, so
                        // the earlier value plays no part.
                        notificationIntent = new Intent(v.getContext(), NotificationCenterActivity2.class);
                        if (accountService.currentUser() == null) {
                            LoginActivity.openLoginAfter(v.getContext(), notificationIntent);
                        } else {
                            v.getContext().startActivity(notificationIntent);
                        }
                        break;
                    case 6:
                        v.getContext().startActivity(new Intent(v.getContext(), CheckFakeActivity.class));
                        break;
                    case 7:
                        Intent bindDeviceIntent = new Intent(v.getContext(), BindDeviceActivity.class);
                        if (accountService.currentUser() == null) {
                            LoginActivity.openLoginAfter(v.getContext(), bindDeviceIntent);
                        } else {
                            v.getContext().startActivity(bindDeviceIntent);
                        }
                        break;
                    case 8:
                        // Opens a web screen with the URL from Const.getFacilitatorUrl and passes
                        // 0 as the TITLE_INTRESID extra.
                        Intent it = new Intent(v.getContext(), WebActivity.class);
                        it.putExtra(WebActivity.WEB_URL, Const.getFacilitatorUrl());
                        it.putExtra(WebActivity.TITLE_INTRESID, 0);
                        v.getContext().startActivity(it);
                        break;
                }
            }
        });
        return convertView;
    }


    /**
     * One entry's drawable resource id and label, set only by the constructor and read directly by
     * getView.
     */
    private class FunctionBean {

        FunctionBean(@DrawableRes int iconResource, String functionName) {
            this.iconResource = iconResource;
            this.functionName = functionName;
        }

        private int iconResource;
        private String functionName;
    }

    /**
     * Holds the three child views of one item_function row and is stored as that row's tag.
     */
    private class Holder {
        ImageView icon;
        TextView tvName;
        TextView tvNum;

        public Holder(View itemView) {
            icon = (ImageView) itemView.findViewById(R.id.icon);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvNum = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }
}
