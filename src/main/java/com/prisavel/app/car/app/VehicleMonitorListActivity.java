/*
 * Lists the current user's cars with their positions, reloading from the car location service on
 * each resume and on pull-to-refresh. The loaded list is kept in mdata, so the search button can
 * filter it locally by plate number or device id without another call. The title bar offers back,
 * the service chat and the map screen.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.VehicleMonitorListAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class VehicleMonitorListActivity extends BaseActivity implements MySwipeRefreshLayout.OnRefreshListener {
	
	private TitleView title;
	private ListView listview;
	private VehicleMonitorListAdapter adapter;
	private MySwipeRefreshLayout swipe;
	/**
	 * Last non-empty list from the server; null until the first successful load, and never
	 * replaced by an empty result.
	 */
	private List<CarPositionInfo> mdata;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehiclemonitorlist);
		initTitle();
		listview = (ListView) findViewById(R.id.vm_listview);
		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE));
		swipe.setLastTimePrefName(Const.PREF_LAST_VEHICLE_MONITOR);
		swipe.requestFocus();
		final EditText keyword = (EditText) findViewById(R.id.vm_keyword);
		findViewById(R.id.vm_btn_search).setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only keyword only shows a hint; otherwise the untrimmed
				// text is matched.
				if(keyword.getText().toString().trim().length() ==0){
					Toast.makeText(getApplicationContext(), R.string.keyword_tips, Toast.LENGTH_SHORT).show();
				}else{
					String key = keyword.getText().toString();
					List<CarPositionInfo> searchList = new ArrayList<CarPositionInfo>();
					// 车辆列表尚未加载时不做过滤
					if (mdata != null) {
						for (CarPositionInfo info : mdata) {
							// Plate and id are joined so one keyword can hit either,
							// case-insensitively: key "ab1" matches plate "AB123" and device id
							// "0AB1", and a key containing the comma can span both.
							String search = info.getPlateNumber()+","+info.getDeviceId();
							if(search.toUpperCase().contains(key.toUpperCase())){
								searchList.add(info);
							}
						}
						// The filtered list replaces the adapter's data; the full list comes back
						// only with the next load.
						adapter.setData(searchList);
					}
					// Also reached when the list has not loaded yet, so the not-found hint shows
					// then too.
					if(searchList.size()==0){
						Toast.makeText(getApplicationContext(), R.string.car_no_exist, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});		 
	}
	
	private void initTitle(){
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.vehicle_monitor);
		title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceChatActivity.startActivityAfterCheckLogin(VehicleMonitorListActivity.this);

			}
		});
		title.pushRightButton(R.drawable.s_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VehicleMonitorListActivity.this,VehicleMonitorMapActivity.class);
				// CLEAR_TOP brings an existing map screen back by closing the screens above it,
				// rather than stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume loads with true and pull-to-refresh with false; the flag goes straight to
		// disableLoadingView.
		loadData(true);
	}

	@Override
	public void onRefresh() {
		loadData(false);
	}
	
	private void loadData(boolean isNeed){
		new ApiInvocationTask<Account, List<CarPositionInfo>>(this) {
			
			@Override
			protected List<CarPositionInfo> doInBackgroundInternal(Account... params) {
				return ((AndroidApplication)getApplication()).getService(CarLocationService.class).listCarsPosition(params[0]);
			}
			@Override
			protected void onPostExecuteInternal(List<CarPositionInfo> result) {
				// An empty or null reply keeps the previous adapter and mdata, so the old list
				// stays on screen; the refresh spinner is stopped either way.
				if(result!=null && result.size()>0){
					adapter = new VehicleMonitorListAdapter(activity, result);
					mdata = result;
					listview.setAdapter(adapter);
				}
				swipe.setRefreshing(false);
				super.onPostExecuteInternal(result);
			}
			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(VehicleMonitorListActivity.this, getString(R.string.get_car_list_error_format, message), Toast.LENGTH_LONG).show();
				swipe.setRefreshing(false);
			}
		}.disableLoadingView(isNeed).execute(((AndroidApplication) getApplication()).getService(AccountService.class).currentUser());
	}

	/**
	 * Held so the anonymous task can pass the activity to the adapter, since inside the task this
	 * means the task itself.
	 */
	private Activity activity = this;
}
