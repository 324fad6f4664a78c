/*
 * Shows the location status of an OBD terminal by polling it over the OBD session until a status
 * report arrives. onCreate registers the activity with ObdStatusRemind and posts the first
 * TRY_REQUIRE to MyHandle. Each TRY_REQUIRE sends a request and re-posts itself.
 * onTerminalStatusInfo lists the reply and moves MyHandle to a five-second interval. Leaving
 * through either back path stops polling and the OBD server service, and onDestroy unregisters the
 * listener.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.ObdStatusAdapter;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdStatusRemind;
import com.prisavel.app.car.obd.TerminalStatusInfoListener;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LoadingView;
import com.skylink.dtu.handler.DtuReportDeviceInfoHandler;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfo;
import com.skylink.dtu.message.DtuUploadTerminalStatusInfoResp;

import java.lang.ref.WeakReference;

public class ObdLocationStatusActivity extends HeaderActivity  implements TerminalStatusInfoListener{
	
	/**
	 * Intent extra carrying the terminal name that the status adapter displays.
	 */
	public static final String PARAM_TERMINAL_NAME = "terminal_name";  
	private static final String TAG = ObdLocationStatusActivity.class.getSimpleName();
	@Resolve private ObdService obdService;
	private ListView listView;
	private String terminalName;
	private MyHandle tryHandle ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obd_location_status);
		
		ServiceUtil.getInstance(this).resolve(this);
		terminalName = getIntent().getStringExtra(PARAM_TERMINAL_NAME);
		
		initTitle();
		initView();
		tryHandle = new MyHandle(this);
		ObdStatusRemind.getInstance().registeredTerminalStatusListener(this);
		tryHandle.sendEmptyMessage(MyHandle.TRY_REQUIRE);
	}
	
	/**
	 * Any answer arrives asynchronously through onTerminalStatusInfo, not as a return value.
	 */
	public void requireTerminalStatus(){
		obdService.sendObdMessageBySession(new DtuUploadTerminalStatusInfoResp());
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.list_view);
		// While the loading view is up, its destruction stops the OBD server service; onDestroy
		// removes this callback.
		LoadingView.setOndestoryCallback(new LoadingView.OnDestory(){
			@Override
			public void onDestory() {
				obdService.stopObdServerService();
			}
		});
		LoadingView.showWithBackKeyDown(this);
	}
	
	private void initTitle(){
		setTitle("定位状态");
		setRightButton(R.drawable.service_list);
	}

	@Override
	public void onTerminalStatusInfo(final DtuUploadTerminalStatusInfo info) {
		if(info!=null){
			Log.d(TAG, "getTerminalStatusInfo："+"\n"+info.toString());
			// The reply may arrive off the main thread, so the views are updated on it. Only a
			// reply with data switches this screen's handler to slow polling.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					tryHandle.success = true;
					LoadingView.dimiss();
					ObdStatusAdapter adapter = new ObdStatusAdapter(terminalName, info);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoadingView.removeOnDestoryCallback();
		ObdStatusRemind.getInstance().unregisteredTerminalStatusListener(this);
	}
	
	@Override
	protected void onGoBackClicked(View v) {
		resetFinish();
	}
	
	@Override
	public void onBackPressed() {
		resetFinish();
	}
	
	/**
	 * Queued polls are removed before the service stops, so no further request is sent after it.
	 */
	private void resetFinish(){
		Toast.makeText(this, "断开终端连接", Toast.LENGTH_SHORT).show();
		tryHandle.removeMessages(MyHandle.TRY_REQUIRE);
		obdService.stopObdServerService();
		DtuReportDeviceInfoHandler.setAutoReport();
		finish();
	}

	@Override
	protected void onRightClicked(View v) {
		ServiceChatActivity.startActivityAfterCheckLogin(this);
	}
	
	/**
	 * Being static and holding the activity only weakly, queued messages do not keep a finished
	 * activity reachable.
	 */
	private static class MyHandle extends Handler {
		static final int TRY_REQUIRE = 100;
		static final int STOP_TRY = 101;
		static long retryDelay = 1000L;
		private boolean success = false;
		private boolean isStop = false;
		/**
		 * Number of unanswered tries left: at retryDelay of 1000 ms, 20 tries give about 20
		 * seconds before the timeout toast.
		 */
		private int time = 20;
		private WeakReference<ObdLocationStatusActivity> weakReference;
		MyHandle(ObdLocationStatusActivity activity){
			weakReference = new WeakReference<ObdLocationStatusActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case TRY_REQUIRE:
				// Trace: time goes 20, 19, …, 0 while no reply arrives; at 0 the next message
				// shows the timeout toast and stops re-posting. After a reply, time is no longer
				// decremented and polling continues every 5 s until removed or stopped.
				if(time>0 && !isStop && weakReference.get() != null){
					weakReference.get().requireTerminalStatus();
					if(!success){
						time -- ;
						sendEmptyMessageDelayed(TRY_REQUIRE, retryDelay);
					} else {
						sendEmptyMessageDelayed(TRY_REQUIRE, 5000L);
					}
				} else if(!isStop && time == 0 && weakReference.get() != null) {
					Toast.makeText(weakReference.get(), "请求超时，请退出重新连接终端", Toast.LENGTH_SHORT).show();
				}
				break;
			// Sets isStop, so the next TRY_REQUIRE neither sends a request nor re-posts.
			case STOP_TRY:
				isStop = true;
				break;
			}
		}
	}
}
