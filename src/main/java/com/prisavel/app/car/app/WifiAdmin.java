/*
 * Wraps one WifiManager taken from the application context and passes most calls straight through.
 * SSIDs and passwords are stored in configurations in quoted form, and lookups of saved networks
 * add the same quotes, so callers always pass names without quotes.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * A thin wrapper over WifiManager.
 */
public class WifiAdmin {
    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID of the current network as WifiInfo gives it (quoted), "" when there is none.
     */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    public int getNetworkId() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Returns -1 for no connection, the same value WifiInfo uses when it has no network.
        return info == null ? -1 : info.getNetworkId();
    }

    public void disconnectWifi(int netId) {
        // Disabling the network first keeps the system from joining it again right after the
        // disconnect.
        wifiManager.disableNetwork(netId);
        wifiManager.disconnect();
    }

    /**
     * The saved configuration of the network, or null.
     */
    public WifiConfiguration IsExsits(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                // Saved SSIDs are quoted, so the bare name is wrapped before comparing; a network
                // saved without quotes is not found.
                if (("\"" + ssid + "\"").equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * A WPA configuration of the access point with the password.
     */
    public static WifiConfiguration createWifiInfo(String ssid, String bssid, String password) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.BSSID = bssid;
        // The quotes mark the key as a text passphrase rather than a hex key.
        c.preSharedKey = "\"" + password + "\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return c;
    }

    /**
     * Saves the configuration if it is new, then joins that network.
     */
    public boolean addNetwork(WifiConfiguration config) {
        // A non-negative networkId means the configuration is already saved, as with one returned
        // by IsExsits, so it is not added again. A new one from createWifiInfo still has the
        // default -1 and is added. If the add fails it returns -1, and the method returns false
        // without enabling anything.
        int netId = config.networkId >= 0 ? config.networkId : wifiManager.addNetwork(config);
        return netId >= 0 && wifiManager.enableNetwork(netId, true);
    }

    public int checkState() {
        // Returns one of WifiManager's WIFI_STATE_ constants.
        return wifiManager.getWifiState();
    }

    public void startScan() {
        // This only requests a scan; the results come later through getWifiList.
        wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        return wifiManager.getScanResults();
    }

    public void removeWifiConfiguratonByBSSID(String bssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                // Every saved configuration with this BSSID is removed, not just the first one.
                // The argument must not be null.
                if (bssid.equals(c.BSSID)) {
                    wifiManager.removeNetwork(c.networkId);
                }
            }
            // The removals are saved once after the loop, and only when the list of saved networks
            // could be read.
            wifiManager.saveConfiguration();
        }
    }
}
