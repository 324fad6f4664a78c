/*
 * Shows the maintenance status of one vehicle, picked from the account's devices where the user's
 * role is Owner, Admin or Driver, and lets the user add recommended goods to a shopping cart.
 * `init` builds the vehicle selector once, plays the ring animation and calls `updateData`.
 * `updateData` runs two background tasks: it first fetches the maintenance record, then the
 * maintenance detail, and inflates one row per maintenance item; if the record lacks mileage or a
 * purchase time, it opens the adjust screen instead and finishes. Rows with a recommended good
 * open a search screen, whose result comes back through `onActivityResult` and is stored in `ids`;
 * the buy button sends `ids` to the cart. The fields `keys`, `ids` and `vhs` are shared, all keyed
 * by the recommended-good keyword, and `clearData` empties them before each reload.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.entity.MaintainInfo;
import com.prisavel.app.car.entity.MaintainItem;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CircleProgressView;
import com.prisavel.app.car.view.SelectView;
import com.nineoldandroids.animation.ValueAnimator;
import com.prisaren.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each selector change or successful adjustment clears the rows and re-queries for the current
 * `deviceId`.
 */
public class CarMaintenanceExActivity extends HeaderActivity {

	/**
	 * Request code for the adjust screen; `onActivityResult` reloads everything when it returns
	 * `RESULT_OK`.
	 */
	public static final int ADJUST = 666;
	public static final int INIT = 111;

	private SelectView plateNum;
	private CircleProgressView circleProgress;
	private TextView nextMaintenance;
	private TextView nextMaintenanceTime;
	private TextView adjust;
	private LinearLayout llMaintainTypeAndNum;
	private TextView maintenanceType;
	private TextView maintenanceNum;
	private LinearLayout item;
	private Button buyGoods;
	private Button drBuy;

	/**
	 * Last record returned by `queryMaintain`; it is replaced on every `updateData` run and may be
	 * null.
	 */
	private Car maintain;
	private Account account;
	private AndroidApplication app;
	private AccountService accountService;
	private ProductService productService;
	private String deviceId;
	private String messageId;
	private String plateNumber;
	/**
	 * Recommended-good keywords of the current rows, in row order; `onActivityResult` walks them
	 * to read the returned selections.
	 */
	private List<String> keys;
	/**
	 * Keyword to List<String> of chosen item ids; this map is what the buy button submits.
	 */
	private HashMap<String, Object> ids;
	/**
	 * Keyword to the `ViewHolder` of that row; if two rows share a keyword, the later row
	 * overwrites the earlier one.
	 */
	private HashMap<String, Object> vhs;
	private String msg;
	private String curDate;
	public static final String EXTRA_LOCATING_DEV_ID = "vehicle.locating.dev.id";
	public static final String EXTRA_MSG_ID = "msg_id";
	public static final String EXTRA_PLATE_NUM = "plate_num";

	/**
	 * Built once from the account and never rebuilt; `roleId` is the selected index into it.
	 */
	private List<RoleInfoEx> roles;
	private int roleId;
	/**
	 * Lets the selector be set up only on the first successful build of `roles`.
	 */
	private boolean flag = true;

