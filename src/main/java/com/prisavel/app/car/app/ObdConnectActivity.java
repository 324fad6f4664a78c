/*
 * Lists nearby Wi-Fi networks so the user can join the OBD device's access point, then starts the
 * OBD service from the begin button. A WifiReceiver is handed mHandler. Each numbered message to
 * mHandler builds a fresh WifiInformationListAdapter from the WifiManager's latest scan results
 * and shows or hides parts of the screen. Every adapter also gets mHandler, so it can post
 * messages back into the same switch. onCreate also starts three background ObdService tasks, and
 * the receiver it registers is unregistered in onDestroy.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultDaoImpl;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.FaultInfoTable;
import com.prisavel.app.car.db.table.FaultTable;
import com.prisavel.app.car.entity.Fault;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LoadingView;

import java.util.List;

public class ObdConnectActivity extends HeaderActivity {
	private ListView listView;

	public static boolean IS_CONNECTED = false;
	public static boolean IS_CONNECTED_BUTTON = false;

	private int connectResult;
	private TextView wifiDetectedNoticr;
	private Button beginNoticeBtn;
	private Button searchBtn;

	private WifiAdmin mWifiAdmin;
	private WifiReceiver mReceiver;
	List<ScanResult> list;
	private WifiInformationListAdapter myAdapter;

	/**
	 * The quotes are part of the value because it is compared with mWifiAdmin.getSSID() as is;
	 * scan results in onCreate are matched on the bare name "YNWL".
	 */
	private String WIFI_SSID_DEFAULT = "\"YNWL\"";

	/**
	 * Handles message codes 1 to 5 below; any other code is ignored.
	 */
	private Handler mHandler;
	
	@Resolve private ObdService obdService;

	private FaultDao faultDao;
	private FaultInfoDao faultInfoDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obd_connect);
		
		// Fills the @Resolve fields, including obdService, so it must run before any task or click
		// below uses the service.
		ServiceUtil.getInstance(this).resolve(this);
		setTitle(R.string.saving_tips);
		setRightButton(R.drawable.service_list);
		
		faultDao = new FaultDaoImpl(FaultTable.TABLE_NAME);
		faultInfoDao = new FaultInfoDaoImpl(FaultInfoTable.TABLE_NAME);
		
		// Binds the views and creates mWifiAdmin; the handler and click listener below touch these
		// views, so this has to come first.
		init();
		if (mWifiAdmin == null) {
			mWifiAdmin = new WifiAdmin(this);
		}
		
		//连接之后的异步查询动作
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Relists the current scan results only while Wi-Fi is enabled, and hides the
				// begin button.
				case 1:
					WifiManager mWifiManager1 = (WifiManager) getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
					if (mWifiManager1.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						beginNoticeBtn.setVisibility(View.INVISIBLE);
						List<ScanResult> datat2 = mWifiManager1.getScanResults();
						WifiInformationListAdapter listdata2 = new WifiInformationListAdapter(
								ObdConnectActivity.this, mHandler);

						listdata2.setData(datat2);
						listdata2.notifyDataSetChanged();
						listView.setAdapter(listdata2);
					}
					break;

				// A failed connection attempt: the loading view is dismissed and a toast is shown.
				case 2: {
					LoadingView.dimiss();
					Toast.makeText(ObdConnectActivity.this, "密码错误", Toast.LENGTH_LONG).show();
					
					// The keys "conntectResult" and "bssid" must match the spelling the sender
					// uses, or the defaults (0 and null) are read.
					int result = msg.getData().getInt("conntectResult");
					String bssid = msg.getData().getString("bssid");
					Log.i("www", bssid + " ");
					
					if (mWifiAdmin == null) {
						mWifiAdmin = new WifiAdmin(ObdConnectActivity.this);
					}

					// Drops the saved network matching the reported BSSID; with no BSSID the saved
					// configurations are left alone.
					if (bssid != null) {
						mWifiAdmin.removeWifiConfiguratonByBSSID(bssid);
					}
					
					WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
					List<ScanResult> datat = mWifiManager.getScanResults();
					WifiInformationListAdapter listdata = new WifiInformationListAdapter(
							ObdConnectActivity.this, mHandler);

					listdata.setData(datat);
					// Unlike the other cases, this adapter is also given the connect result, so
					// the list can reflect the failed attempt.
					listdata.setConnectedResult(result);
					listdata.notifyDataSetChanged();

					listView.setAdapter(listdata);
					break;
				}

				// Hides the whole network picker, begin button included.
				case 3:
					beginNoticeBtn.setVisibility(View.INVISIBLE);

					wifiDetectedNoticr.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
					searchBtn.setVisibility(View.INVISIBLE);
					break;

				// Shows the picker again and requests a new scan. startScan only starts an
				// asynchronous scan, so getScanResults here returns the results of an earlier
				// scan.
				case 4:
					wifiDetectedNoticr.setVisibility(View.VISIBLE);
					searchBtn.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);

					WifiManager mWifiManager3 = (WifiManager) getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
					mWifiManager3.startScan();
					List<ScanResult> datat3 = mWifiManager3.getScanResults();
					WifiInformationListAdapter listdata3 = new WifiInformationListAdapter(
							ObdConnectActivity.this, mHandler);
					listdata3.setData(datat3);
					listdata3.notifyDataSetChanged();
					listView.setAdapter(listdata3);
					break;

				// Shows the begin button, but refreshes the list only while Wi-Fi reports
				// CONNECTED.
				case 5:

					beginNoticeBtn.setVisibility(View.VISIBLE);

					ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo.State wifi = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState();
					if (wifi == NetworkInfo.State.CONNECTED) {
						WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
						List<ScanResult> datat = mWifiManager.getScanResults();
						WifiInformationListAdapter listdata = new WifiInformationListAdapter(
								ObdConnectActivity.this, mHandler);

						listdata.setData(datat);
						listdata.notifyDataSetChanged();

						listView.setAdapter(listdata);
					}
					break;

				default:
					break;
				}
			}
		};
		// The receiver hears Wi-Fi on/off changes, network state changes and supplicant state
		// changes.
		IntentFilter intentFliter = new IntentFilter();
		intentFliter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); //接收WIFI是否打开或者关闭的广播分析 
		intentFliter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); //接收网络状态信号的广播信号 
		intentFliter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION); //接收supplicant连接状态的改变

		mReceiver = new WifiReceiver(mHandler);
		registerReceiver(mReceiver, intentFliter);

		// At start-up, if Wi-Fi is connected to some other network and a "YNWL" network is in
		// range with a saved configuration, the phone leaves the current network, adds that
		// configuration and shows the loading view.
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED && !mWifiAdmin.getSSID().equals(WIFI_SSID_DEFAULT)) {
			WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			List<ScanResult> lists = mWifiManager.getScanResults();

			// The switch runs once for each matching scan entry, so an access point seen under two
			// BSSIDs triggers it twice.
			for (ScanResult scanResult : lists) {
				if (scanResult.SSID.equals("YNWL")) {
					WifiConfiguration conf = mWifiAdmin.IsExsits("YNWL");
					if (conf != null) {
						mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
						mWifiAdmin.addNetwork(conf);
						LoadingView.show(this);
					}
				}

			}
		}

		// Rescans and relists through WifiAdmin; while Wi-Fi is not enabled, a tap does nothing.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWifiAdmin.checkState() == WifiManager.WIFI_STATE_ENABLED) {
					mWifiAdmin.startScan();
					list = mWifiAdmin.getWifiList();
					myAdapter = new WifiInformationListAdapter(ObdConnectActivity.this, mHandler);
					myAdapter.setData(list);
					myAdapter.notifyDataSetChanged();

					listView.setAdapter(myAdapter);
				}
			}
		});
		
		// The three calls run as independent background tasks, and no order between them is
		// enforced.
		refreshEcuConfigs();
		queryEcumonitorVersion();
		refreshFault();
	}

	private void init() {
		searchBtn = (Button) findViewById(R.id.button2);
		listView = (ListView) findViewById(R.id.listView);
		wifiDetectedNoticr = (TextView) findViewById(R.id.wifi_detected_notice);
		beginNoticeBtn = (Button) findViewById(R.id.open_oil_remind);

		mWifiAdmin = new WifiAdmin(ObdConnectActivity.this);
	}

	/**
	 * The begin button empties the fault info table, starts the OBD server service and opens
	 * OilRemindActivity, in that order.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_oil_remind:
			faultInfoDao.deleteAll(DataBaseHelperUtil.getWritableDatabase());
			obdService.startObdServerService();
			Intent intent01 = new Intent(this, OilRemindActivity.class);
			startActivity(intent01);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fetches and stores the ECU data config in the background; the result is not used on this
	 * screen.
	 */
	private void refreshEcuConfigs() {
		new ApiInvocationTask<Void, Void>(this) {
			protected Void doInBackgroundInternal(Void... params) {
				obdService.getAndUpdateEcudataConfig();
				return null;
			}
		}.disableLoadingView(false).execute();	
	}
	
	/**
	 * Runs the version query in the background and discards its result.
	 */
	private void queryEcumonitorVersion() {
		new ApiInvocationTask<Void, Void>(this) {
			protected Void doInBackgroundInternal(Void... params) {
				obdService.queryEcumonitorVersion();
				return null;
			}
		}.disableLoadingView(false).execute();	
	}
	
	private void refreshFault() {
		// Cleared only once the fetch has answered, so a failed request keeps the stored table; if
		// the answer is null or an empty list, the table stays empty.
		new ApiInvocationTask<Void, List<Fault>>(this) {
			protected List<Fault> doInBackgroundInternal(Void... params) {
				return obdService.getFault(null, null);
			}
			
			protected void onPostExecuteInternal(
					List<Fault> data) {
				faultDao.deleteAll(DataBaseHelperUtil.getWritableDatabase());
				if(data != null && data.size() > 0){
					faultDao.insertAll(DataBaseHelperUtil.getWritableDatabase(), data);
				}
			}
			
		}.disableLoadingView(false).execute();
	}
	
	/**
	 * Pairs with the registerReceiver call in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Opens the service chat, through the login check.
	 */
	@Override
	protected void onRightClicked(View v) {
		ServiceChatActivity.startActivityAfterCheckLogin(this);
	}
}
