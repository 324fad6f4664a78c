/*
 * Backs a list of scanned Wi-Fi networks. setData supplies the scan results and setConnectedResult
 * the last connect result, and getView reads both each time a row is drawn. A row is marked only
 * when its BSSID equals the BSSID the device is connected to at draw time. It then shows the
 * wrong-password text if the stored result is ERROR_AUTHENTICATING, and the current-network text
 * otherwise. A tap either reuses a configuration WifiAdmin finds by SSID or opens a password
 * dialog that builds a new one. Neither setter refreshes the list, so a change shows only once the
 * list redraws.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.prisavel.app.car.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi networks in range. A tap joins the network with its saved configuration, or asks for the
 * password first. The network a connect result belongs to (the one being joined) is marked with it.
 */
public class WifiInformationListAdapter extends BaseAdapter {
    private final Activity activity;
    private final WifiAdmin wifiAdmin;
    /**
     * Never null: it starts empty and setData swaps a null argument for an empty list, so getCount
     * and getView need no null check.
     */
    private List<ScanResult> data = new ArrayList<ScanResult>();
    /**
     * Starts at 0. It is only compared with ERROR_AUTHENTICATING, and only for the row of the
     * connected network.
     */
    private int connectedResult;

    public WifiInformationListAdapter(Activity activity, Handler handler) {
        this.activity = activity;
        wifiAdmin = new WifiAdmin(activity);
    }

    public void setData(List<ScanResult> data) {
        // The caller's list is kept by reference, so later changes to it show on the next redraw.
        this.data = data == null ? new ArrayList<ScanResult>() : data;
    }

    public void setConnectedResult(int connectedResult) {
        this.connectedResult = connectedResult;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever setData reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one; only a fresh row is inflated.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final ScanResult r = data.get(position);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A result with a null BSSID never matches. When the connection reports no BSSID, no row
        // matches either.
        boolean current = r.BSSID != null && r.BSSID.equals(wifiManager.getConnectionInfo().getBSSID());
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(r.SSID);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(!current ? ""
                : activity.getString(connectedResult == WifiManager.ERROR_AUTHENTICATING ? R.string.wifi_wrong_password : R.string.wifi_current));
        // A new listener is set on every bind, because a recycled row would otherwise still join
        // the network of the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved configuration is matched by SSID, so any access point with that name
                // reuses it without asking for a password.
                WifiConfiguration saved = wifiAdmin.IsExsits(r.SSID);
                if (saved != null) {
                    wifiAdmin.addNetwork(saved);
                } else {
                    askPassword(r);
                }
            }
        });
        return convertView;
    }

    private void askPassword(final ScanResult r) {
        final EditText password = new EditText(activity);
        // Text input with the password variation, so typed characters are masked.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle(r.SSID).setView(password)
                .setPositiveButton(R.string.wifi_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is read when the button is pressed, and an empty field is
                        // passed on as it is. The cancel button has no listener and only closes
                        // the dialog.
                        wifiAdmin.addNetwork(WifiAdmin.createWifiInfo(r.SSID, r.BSSID, password.getText().toString()));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