	//定义回调接口
	private SelectView.OnItemClickLister listen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_maintenance_ex);
		setTitle(R.string.maintenance);

		setRightButton(R.drawable.service_list);
		app = (AndroidApplication) getApplication();
		accountService = app.getService(AccountService.class);
		productService = app.getService(ProductService.class);
		plateNum = (SelectView) findViewById(R.id.plate_number);
		circleProgress = (CircleProgressView) findViewById(R.id.circle_progress);
		nextMaintenance = (TextView) findViewById(R.id.next_maintenance);
		nextMaintenanceTime = (TextView) findViewById(R.id.next_maintenance_time);
		adjust = (TextView) findViewById(R.id.adjust);
		llMaintainTypeAndNum = (LinearLayout) findViewById(R.id.ll_maintain_type_and_num);
		maintenanceType = (TextView) findViewById(R.id.maintenance_type);
		maintenanceNum = (TextView) findViewById(R.id.maintenance_num);
		item = (LinearLayout) findViewById(R.id.item);
		buyGoods = (Button) findViewById(R.id.buy_goods);
		drBuy = (Button) findViewById(R.id.dr_buy);
		deviceId = getIntent().getStringExtra(EXTRA_LOCATING_DEV_ID);
		messageId = getIntent().getStringExtra(EXTRA_MSG_ID);
		plateNumber = getIntent().getStringExtra(EXTRA_PLATE_NUM);
		keys = new ArrayList<String>();
		ids = new HashMap<String, Object>();
		vhs = new HashMap<String, Object>();
		// Stays disabled until a search result brings back at least one item.
		buyGoods.setEnabled(false);

		roleId = 0;
		listen = new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				plateNum.setText(roles.get(curIndex).getCLcnNo());
				plateNumber = roles.get(curIndex).getCLcnNo();
				deviceId = roles.get(curIndex).getCDevCde();
				// Picking the already selected vehicle updates the text but skips the reload.
				if (curIndex != roleId) {
					roleId = curIndex;
					init();
				}
			}
		};

		// Must run after the intent extras are read, because `init` matches `deviceId` against the
		// account's devices.
		init();
		onBuyGoods();
		onDrBuy();
	}

	@Override
	protected void onRightClicked(View v) {
		ServiceChatActivity.startActivityAfterCheckLogin(CarMaintenanceExActivity.this);
	}

	public void init() {
		// `init` is re-entered on every vehicle change, so the account and role list are fetched
		// lazily and kept.
		if (account == null) {
			account = app.getService(AccountService.class).currentUser();
		}

		if (roles == null) {
			roles = new ArrayList<RoleInfoEx>();
			int index = 0;
			int count = 0;
			for (Map.Entry<Device, Account.Role> entry : account.getRoles()
					.entrySet()) {
				// Devices with any other role are left out of the selector.
				if (entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin || entry.getValue() == Account.Role.Driver) {
					Device d = entry.getKey();
					RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
					roles.add(ex);
					// Remembers which position matches the device from the intent. For example,
					// with three eligible devices where the second matches, `index` is 1; if none
					// match, the first vehicle is selected.
					if (d.getDeviceId().equals(deviceId)) {
						index = count;
					}
					count++;
				}
			}
			// With no eligible devices, the selector is not set up and `deviceId` keeps the intent
			// value.
			if (roles != null && roles.size() > 0 && flag) {
				List<String> plateNumbers = new ArrayList<String>();
				for (int i = 0; i < roles.size(); i++) {
					plateNumbers.add(roles.get(i).getCLcnNo());
				}
				String[] arr = plateNumbers.toArray(new String[plateNumbers.size()]);
				plateNum.setSelectedIndex(index);
				plateNum.init(this, arr, listen);

				// The selected role's device and plate replace the intent values, so later queries
				// use the selector's choice.
				roleId = index;
				deviceId = roles.get(index).getCDevCde();
				plateNumber = roles.get(index).getCLcnNo();
				plateNum.setText(plateNumber);
				flag = false;
			}
		}

		// Waits for layout so the ring has a size, then removes itself, so each `init` call
		// animates once.
		circleProgress.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						circleProgress.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						// Sweeps the ring angle from 0 to 360 over 2000 ms, redrawing on every
						// frame.
						ValueAnimator valueAnimator = ValueAnimator.ofInt(0,
								360);
						valueAnimator.setDuration(2000);
						valueAnimator
								.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(
											ValueAnimator valueAnimator) {
										int value = (Integer) valueAnimator
												.getAnimatedValue();
										circleProgress.setAngle(value);
										circleProgress.invalidate();
									}
								});
						valueAnimator.start();
					}
				});
		// Clears the previous vehicle's rows and selections before the new query fills them.
		clearData();
		checkBuyBtn();

		updateData();
	}

	/**
	 * Disables the buy button and shows the grey background used for the disabled state.
	 */
	private void checkBuyBtn() {
		buyGoods.setEnabled(false);
		Drawable btnDrawable = getResources().getDrawable(R.drawable.s_codegrey);
		buyGoods.setBackgroundDrawable(btnDrawable);
	}

	private void updateData() {
		new ApiInvocationTask<Void, Car>(this) {

			@Override
			protected Car doInBackgroundInternal(Void... params) {
				MaintenanceService maintenanceService = AndroidApplication.getApplication().getService(MaintenanceService.class);
				// Uses `deviceId` as it is when the task runs, which is after any selector change.
				return maintenanceService.queryMaintain(deviceId);
			}

			@Override
			protected void onPostExecuteInternal(final Car maitain) {
				maintain = maitain;
				// Details are requested only when the record has positive total mileage and a
				// non-empty purchase time. A new car with mileage 0 goes to the adjust screen with
				// `needStartEx`, and this screen finishes.
				if (maitain != null && maitain.getTotalMileage() > 0 && !TextUtils.isEmpty(maitain.getBuyTime())) {
					new ApiInvocationTask<String, MaintainInfo>(CarMaintenanceExActivity.this) {
						@Override
						@SuppressLint("SimpleDateFormat")
						protected MaintainInfo doInBackgroundInternal(
								String... params) {
							// `params[0]` is the `deviceId` passed to `execute` below.
							return app.getService(MaintenanceService.class).getMaintainDetail(account.getAccountNum(), params[0]);
						}

						@Override
						@SuppressLint("SimpleDateFormat")
						protected void onPostExecuteInternal(
								MaintainInfo data) {
							if (data != null) {
								// Joins the two remaining values, for example 1200 and 30 give
								// "1200km/30h".
								nextMaintenance.setText(String.valueOf(data.getRemainMileage()) + "km/" + String.valueOf(data.getRemainHour()) + "h");
								nextMaintenanceTime.setText(data.getNextTime());
								if(data.getMaintain() == null){
									llMaintainTypeAndNum.setVisibility(View.GONE);
								}else {
									llMaintainTypeAndNum.setVisibility(View.VISIBLE);
									maintenanceType.setText(data.getMaintain().getMaintainType());
									List<MaintainItem> mItemList = data.getMaintain().getItemList();
									int num = 0;
									// The count is 0 when the list is null or empty.
									if (mItemList != null && mItemList.size() != 0) {
										num = mItemList.size();
									}
									maintenanceNum.setText(String.valueOf(num));

									if (mItemList != null && mItemList.size() > 0) {
										// Only `keys` is reset here; `vhs` and `ids` were already
										// emptied by `clearData` before this reload.
										keys.clear();
										for (int i = 0; i < mItemList.size(); i++) {
											// Inflated without a parent and appended to the `item`
											// container once its views are wired.
											View convertView = LayoutInflater.from(CarMaintenanceExActivity.this).inflate(R.layout.item_mainten, null);
											final ViewHolder vh = new ViewHolder();
											vh.text = (TextView) convertView.findViewById(R.id.select_item);
											vh.text.setText(mItemList.get(i).getItemName());
											vh.rGoods = (TextView) convertView.findViewById(R.id.recommend_goods);
											vh.rGoods.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
											vh.goods = (LinearLayout) convertView.findViewById(R.id.goods);
											vh.num = (TextView) convertView.findViewById(R.id.num);
											vh.mainInfo = (RelativeLayout) convertView.findViewById(R.id.main_info);
											vh.detailInfo = (LinearLayout) convertView.findViewById(R.id.detail_info);
											vh.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
											vh.tvDetail.setText(mItemList.get(i).getItemDesc());
											vh.arrows = (ImageView) convertView.findViewById(R.id.arrows);
											// Tapping the header toggles the description and flips
											// the arrow between down and up.
											vh.mainInfo.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (vh.detailInfo.getVisibility() == View.VISIBLE) {
														vh.detailInfo.setVisibility(View.GONE);
														vh.arrows.setImageResource(R.drawable.down_arrows);
												} else {
														vh.detailInfo.setVisibility(View.VISIBLE);
														vh.arrows.setImageResource(R.drawable.up_arrows);
												}
												}
											});
											final String recomGood = mItemList.get(i).getRecomGood();
											// Only rows with a recommended good are tracked in
											// `keys` and `vhs` and get a search link.
											if (!TextUtils.isEmpty(recomGood)) {
												keys.add(recomGood);
												vhs.put(recomGood, vh);
												vh.rGoods.setVisibility(View.VISIBLE);
												vh.rGoods.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(CarMaintenanceExActivity.this, ItemSearchactivity.class);
														intent.putExtra(Const.KEYWORD, recomGood);
														ItemID item = new ItemID();
														// Item ids chosen earlier for this keyword are sent
														// back to the search screen under a `Bundle` key
														// equal to the keyword.
														List<String> list = (List<String>) ids.get(recomGood);
														if (list != null && list.size() > 0) {
															item.setItemId(list);
															Bundle mBundle = new Bundle();
															mBundle.putSerializable(recomGood, item);
															intent.putExtras(mBundle);
													}
														startActivityForResult(intent, Const.ITEM_REQIEST);
												}
												});
												// The goods view replaces the link once items are
												// chosen; it opens the same search with the same
												// preselection.
												vh.goods.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(CarMaintenanceExActivity.this, ItemSearchactivity.class);
														intent.putExtra(Const.KEYWORD, recomGood);
														ItemID item = new ItemID();
														List<String> list = (List<String>) ids.get(recomGood);
														if (list != null && list.size() > 0) {
															item.setItemId(list);
															Bundle mBundle = new Bundle();
															mBundle.putSerializable(recomGood, item);
															intent.putExtras(mBundle);
													}
														startActivityForResult(intent, Const.ITEM_REQIEST);
												}
												});
										}
											item.addView(convertView);
									}
									}

								}
							}
							super.onPostExecuteInternal(data);
						}
						
						@Override
						protected void onInvocationFailed(String status,
								String message) {
							Toast.makeText(CarMaintenanceExActivity.this, message, Toast.LENGTH_SHORT).show();
							super.onInvocationFailed(status, message);
						}
					}.execute(deviceId);

				} else {
					// Without usable mileage and purchase data, the user is sent to enter them.
					// Whatever the record holds is forwarded so the form can be prefilled.
					Intent intent = new Intent(CarMaintenanceExActivity.this, AdjustMaintenanceActivity.class);
					intent.putExtra("needStartEx", true);
					intent.putExtra("plateNum", plateNumber);
					intent.putExtra("deviceId", deviceId);
					if (maitain != null) {
						intent.putExtra("totalMileage", maitain.getTotalMileage());
						intent.putExtra("maintainedMileage", maitain.getLastbyMileage());
						intent.putExtra("lastMaintenanceTime", maitain.getLastbyTime());
						intent.putExtra("buyCarTime", maitain.getBuyTime());
					}
					startActivity(intent);
					finish();
				}

				// Opens the adjust screen with the current record; a `RESULT_OK` return triggers a
				// full reload through `ADJUST`.
				adjust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CarMaintenanceExActivity.this, AdjustMaintenanceActivity.class);
						intent.putExtra("plateNum", plateNumber);
						intent.putExtra("deviceId", deviceId);
						intent.putExtra("totalMileage", maitain.getTotalMileage());
						intent.putExtra("maintainedMileage", maitain.getLastbyMileage());
						intent.putExtra("lastMaintenanceTime", maitain.getLastbyTime());
						intent.putExtra("buyCarTime", maitain.getBuyTime());
						startActivityForResult(intent, ADJUST);
					}
				});
				super.onPostExecuteInternal(maitain);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				Toast.makeText(CarMaintenanceExActivity.this, message, Toast.LENGTH_SHORT).show();
				super.onInvocationFailed(status, message);
			}
		}.execute();
	}

	/**
	 * Also detaches the adjust listener, so a tap during reload cannot act on the previous
	 * vehicle's record.
	 */
	private void clearData() {
		nextMaintenance.setText("");
		adjust.setOnClickListener(null);
		nextMaintenanceTime.setText("");
		keys.clear();
		vhs.clear();
		ids.clear();
		item.removeAllViews();
	}

	/**
	 * Returns "" for null, empty or the literal text "null", and otherwise returns the input
	 * unchanged.
	 */
	public String showNotNull(String s) {
		if (TextUtils.isEmpty(s) || "null".equals(s)) {
			return "";
		}
		return s;
	}

	/**
	 * Submits every chosen item id to the cart in the background and then reports the outcome.
	 */
	public void onBuyGoods() {
		buyGoods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new ApiInvocationTask<Object, Integer>(CarMaintenanceExActivity.this) {
					@Override
					protected Integer doInBackgroundInternal(Object... params) {
						// `params[0]` is the `ids` map. Each id in each keyword's list is sent in
						// its own `joinCar` call.
						HashMap<String, Object> items = (HashMap<String, Object>) params[0];
						Iterator it = items.entrySet().iterator();
						Boolean frag = false;
						while (it.hasNext()) {
							Map.Entry<String, Object> entry = (Map.Entry) it.next();
							List<String> val = (List<String>) entry.getValue();
							if (val != null && val.size() > 0) {
								for (String goodsId : val) {
									int errCode = productService.joinCar(
											goodsId,
											accountService
													.getSessionIdOfCurrentUser(),
											"1", "0");
									// Stops at the first non-200 code and returns it. The task
									// returns 200 if at least one item was sent, and 0 if the map
									// held no ids.
									if (errCode != 200) {
										return errCode;
									}
									frag = true;
								}
							}
						}
						return frag ? 200 : 0;
					}

					@Override
					protected void onPostExecuteInternal(Integer data) {
						super.onPostExecuteInternal(data);
						// On success, the selections are dropped and every tracked row reverts to
						// showing its recommend link.
						if (data == 200) {
							Toast.makeText(CarMaintenanceExActivity.this, R.string.join_car_ok,
									Toast.LENGTH_SHORT).show();
							ids.clear();
							Iterator it = vhs.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, Object> entry = (Map.Entry) it.next();
								ViewHolder val = (ViewHolder) entry.getValue();
								val.num.setText("");
								val.goods.setVisibility(View.GONE);
								val.rGoods.setVisibility(View.VISIBLE);
							}
							// With no logged-in user, the login screen opens; otherwise the button
							// is disabled and the cart page opens.
							if (accountService.currentUser() == null) {
								startActivity(new Intent(CarMaintenanceExActivity.this, LoginActivity.class));
							} else {
								buyGoods.setEnabled(false);
								Drawable btnDrawable = getResources().getDrawable(R.drawable.s_codegrey);
								buyGoods.setBackgroundDrawable(btnDrawable);
								gotoWeb(R.string.my_buy_car, Const.getMyShoppingCarUrl());
							}
						} else if (data == 2618) {
							Toast.makeText(CarMaintenanceExActivity.this, "库存不足，加入购物车失败", Toast.LENGTH_SHORT).show();
						} else {
							// Any other code, including the 0 returned when nothing was selected,
							// shows the generic failure message.
							Toast.makeText(CarMaintenanceExActivity.this,
									R.string.join_car_fail, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}.execute(ids);
			}
		});
	}

	public void onDrBuy() {
		drBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CarMaintenanceExActivity.this, ServiceSearchingActivity.class));
			}
		});
	}

	@Override
	protected int getCoverView() {
		// Shows the offline layout when there is no connection, and otherwise the default cover.
		if (!NetworkUtil.isConnectingInternet(this)) {
			return R.layout.layout_network_useless;
		}
		return super.getCoverView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays true unless at least one keyword ends up with selected items; it decides the buy
		// button state below.
		Boolean frag = true;
		if (requestCode == Const.ITEM_REQIEST && resultCode == Const.ITEM_RESULT) {
			// For each keyword, items returned by the search take precedence, then ids kept from
			// before; a keyword with neither is removed and its row reset.
			for (String keyword : keys) {
				ItemID item = (ItemID) data.getSerializableExtra(keyword);
				List<String> datas = (List<String>) ids.get(keyword);
				if (item != null && item.getItemId() != null && item.getItemId().size() > 0) {
					ids.put(keyword, item.getItemId());
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
				        vh.rGoods.setVisibility(View.GONE);
				        vh.goods.setVisibility(View.VISIBLE);
				        vh.num.setText(String.valueOf(item.getItemId().size()));
				    }
					frag = false;
				} else if (datas != null && datas.size() > 0) {
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
				        vh.rGoods.setVisibility(View.GONE);
				        vh.goods.setVisibility(View.VISIBLE);
				        vh.num.setText(String.valueOf(datas.size()));
					}
					frag = false;
				} else {
					ids.remove(keyword);
					ViewHolder vh = (ViewHolder) vhs.get(keyword);
					if (vh != null) {
				        vh.num.setText("");
						vh.goods.setVisibility(View.GONE);
						vh.rGoods.setVisibility(View.VISIBLE);
				    }
				}
			}
			// Enables the button when any keyword has items. For example, if a result carries
			// items only for the first of two keywords, the first row shows its count, the second
			// shows its link, and the button turns blue.
			if (frag) {
				buyGoods.setEnabled(false);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.s_codegrey);
				buyGoods.setBackgroundDrawable(btnDrawable);
			} else {
				buyGoods.setEnabled(true);
				Drawable btnDrawable = getResources().getDrawable(R.drawable.s_blue);
				buyGoods.setBackgroundDrawable(btnDrawable);
			}
		} else if (requestCode == ADJUST && resultCode == RESULT_OK) {
			clearData();
			checkBuyBtn();
			updateData();
		}
	}

	/**
	 * Views of one inflated item row, kept in `vhs` so search results and cart success can update
	 * that row later.
	 */
	private static class ViewHolder {
		private TextView text;
		private TextView rGoods;
		private ImageView arrows;
		private LinearLayout goods;
		private RelativeLayout mainInfo;
		private LinearLayout detailInfo;
		private TextView tvDetail;
		private TextView num;
	}

}
