/*
 * Shows the signed-in account's failure alert messages in a swipe list, filtered by one device (or
 * all devices) and optionally by a date range. init builds the device selector once from the
 * account's roles, clears the date fields and loads the list. onStateInfo reads stored
 * notifications in the background and asks the service to query only when none are stored. It then
 * drops other devices' messages and, when both date fields are filled, keeps messages inside the
 * range. Picking dates through the dialog or pulling to refresh calls onRefresh, which reads the
 * range back from the date fields.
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
import com.prisavel.app.car.adapter.FailureAlertAdapter;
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

/**
 * 故障提醒消息
 */
public class FailureAlertActivity extends HeaderActivity implements View.OnClickListener, MySwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra keys read in onCreate so the screen can open with a given device already
     * selected.
     */
    public static final String DEV_CODE = "CDevCde";
    public static final String PLATE_NUMBER = "plateNumber";
    /**
     * Serves as both device code and plate of the first selector entry; onStateInfo skips device
     * filtering when devCode equals it.
     */
    private static final String SELECT_ALL = "选择全部";
    private SwipeListView listView;
    private MySwipeRefreshLayout swipe;

    private Account account;
    private FailureAlertAdapter adapter;
    private NotificationService notificationService;
    private SelectView plateNum;
    private TextView tvStartTime, tvEndTime;
    private Calendar startCalendar, endCalendar;
    /**
     * Writes picked dates into the fields and parses them back in isDateHadSet, so the field text
     * is what defines the range; both uses rely on this one pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    private String devCode, plateNumber;
    private SelectView.OnItemClickLister listen;
    private List<RoleInfoEx> roles;
    /**
     * Cleared once init has set up the selector.
     */
    private boolean flag = true;
    /**
     * Index into roles of the selected entry; 0 is the select-all entry.
     */
    private int roleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failure_alert);
        setTitle("故障提醒");
        setRightButton(R.drawable.service_list);

        listView = (SwipeListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.keep_default));
        adapter = new FailureAlertAdapter(this, listView);
        listView.setAdapter(adapter);
        listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        listView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_NONE);
        listView.setAnimationTime(0);
        listView.setSwipeOpenOnLongPress(false);
        // Tapping a row opens its detail, and starting a swipe on one row closes any row already
        // swiped open.
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);
                MessageInfo messageInfo = adapter.getItem(position);
                if (messageInfo != null) {
                    // Only messages with a business id open the fault detail, but every tapped
                    // message is marked read below.
                    if (!TextUtils.isEmpty(messageInfo.getCBusinessId())) {
                        Intent intent = new Intent(FailureAlertActivity.this, CarFaultDetailActivity.class);
                        intent.putExtra(CarFaultDetailActivity.BUSINESS_ID, messageInfo.getCBusinessId());
                        intent.putExtra(CarFaultDetailActivity.DEV_CODE, messageInfo.getCDevCde());
                        intent.putExtra(CarFaultDetailActivity.CAR_CODE, messageInfo.getCLcnNo());
                        startActivity(intent);
                    }
                    // Marks the message read in the service by its database id and on the list
                    // item, so the row updates without a reload.
                    notificationService.readNotification(messageInfo.getDbId());
                    messageInfo.setMessageState(MessageInfoState.Read);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                super.onStartOpen(position, action, right);
                listView.closeOpenedItems();
            }
        });

        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setSp(getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_car_maintenance");

        Intent intent = getIntent();
        // Either extra may be null; init then finds no matching device and selects the select-all
        // entry.
        plateNumber = intent.getStringExtra(PLATE_NUMBER);
        devCode = intent.getStringExtra(DEV_CODE);

        plateNum = (SelectView) findViewById(R.id.maintenance_selectview);
        tvStartTime = (TextView) findViewById(R.id.start_time);
        tvEndTime = (TextView) findViewById(R.id.end_time);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        roleId = 0;
        // Copies plate and device code from the chosen entry. It reloads only when the index
        // changes, and init then keeps the built roles, clears the dates and reloads.
        listen = new SelectView.OnItemClickLister() {
            @Override
            public void onItemItemClick(int curIndex) {
                plateNum.setText(roles.get(curIndex).getCLcnNo());
                plateNumber = roles.get(curIndex).getCLcnNo();
                devCode = roles.get(curIndex).getCDevCde();
                if (curIndex != roleId) {
                    roleId = curIndex;
                    init();
                }
            }
        };

        init();
    }

    public void init() {
        // Fetched once and kept, since later init calls and the background query both use them.
        if (account == null)
            account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        if (notificationService == null)
            notificationService = AndroidApplication.getApplication().getService(NotificationService.class);

        // The device list is built only on the first call, so later plate changes reuse it.
        if (roles == null) {
            roles = new ArrayList<RoleInfoEx>();
            roles.add(new RoleInfoEx(SELECT_ALL, SELECT_ALL));
            // index 0 is the "select all" entry, so devices start at 1
            int i = 1, id = 0;
            for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
                // Owner or Admin counts as owner when deciding whether the diagnose action, and so
                // the device, is listed.
                boolean owner = entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin;
                if (CarActionFragment.canShow(CarActionFragment.ActionTitle.DIAGNOSE, owner, entry.getKey().getDeviceType())) {
                    Device d = entry.getKey();
                    RoleInfoEx roleInfoEx = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
                    roles.add(roleInfoEx);
                    // For example, if devCode matches the second listed device, id becomes 2; with
                    // no match id stays 0 and all devices are selected.
                    if (d.getDeviceId().equals(devCode)) {
                        id = i;
                    }
                    i++;
                }
            }

            if (roles != null && roles.size() > 0 && flag) {
                List<String> plateNumbers = new ArrayList<String>();
                for (int j = 0; j < roles.size(); j++) {
                    plateNumbers.add(roles.get(j).getCLcnNo());
                }

                String array[] = plateNumbers.toArray(new String[plateNumbers.size()]);
                roleId = id;
                plateNum.setSelectedIndex(id);
                plateNum.init(this, array, listen);
                // devCode is replaced from the chosen entry, so a passed device that was not
                // listed becomes the select-all code.
                devCode = roles.get(id).getCDevCde();
                plateNumber = roles.get(id).getCLcnNo();
                plateNum.setText(plateNumber);
                flag = false;
            }
        }
        // Resetting to now drops any picked range; the date fields are emptied with it, so after a
        // plate change the list stays unfiltered by date, refreshes included.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        tvStartTime.setText("");
        tvEndTime.setText("");
        // Passing null dates makes the query skip date filtering on this load.
        onStateInfo(true, null, null);
    }

    @Override
    protected void onRightClicked(View rightView) {
        ServiceChatActivity.startActivityAfterCheckLogin(this);
    }

    /**
     * 故障提醒提醒消息
     */
    public void onStateInfo(boolean needLoading, final Date start, final Date end) {

        new ApiInvocationTask<Void, List<MessageInfo>>(this) {

            @Override
            protected List<MessageInfo> doInBackgroundInternal(Void... params) {
                // Stored notifications are read first; the service is asked to query only when
                // none are found, then the store is read again.
                List<MessageInfo> carStatusList = notificationService.getLocalNotification(account.getAccountNum(), MessageInfoType.FailureAlert);
                if (carStatusList == null || carStatusList.size() == 0) {
                    notificationService.queryNotification(account.getAccountNum());
                    carStatusList = notificationService.getLocalNotification(account.getAccountNum(), MessageInfoType.FailureAlert);
                }
                List<MessageInfo> result = null;
                if (carStatusList != null) {
                    Iterator<MessageInfo> iterator = carStatusList.iterator();
                    MessageInfo m;
                    while (iterator.hasNext()) {
                        m = iterator.next();
                        // Unless all devices are selected, messages from other devices are removed
                        // from the list in place.
                        if (!TextUtils.equals(devCode, SELECT_ALL) && !TextUtils.equals(devCode, m.getCDevCde())) {
                            iterator.remove();
                        }
                    }
                    // Both bounds are inclusive. With the range from day 1 at midnight to the last
                    // millisecond of day 3, a message created at day 3 noon is kept and one at day
                    // 4 midnight is dropped.
                    if (!TextUtils.isEmpty(tvStartTime.getText()) && start != null && !TextUtils.isEmpty(tvEndTime.getText()) && end != null) {
                        result = new ArrayList<MessageInfo>();
                        for (MessageInfo messageInfo : carStatusList) {
                            if (start.compareTo(messageInfo.getTCrtTm()) <= 0 && end.compareTo(messageInfo.getTCrtTm()) >= 0) {
                                result.add(messageInfo);
                            }
                        }
                        return result;
                    }
                    // Without a complete date range every remaining message is returned; a null
                    // store result yields null.
                    result = carStatusList;
                }
                return result;
            }

            @Override
            protected void onPostExecuteInternal(List<MessageInfo> data) {
                super.onPostExecuteInternal(data);
                // data can be null when nothing was stored; it is handed to the adapter as is.
                adapter.setData(data);
                adapter.notifyDataSetChanged();
                swipe.setRefreshing(false);
            }

            @Override
            protected void onInvocationFailed(String apiCode, String apiMessage) {
                super.onInvocationFailed(apiCode, apiMessage);
                Toast.makeText(FailureAlertActivity.this, String.format("获取故障提醒消息失败:%s", apiMessage), Toast.LENGTH_SHORT).show();
                swipe.setRefreshing(false);
            }
        }.disableLoadingView(needLoading).execute();
    }

    @Override
    protected int getCoverView() {
        // With no network the network-unavailable layout covers the screen instead of the default
        // one.
        return !NetworkUtil.isConnectingInternet(this)
                ? R.layout.layout_network_useless : super.getCoverView();
    }

    @Override
    public void onRefresh() {
        // The shown dates are read back, so the range covers the whole start and end days: from the
        // start day's midnight to just before the midnight after the end day. Empty fields make the
        // query skip date filtering.
        isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
        // A clone is used so endCalendar keeps the picked day. Parsed end day 3 at midnight plus
        // one day gives day 4 at midnight, minus 1 ms gives the end of day 3.
        Calendar end = (Calendar) endCalendar.clone();
        end.add(Calendar.DATE, 1);
        onStateInfo(false, startCalendar.getTime(), new Date(end.getTimeInMillis() - 1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_time:
                // The fields are parsed first so the dialog opens on the shown date and knows
                // which sides are set.
                boolean[] flags = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
                showTimeSetDialog(flags[0], flags[1], (TextView) v, startCalendar, endCalendar, false, this);
                break;
            case R.id.end_time:
                boolean[] flagsNew = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
                showTimeSetDialog(flagsNew[0], flagsNew[1], (TextView) v, startCalendar, endCalendar, true, this);
                break;
        }
    }

    /**
     * Returns flags for start and end; a side counts as set only when its field is non-empty and
     * parses, and only then is its calendar overwritten.
     */
    private boolean[] isDateHadSet(TextView tvLeft, TextView tvRight, Calendar leftCalendar, Calendar rightCalendar) {
        boolean b[] = new boolean[2];
        if (!TextUtils.isEmpty(tvLeft.getText())) {
            try {
                // Parsing yields midnight of that day, which onRefresh uses as the start of the
                // range.
                leftCalendar.setTime(dateFormat.parse(tvLeft.getText().toString()));
                b[0] = true;
            } catch (ParseException e) {
                b[0] = false;
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(tvRight.getText())) {
            try {
                rightCalendar.setTime(dateFormat.parse(tvRight.getText().toString()));
                b[1] = true;
            } catch (ParseException e) {
                b[1] = false;
                e.printStackTrace();
            }
        }
        return b;
    }

    private void showTimeSetDialog(final boolean selectedLeft, final boolean selectedRight, final TextView tvSelect, final Calendar leftCalendar, final Calendar rightCalendar, final boolean isRight, final Context context) {
        // Month comes from Calendar.MONTH, so it is zero-based, the same base the listener
        // receives and passes back to Calendar.set.
        int year = isRight ? rightCalendar.get(Calendar.YEAR) : leftCalendar.get(Calendar.YEAR);
        int month = isRight ? rightCalendar.get(Calendar.MONTH) : leftCalendar.get(Calendar.MONTH);
        int day = isRight ? rightCalendar.get(Calendar.DAY_OF_MONTH) : leftCalendar.get(Calendar.DAY_OF_MONTH);

        new DateDialogBuilder(this, year, month, day)
                .setCancelListener(null)
                .setSetListener(new DateDialogBuilder.OnDateSelectListener() {
                    @Override
                    public void onDateSelectListener(Dialog dialog, int y, int m, int d) {
                        // Future dates are rejected with a toast and the dialog stays open.
                        if (DateDialogBuilder.afterToday(y, m, d)) {
                            Toast.makeText(context, "选择日期不能大于当前日期", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The pick is checked against the other side's calendar together with both
                        // set flags, so the start cannot pass the end and the end cannot precede
                        // the start.
                        if (DateDialogBuilder.checkDate(selectedLeft, selectedRight, isRight ? leftCalendar : rightCalendar, isRight, y, m, d)) {
                            if (isRight) {
                                // set changes only the date, but the range is rebuilt from the
                                // field text in onRefresh, so any time of day left here does not
                                // matter.
                                endCalendar.set(y, m, d);
                            } else {
                                startCalendar.set(y, m, d);
                            }
                            tvSelect.setText(dateFormat.format(isRight ? endCalendar.getTime() : startCalendar.getTime()));
                            // A valid pick reloads at once with the shown start and end dates.
                            onRefresh();
                            dialog.dismiss();
                        } else {
                            // The message names which limit was broken, and the dialog stays open
                            // for another pick.
                            Toast.makeText(context, String.format("选择日期不能%s的日期", isRight ? "小于前面" : "大于后面"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }
}
