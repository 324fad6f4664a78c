/*
 * Runs one Wi-Fi scan and reports once. search registers the scan-results receiver, posts a
 * ten-second timeout and starts the scan. Whichever of the receiver and the timeout runs first
 * calls finish, which cancels the other. Both run on the main thread, and the done flag lets only
 * the first one reach the listener.
 */
package com.prisavel.app.car.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One Wi-Fi scan: the results (a list the listener may change) when the scan ends, NO_WIFI_FOUND when
 * it found nothing, SEARCH_TIMEOUT when no result came within TIMEOUT.
 */
public class WifiSearcher {
    private static final long TIMEOUT = 10000L;
    private final Context context;
    private final SearchWifiListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Never reset, so an instance serves one search only.
     */
    private boolean done;

    public WifiSearcher(Context context, SearchWifiListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // finish returns false once the timeout has run, so a late broadcast is ignored.
            if (finish()) {
                List<ScanResult> results = wifiManager().getScanResults();
                if (results == null || results.isEmpty()) {
                    listener.onSearchWifiFailed(ErrorType.NO_WIFI_FOUND);
                } else {
                    // The listener gets a copy, so it may change the list without touching the
                    // WifiManager's.
                    listener.onSearchWifiSuccess(new ArrayList<ScanResult>(results));
                }
            }
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (finish()) {
                listener.onSearchWifiFailed(ErrorType.SEARCH_TIMEOUT);
            }
        }
    };

    private WifiManager wifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void search() {
        // The receiver and the timeout are set up before startScan, so a quick result is not
        // missed; if the scan never reports, the timeout still sends SEARCH_TIMEOUT.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.postDelayed(timeout, TIMEOUT);
        wifiManager().startScan();
    }

    /**
     * Synchronized with done so it succeeds once; it unregisters the receiver, so it must not run
     * before search has registered it.
     */
    private synchronized boolean finish() {
        if (done) {
            return false;
        }
        done = true;
        handler.removeCallbacks(timeout);
        context.unregisterReceiver(receiver);
        return true;
    }

    public enum ErrorType {
        NO_WIFI_FOUND, SEARCH_TIMEOUT
    }

    public interface SearchWifiListener {
        void onSearchWifiFailed(ErrorType type);

        void onSearchWifiSuccess(List<ScanResult> results);
    }
}
