/*
 * Shows two tab pages, switched by a radio group: a list of bind applications from other accounts
 * and a list of cars bound to the current account. Both lists are fetched in the background
 * through CarManageService, keyed by the current user's account number, and stored in fields that
 * the two inner adapters read on each redraw. Pull-to-refresh reloads only the list on the visible
 * page. Tapping an application marks it read and opens HandleApplyActivity for a result, after
 * which the list is reloaded. Unbinding a car asks for confirmation first, then calls the service
 * and updates the local list, returning to Main2Activity once no cars are left.
 */
package com.prisavel.app.car.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.prisaren.util.Utils;

import java.util.List;

public class BindManageActivity extends HeaderActivity implements
		RadioGroup.OnCheckedChangeListener, MySwipeRefreshLayout.OnRefreshListener {
	private final static String TAG = BindManageActivity.class.getSimpleName();

	/**
	 * Child indexes for contentSwitcher; onCheckedChanged and onRefresh both compare against
	 * these, so they must follow the child order of manage_switcher.
	 */
	private static final int CONTENT_PRESENT = 0;
	private static final int CONTENT_BIND = 1;

	ViewSwitcher contentSwitcher;
	ListView presentList;

	/**
	 * Replaced wholesale by every successful apply query and null until the first one returns;
	 * ApplyAdapter treats null as an empty list.
	 */
	List<BindApply> applys;
	ApplyAdapter applyAdapter;

	ListView bindList;
	BindAdapter bindAdapter;

	AccountService accountService;
	CarManageService carManageService;

	/**
	 * Only replaced when a car query returns non-null, so a null result keeps the previous list on
	 * screen.
	 */
	List<Car> binds;

	private View defaultView;

	/**
	 * swipe drives the apply list and swipe2 the bound-car list; onRefresh tells them apart by the
	 * visible page, not by which layout fired.
	 */
	private MySwipeRefreshLayout swipe, swipe2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_manage);
		setTitle(R.string.binding);
		AndroidApplication app = (AndroidApplication) getApplication();
		accountService = app.getService(AccountService.class);
		carManageService = app.getService(CarManageService.class);

		RadioGroup tab = (RadioGroup) findViewById(R.id.tab);
		contentSwitcher = (ViewSwitcher) findViewById(R.id.manage_switcher);
		bindList = (ListView) findViewById(R.id.bind_list);
		presentList = (ListView) findViewById(R.id.present_list);
		defaultView = findViewById(R.id.bind_default);
		bindAdapter = new BindAdapter();
		applyAdapter = new ApplyAdapter();
		bindList.setAdapter(bindAdapter);
		presentList.setAdapter(applyAdapter);
		presentList.setOnItemClickListener(applyAdapter);

		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);

		swipe2 = (MySwipeRefreshLayout) findViewById(R.id.swipe2);
		swipe2.setOnRefreshListener(this);

		swipe.setOnRefreshListener(this);
		// Both layouts write to the same preferences file but under different keys, so each keeps
		// its own last-refresh time.
		swipe.setSp(getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE));
		swipe.setLastTimePrefName(Const.PREF_LAST_APPLY);

		swipe2.setOnRefreshListener(this);
		swipe2.setSp(getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE));
		swipe2.setLastTimePrefName(Const.PREF_LAST_BIND);

		tab.setOnCheckedChangeListener(this);

		// The car list is queried with false for the loading view and the apply list with true;
		// both tasks run in parallel and fill separate fields.
		queryBindCar();

		queryBindApply(true);
	}

	/**
	 * query the bind car apply
	 */
	private void queryBindApply(boolean needLoading) {
		// The account number is the single task parameter; doInBackgroundInternal reads it as
		// params[0] while the callbacks run on the UI thread.
		new ApiInvocationTask<String, List<BindApply>>(this) {

			@Override
			protected void onPostExecuteInternal(List<BindApply> result) {
				applys = result;
				applyAdapter.notifyDataSetChanged();
				// The placeholder appears when the result is null or empty and is hidden
				// otherwise.
				defaultView.setVisibility(result == null || result.size() == 0 ? View.VISIBLE
						: View.GONE);
				super.onPostExecuteInternal(result);
				// Ending the refresh spinner in both the success and failure callbacks keeps the
				// pull gesture from staying active after either outcome.
				swipe.setRefreshing(false);
			}

			@Override
			protected List<BindApply> doInBackgroundInternal(String... params) {
				return carManageService.getBindApply(params[0]);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				// On failure applys is left unchanged, so any earlier rows remain visible beneath
				// the placeholder.
				defaultView.setVisibility(View.VISIBLE);
				Toast.makeText(
						BindManageActivity.this,
						getString(R.string.get_bind_apply_error_format, message),
						Toast.LENGTH_SHORT).show();
				swipe.setRefreshing(false);
			}

		}.disableLoadingView(needLoading).execute(
				accountService.currentUser().getAccountNum());
	}

	/**
	 * query bind car
	 */
	private void queryBindCar() {
		ApiInvocationTask<String, List<Car>> task = new ApiInvocationTask<String, List<Car>>(
				this) {

			@Override
			protected void onPostExecuteInternal(List<Car> result) {
				if (result != null) {
					binds = result;
					bindAdapter.notifyDataSetChanged();
				}
				super.onPostExecuteInternal(result);
				swipe2.setRefreshing(false);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(
						BindManageActivity.this,
						getString(R.string.get_bind_car_error_format, message),
						Toast.LENGTH_SHORT).show();
				swipe2.setRefreshing(false);
			}

			@Override
			protected List<Car> doInBackgroundInternal(String... params) {
				return carManageService.getBindCar(params[0]);
			}

		};
		task.disableLoadingView(false).execute(
				accountService.currentUser().getAccountNum());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than present_manage selects the bound-car page.
		contentSwitcher.setDisplayedChild(checkedId == R.id.present_manage ? CONTENT_PRESENT
				: CONTENT_BIND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one ApplyAdapter.onItemClick uses to open HandleApplyActivity.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				BindApply bindApply = (BindApply) data.getParcelableExtra("extra_apply");
				LogUtils.d(TAG, "on result data not null , par " + (bindApply == null));
				if (bindApply != null) {
					// indexOf compares with BindApply.equals against the copy sent back in the
					// result; the following query replaces the list anyway.
					applys.remove(applys.indexOf(bindApply));
				}
			}
			queryBindApply(true);
		}
	}

	/**
	 * Caches a row's three text views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ApplyHolder {
		TextView count;
		TextView brand;
		TextView applier;
	}

	private class ApplyAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return applys == null ? 0 : applys.size();
		}

		@Override
		public Object getItem(int position) {
			return applys == null ? null : applys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplyHolder holder;
			if (convertView == null) {
				holder = new ApplyHolder();
				convertView = LayoutInflater.from(BindManageActivity.this)
						.inflate(R.layout.item_present, parent, false);
				holder.count = (TextView) convertView
						.findViewById(R.id.bind_count);
				holder.brand = (TextView) convertView
						.findViewById(R.id.brand);
				holder.applier = (TextView) convertView
						.findViewById(R.id.present_account);
				convertView.setTag(holder);
			} else {
				holder = (ApplyHolder) convertView.getTag();
			}
			BindApply apply = (BindApply) getItem(position);
			String count = getString(R.string.bind_count_format,
					apply.getNBindCount());
			String brand = getString(R.string.brand_format, apply.getCLcnNo());
			String applier = getString(R.string.present_account_format,
					apply.getCUserId());
			// Applications still in the Applying state are drawn in bold, the rest in plain text.
			if (apply.getState() == ApplyState.Applying) {
				holder.count.setText(Utils.getBoldSpan(count));
				holder.brand.setText(Utils.getBoldSpan(brand));
				holder.applier.setText(Utils.getBoldSpan(applier));
			} else {
				holder.count.setText(count);
				holder.brand.setText(brand);
				holder.applier.setText(applier);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(BindManageActivity.this,
					HandleApplyActivity.class);
			// A position equal to the list size selects the last entry: with 3 applications,
			// position 3 opens index 2.
			BindApply bindApply = applys.get(position == applys.size() ? applys
					.size() - 1 : position);
			// The state is switched locally and sent to the service before the handling screen
			// opens, so the row loses its bold after the notifyDataSetChanged call below.
			if (bindApply.getState() == ApplyState.Applying) {
				bindApply.setState(ApplyState.Read);
				carManageService.readApply(bindApply);
			}
			applyAdapter.notifyDataSetChanged();

			intent.putExtra("extra_apply", bindApply);
			startActivityForResult(intent, 1);
		}

	}

	private class BindAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return binds == null ? 0 : binds.size();
		}

		@Override
		public Object getItem(int position) {
			return binds == null ? null : binds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BindHolder holder;
			if (convertView == null) {
				holder = new BindHolder();
				convertView = LayoutInflater.from(BindManageActivity.this)
						.inflate(R.layout.item_bind_car, parent, false);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.device = (TextView) convertView
						.findViewById(R.id.device_num);
				holder.brand = (TextView) convertView
						.findViewById(R.id.brand_num);
				holder.unbind = (TextView) convertView
						.findViewById(R.id.unbind);
				convertView.setTag(holder);
			} else {
				holder = (BindHolder) convertView.getTag();
			}
			Car car = (Car) getItem(position);
			// Rows are numbered from 1: position 0 shows "1.".
			holder.count.setText((position + 1) + ".");
			holder.device.setText(getString(car.getRole().isMonitior() ? R.string.device_num_monitor_format
					: R.string.device_num_format, car.getDeviceNum()));
			holder.brand.setText(getString(R.string.brand_format,
					car.getWholeBrand()));
			// The unbind view carries its Car in its tag, which lets the adapter act as one click
			// listener for every row.
			holder.unbind.setTag(car);
			holder.unbind.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			final Car car = (Car) v.getTag();
			CustomerDialogBuilder builder = new CustomerDialogBuilder(
					BindManageActivity.this);
			// A monitoring car with more than one driver gets a warning naming the other drivers:
			// 3 drivers give the number 2, shown in red; every other case gets the plain own-car
			// message.
			if (car.getRole().isMonitior() && car.getDriversNum() > 1) {
				String red = getString(R.string.number_in_brankets,
						car.getDriversNum() - 1);
				String msg = getString(R.string.confirm_to_unbind_format, red);
				SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
				// The span starts at the first place the formatted number appears in the message
				// and covers exactly its length.
				int start = msg.indexOf(red);
				ssb.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.red_text)), start, red.length() + start,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setMessage(ssb);
			} else {
				builder.setMessage(R.string.sure_to_unbind_own_car);
			}
			builder.setLeftButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doUnbindCar(car);
						}
					}).setRightButton(R.string.cancel, null).show();
		}

		/**
		 * params[0] is the account number and params[1] the car's device number, in the order
		 * passed to execute.
		 */
		private void doUnbindCar(final Car car) {
			new ApiInvocationTask<String, Void>(BindManageActivity.this) {

				@Override
				protected void onPostExecuteInternal(Void result) {
					super.onPostExecuteInternal(result);
					// The car is removed locally by equality with the tapped Car; the car list
					// that doInBackgroundInternal fetches again is not used.
					binds.remove(binds.indexOf(car));
					Toast.makeText(getApplicationContext(),
							R.string.unbind_success, Toast.LENGTH_SHORT).show();
					// Unbinding the last car leaves this screen for Main2Activity with CLEAR_TOP;
					// otherwise only the list is redrawn.
					if (binds.size() == 0) {
						Intent intent = new Intent(BindManageActivity.this, Main2Activity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						bindAdapter.notifyDataSetChanged();
					}
				}

				@Override
				protected Void doInBackgroundInternal(String... params) {
					carManageService.unbindCar(params[0], params[1]);
					carManageService.getBindCar(params[0]);
					return null;
				}

				@Override
				protected void onInvocationFailed(String status,
						String message) {
					super.onInvocationFailed(status, message);
					Toast.makeText(
							BindManageActivity.this,
							getString(R.string.unbind_car_error_format,
									message), Toast.LENGTH_SHORT).show();
				}

			}.execute(accountService.currentUser().getAccountNum(),
					car.getDeviceNum());
		}

		private class BindHolder {
			TextView count;
			TextView device;
			TextView brand;
			TextView unbind;
		}
	}

	@Override
	protected int getCoverView() {
		// Without a connection the network-unavailable layout is used as the cover in place of the
		// parent's default.
		if (!NetworkUtil.isConnectingInternet(this)) {
			return R.layout.layout_network_useless;
		}
		return super.getCoverView();
	}

	@Override
	public void onRefresh() {
		// Only the visible page's list is reloaded; the apply reload passes false for the loading
		// view because the swipe spinner is already showing.
		if (contentSwitcher.getDisplayedChild() == CONTENT_BIND) {
			queryBindCar();
		} else {
			queryBindApply(false);
		}
	}
}
