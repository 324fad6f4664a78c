/*
 * Shows the account's locally stored state notifications, narrowed by types() and keep(), in a
 * swipe list with pull-to-refresh. onCreate wires the adapter and swipe layout, registers a local
 * broadcast receiver and runs the first load. A pull runs onRefresh, which asks the server through
 * queryNotification and then calls load again. load reads local storage in a background task,
 * drops entries keep rejects and hands the rest to the adapter. Subclasses change what is shown by
 * overriding types and keep.
 */
package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.NotificationListAdapter;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;

import java.util.Iterator;
import java.util.List;

/**
 * State notifications of the account (of one device when CDevCde is given); pulling fetches new
 * ones, and the list reloads when the poll reports new messages.
 */
public class NotificationCenterActivity2 extends HeaderActivity implements MySwipeRefreshLayout.OnRefreshListener {

    private NotificationListAdapter adapter;
    private MySwipeRefreshLayout swipe;
    private NotificationService notificationService;
    private String account;

    /**
     * Any NOTIFICATION_UPDATE broadcast rereads the local list, passing false to
     * disableLoadingView just as the reload after a pull does.
     */
    private final BroadcastReceiver updated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        setTitle(R.string.title_notification_center);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        // The account is read once here, and both onRefresh and load use this value for the life
        // of the screen.
        account = AndroidApplication.getApplication().getService(AccountService.class).getAccountNumSmartly();
        SwipeListView listView = (SwipeListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new NotificationListAdapter(this, listView);
        listView.setAdapter(adapter);
        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        // The swipe layout gets the app's private preferences and the PREF_LAST_NOTIFICATION key
        // to work with.
        swipe.setSp(getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE));
        swipe.setLastTimePrefName(Const.PREF_LAST_NOTIFICATION);
        // Registered here and unregistered in onDestroy, so the receiver never outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updated,
                new IntentFilter(NotificationService.ACTION_NOTIFICATION_UPDATE));
        load(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the intent that keep() reads, so the reload filters by the new
        // CDevCde extra instead of the first one.
        setIntent(intent);
        load(true);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updated);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The server query only fetches. The list shown is always reread from local storage by
        // load(false) after a success, and a failure only stops the indicator, leaving the old
        // list in place.
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                notificationService.queryNotification(account);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void v) {
                super.onPostExecuteInternal(v);
                load(false);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // load is not called on failure, so without this the pull indicator would keep
                // spinning.
                swipe.setRefreshing(false);
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * Hook for subclasses; the base shows every type in getStateMsgType.
     */
    protected MessageInfoType[] types() {
        return MessageInfoType.getStateMsgType();
    }

    /**
     * Keeps the messages of the device named in the intent, all when none is named.
     */
    protected boolean keep(MessageInfo info) {
        String devId = getIntent().getStringExtra("CDevCde");
        // An empty or absent extra keeps everything. Otherwise devId.equals decides, so a message
        // whose CDevCde is null is dropped rather than matched.
        return TextUtils.isEmpty(devId) || devId.equals(info.getCDevCde());
    }

    /**
     * needLoading goes straight to disableLoadingView: it is true on create and on a new intent,
     * and false after a broadcast or a pull.
     */
    private void load(boolean needLoading) {
        new ApiInvocationTask<Void, List<MessageInfo>>(this) {
            @Override
            protected List<MessageInfo> doInBackgroundInternal(Void... params) {
                List<MessageInfo> list = notificationService.getLocalNotification(account, types());
                // Removing through the iterator filters in place without a
                // ConcurrentModificationException, so the list from getLocalNotification must
                // support remove.
                for (Iterator<MessageInfo> it = list.iterator(); it.hasNext(); ) {
                    if (!keep(it.next())) {
                        it.remove();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecuteInternal(List<MessageInfo> list) {
                super.onPostExecuteInternal(list);
                // The adapter's data is replaced wholesale, so a message no longer stored
                // disappears on the next load.
                adapter.setData(list);
                adapter.notifyDataSetChanged();
                // The pull indicator is stopped whether or not a pull started this load.
                swipe.setRefreshing(false);
            }
        }.disableLoadingView(needLoading).execute();
    }
}
