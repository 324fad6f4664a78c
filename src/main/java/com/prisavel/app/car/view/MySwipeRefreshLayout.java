package com.prisavel.app.car.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh that stores the time of each refresh under its preference key.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private SharedPreferences sp;
    private String lastTimePrefName;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSp(SharedPreferences sp) {
        this.sp = sp;
    }

    public void setLastTimePrefName(String lastTimePrefName) {
        this.lastTimePrefName = lastTimePrefName;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (!refreshing && sp != null && lastTimePrefName != null) {
            sp.edit().putLong(lastTimePrefName, System.currentTimeMillis()).apply();
        }
    }
}
