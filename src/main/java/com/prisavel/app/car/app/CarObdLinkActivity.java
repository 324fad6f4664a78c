/*
 * Shows terminal Wi-Fi hotspots and, once one is picked, starts the OBD server service and opens a
 * status screen for it. onCreate resolves services, fixes the type from the intent, then starts a
 * scan. The WifiSearcher callbacks keep only all-digit SSIDs, merge in device ids from the current
 * account's roles, and hand the combined list to a WifiListAdapter on the UI thread. onClick reads
 * the adapter's chosen hotspot name, applies extra checks for the lock type, and routes by type to
 * the lock or location status activity. The type field, set once in onCreate, steers the title,
 * the adapter and the destination.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.WifiListAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.util.WifiSearcher;
import com.prisavel.app.car.view.CheckBindView;
import com.skylink.dtu.handler.DtuReportDeviceInfoHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarObdLinkActivity extends HeaderActivity implements View.OnClickListener {
    private static final String TAG = CarObdLinkActivity.class.getSimpleName();

    /**
     * Intent extra key read in onCreate; its value selects TYPE_LOCATION or TYPE_LOCK and so the
     * screen that bt_link opens.
     */
    public static final String PARAM_TYPE = "type";

    public static final String TYPE_LOCATION = " location";
    public static final String TYPE_LOCK = "lock";
    private View wifiSearchNotification;
    private Button btSearchWifi;
    private Button btLink;
    private ListView listView;
    /**
     * Never null after onCreate, because a missing or empty extra falls back to TYPE_LOCATION.
     * This keeps the string switches in initTitle and onClick from seeing null.
     */
    private String type;
    @Resolve
    private ObdService obdService;
    /**
     * Loaded lazily on the first successful scan and kept for later scans; its roles supply the
     * bound device ids.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_obd_link);
        // Runs before anything touches obdService, the @Resolve field used when bt_link is
        // pressed.
        ServiceUtil.getInstance(this).resolve(this);
        type = getIntent().getStringExtra(PARAM_TYPE);
        if (TextUtils.isEmpty(type)) type = CarObdLinkActivity.TYPE_LOCATION;
        initTitle(type);
        initView();
        // The first scan starts at once; bt_search_wifi repeats it.
        wifiSearch();
    }

    private void initTitle(String type) {
        // Both known types set the same title; any other value leaves the title unchanged but
        // still adds the right button.
        switch (type) {
            case TYPE_LOCATION:
                setTitle("我的终端");
                break;
            case TYPE_LOCK:
                setTitle("我的终端");
                break;
            default:
                break;
        }
        setRightButton(R.drawable.service_list);
    }

    private void initView() {
        wifiSearchNotification = findViewById(R.id.wifi_detected_notice);
        btSearchWifi = (Button) findViewById(R.id.bt_search_wifi);
        btLink = (Button) findViewById(R.id.bt_link);
        listView = (ListView) findViewById(R.id.listView);
        ViewUtil.setClickListener(this, btLink, btSearchWifi);
    }

    private void wifiSearch() {
        // Each call builds a new searcher. The listener's callbacks post their view work through
        // runOnUiThread rather than touching views directly.
        WifiSearcher wifiSearcher = new WifiSearcher(getApplicationContext(), new WifiSearcher.SearchWifiListener() {
            @Override
            public void onSearchWifiFailed(WifiSearcher.ErrorType type) {
                String msg = "";
                // Any error other than NO_WIFI_FOUND is reported as a timeout.
                if (WifiSearcher.ErrorType.NO_WIFI_FOUND == type) {
                    msg = "扫描WIFI结束，没有找到任何WIFI信号";
                } else {
                    msg = "扫描WIFI超时";
                }

                final String message = msg;
                CarObdLinkActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        wifiSearchNotification.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSearchWifiSuccess(List<ScanResult> results) {
                // Filters the scan in place, so results and newResults are the same list.
                final List<ScanResult> newResults = getLegalScanResults(results);
                List<String> resultsName = new ArrayList<String>();
                if (account == null) {
                    account = AndroidApplication.getApplication()
                            .getService(AccountService.class)
                            .currentUser();
                }

                Map<Device, Account.Role> deviceRoleMap = account.getRoles();
                // Capacity covers every kept hotspot plus every role entry, the most this list can
                // hold.
                final List<WifiListAdapter.HotPoint> hotPointList = new ArrayList<WifiListAdapter.HotPoint>(newResults.size() + deviceRoleMap.size());
                for (ScanResult r : newResults) {
                    hotPointList.add(new WifiListAdapter.HotPoint(r));
                    // Quotes are stripped so that scanned names compare equal to the plain device
                    // ids checked below.
                    String name = r.SSID.replaceAll("\"", "");
                    resultsName.add(name);
                }

                // Adds bound devices not seen in the scan and skips empty ids. Example: a scan of
                // 123, abc and 456 with devices 456 and 789 gives 123 and 456 from the scan (abc
                // was filtered out), followed by 789 from the account.
                for (Map.Entry<Device, Account.Role> entry: account.getRoles().entrySet()) {
                    String id = entry.getKey().getDeviceId();
                    if (!TextUtils.isEmpty(id) && !resultsName.contains(id)) {
                        hotPointList.add(new WifiListAdapter.HotPoint(entry.getKey().getDeviceId()));
                    }
                }
                CarObdLinkActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The notice is shown on success even when the merged list is empty.
                        wifiSearchNotification.setVisibility(View.VISIBLE);
                        WifiListAdapter adapter = new WifiListAdapter(CarObdLinkActivity.this, hotPointList, account.getRoles(), type);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        wifiSearcher.search();
    }

    /**
     * Keeps only results whose whole SSID is digits: 123 stays, while 12a or an empty SSID is
     * dropped. The rest are removed through the iterator so the list can shrink while it is
     * walked.
     */
    private List<ScanResult> getLegalScanResults(List<ScanResult> results) {
        Pattern pattern = Pattern.compile("\\d+");
        for (Iterator<ScanResult> iterator = results.iterator(); iterator.hasNext();) {
            ScanResult result = iterator.next();
            Matcher matcher = pattern.matcher(result.SSID);
            if (!matcher.matches()) {
                iterator.remove();
            }
        }
        return results;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_search_wifi:
                wifiSearch();
                break;
            case R.id.bt_link:
                ListAdapter adapter = listView.getAdapter();
                // Needs a WifiListAdapter with a non-empty current hotspot name; otherwise the
                // else branch asks the user to pick one.
                if (adapter != null
                        && adapter instanceof WifiListAdapter
                        && !TextUtils.isEmpty(((WifiListAdapter)adapter).getCurrentConnectHotPointName())) {
                    String name = ((WifiListAdapter)adapter).getCurrentConnectHotPointName();
                    if (TYPE_LOCK.equals(type)) {
                        // For the lock type, this literal name rejects the hotspot before the
                        // service check runs.
                        if ("未绑定".equals(name)) {
                            Toast.makeText(this, "该终端未绑定", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The name is passed with its quotes stripped.
                        if (!CheckBindView.checkOpenObdService(name.replaceAll("\"", ""), 3)) {
                            Toast.makeText(this, "未开启财产无忧业务!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // These two calls run before the type switch, so they happen even when no
                    // activity is launched.
                    DtuReportDeviceInfoHandler.clearAutoReport();
                    obdService.startObdServerService();
                    Intent intent = new Intent();
                    boolean haveType = true;
                    // Both branches pass the name under ObdLocationStatusActivity's extra key; an
                    // unknown type launches nothing.
                    switch (type) {
                        case TYPE_LOCK:
                            intent.setClass(this, ObdLockStatusActivity.class);
                            intent.putExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME, name);
                            break;
                        case TYPE_LOCATION:
                            intent.setClass(this, ObdLocationStatusActivity.class);
                            intent.putExtra(ObdLocationStatusActivity.PARAM_TERMINAL_NAME, name);
                            break;
                        default:
                            haveType = false;
                    }
                    if (haveType) {
                        startActivity(intent);
                    }

                }
                else {
                    Toast.makeText(this, "请选择需要连接的终端热点", Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onRightClicked(View v) {
        ServiceChatActivity.startActivityAfterCheckLogin(this);
    }
}
