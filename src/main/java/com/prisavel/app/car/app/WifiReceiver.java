/*
 * Maps three Wi-Fi broadcasts to message codes on the handler given at construction, which is its
 * only state. Wi-Fi state changes give 1 or 3, authentication errors give 2, and network state
 * changes give 5 or 4. Broadcasts with other actions, and intermediate states of the matched ones,
 * send nothing.
 */
package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Turns Wi-Fi broadcasts into messages for ObdConnectActivity's handler: 1 Wi-Fi on, 2 wrong password
 * (with "conntectResult" and "bssid"), 3 Wi-Fi off, 4 not connected, 5 connected.
 */
public class WifiReceiver extends BroadcastReceiver {
    private final Handler handler;

    public WifiReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to WIFI_STATE_UNKNOWN, which falls through both checks, as
            // do the enabling and disabling states.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                handler.sendEmptyMessage(1);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                handler.sendEmptyMessage(3);
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // A missing error extra reads as 0 and is ignored; only ERROR_AUTHENTICATING produces
            // a message.
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
            if (error == WifiManager.ERROR_AUTHENTICATING) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Message msg = handler.obtainMessage(2);
                Bundle data = new Bundle();
                // The key's spelling has to match whatever reads the bundle.
                data.putInt("conntectResult", error);
                // The BSSID comes from the connection info at the moment the broadcast arrives,
                // not from the intent.
                data.putString("bssid", wifiManager.getConnectionInfo().getBSSID());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Connecting, suspended and other states, or a missing NetworkInfo, send nothing.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                handler.sendEmptyMessage(5);
            } else if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
                handler.sendEmptyMessage(4);
            }
        }
    }
}
