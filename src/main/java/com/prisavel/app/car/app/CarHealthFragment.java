/*
 * Car health screen with four entries: maintenance reminders, fault reports, live location and
 * lock status, the last two both opening CarObdLinkActivity with a different type extra. Each
 * click builds an intent and passes it to startActivityCheck, which requires a login first and
 * then applies per-target checks before starting it. onStart refreshes two unread markers from
 * NotificationService each time the fragment becomes visible.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CheckBindView;
import com.prisavel.app.car.view.CheckLoginView;

/**
 * <p>
 * 车辆健康
 * </p>
 */
public class CarHealthFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured in onCreateView and used as the context for intents, the login check and the bind
     * checks.
     */
    private Activity activity;
    private TextView tvFaultAlter;
    private NotificationService notificationService;
    private AccountService accountService;
    private TextView tvMaintain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_car_health, container, false);
        activity = getActivity();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);

        ViewUtil.setClickListener(this,
                view.findViewById(R.id.dia_report),
                view.findViewById(R.id.maintenance_remind),
                view.findViewById(R.id.dia_location_status),
                view.findViewById(R.id.dia_lock_status));

        // Unread markers: the second one is for fault alerts and the first for maintenance alerts,
        // as wired in onStart.
        tvFaultAlter = (TextView) view.findViewById(R.id.tv_number_remind_2);
        tvMaintain = (TextView) view.findViewById(R.id.tv_number_remind_1);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts are read for the current account on every start, so returning to this screen
        // re-reads them.
        long faultAlterMsgNum = notificationService.getUnReadCount(accountService.getAccountNumSmartly(), MessageInfoType.FailureAlert);
        long maintainAlterMsgNum = notificationService.getUnReadCount(accountService.getAccountNumSmartly(), MessageInfoType.MaintenanceAlert);

        setUnreadRemind(tvFaultAlter, faultAlterMsgNum, false);
        setUnreadRemind(tvMaintain, maintainAlterMsgNum, false);
    }

    /**
     * Shows the marker only for a count above 0; with isShowNum the number is written too, capped
     * at 99, so 150 shows as 99. Both callers pass false, so only visibility changes.
     */
    private void setUnreadRemind(TextView tv, long count, boolean isShowNum) {
        if (count > 0L) {
            tv.setVisibility(View.VISIBLE);
            if (isShowNum)
                tv.setText(String.valueOf(count > 99 ? 99 : count));
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.maintenance_remind: // 保养提醒
                startActivityCheck(new Intent(activity, CarMaintenanceActivity.class));
                break;

            case R.id.dia_report: // 故障提醒
                startActivityCheck(new Intent(activity, FailureAlertActivity.class));
                break;

            case R.id.dia_location_status: //实时位置
                Intent location = new Intent(activity, CarObdLinkActivity.class);
                // The value starts with a space; startActivityCheck compares against the same constant.
                location.putExtra(CarObdLinkActivity.PARAM_TYPE, CarObdLinkActivity.TYPE_LOCATION);
                startActivityCheck(location);
                break;

            case R.id.dia_lock_status: //车锁状态
                Intent lock = new Intent(activity, CarObdLinkActivity.class);
                lock.putExtra(CarObdLinkActivity.PARAM_TYPE, CarObdLinkActivity.TYPE_LOCK);
                startActivityCheck(lock);
                break;
        }
    }

    /**
     * Live location needs only a login; every other target also needs checkBind to pass, and
     * CarObdLinkActivity, which here means the lock type, additionally needs checkOpenObdService
     * with the arguments shown or a toast appears instead. A logged-out user gets the login flow,
     * and only a successful login reruns these checks; backing out or a failed login drops the
     * intent.
     */
    private void startActivityCheck(final Intent intent) {
        if (accountService.currentUser() == null) {

			CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
                @Override
                public void onBack() {

                }

                @Override
                public void loginSuccess() {
                    // Same rules as the logged-in branch below, so a change to one must be made to
                    // the other; the class name comes from the explicit component set when the
                    // intent was built.
                    if (CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName())
                            && CarObdLinkActivity.TYPE_LOCATION.equals(intent.getStringExtra(CarObdLinkActivity.PARAM_TYPE))) {
                        startActivity(intent);
                    } else {
                        if (CheckBindView.checkBind(activity, null)) {
                            if (CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName())
                                    && !CheckBindView.checkOpenObdService("", 3)) {
                                Toast.makeText(activity, "用户未开启财产无忧业务!", Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(intent);
                            }
                        }
                    }
                }

                @Override
                public void loginFail(String msg) {

                }
            }, true);

        } else {
            if (CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName())
                    && CarObdLinkActivity.TYPE_LOCATION.equals(intent.getStringExtra(CarObdLinkActivity.PARAM_TYPE))) {
                startActivity(intent);
            } else {
                if (CheckBindView.checkBind(activity, null)) {
                    if (CarObdLinkActivity.class.getName().equals(intent.getComponent().getClassName())
                            && !CheckBindView.checkOpenObdService("", 3)) {
                        Toast.makeText(activity, "用户未开启财产无忧业务!", Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
