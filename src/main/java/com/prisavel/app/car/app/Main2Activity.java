/*
 * Builds the home screen from a dashboard pager of the account's cars, a function grid that
 * expands and collapses, and a banner loaded in the background. onResume decides whether the car
 * list is stale by comparing the account it was built for with the current one and by checking the
 * shared isCarInfoChanged flag. It then either reloads from the server or rebuilds locally. The
 * dashboard's purchase record runs only between onResume and onPause, and it is stopped on any
 * adapter that is about to be replaced.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.DashboardAdapter;
import com.prisavel.app.car.adapter.FunctionAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.BannerView;

import java.util.List;

/**
 * Native home screen: banner, the account's cars (or the purchase ticker) and the function grid.
 */
public class Main2Activity extends HeaderActivity {
    /**
     * Set when the user's cars change (bind, unbind, save), so the home screen reloads them.
     */
    public static boolean isCarInfoChanged;

    private AccountService accountService;
    private ViewPager vpDashboard;
    private DashboardAdapter dashboardAdapter;
    /**
     * The account the pager was built for; null for the signed-out ticker.
     */
    private String carsAccount;
    private FunctionAdapter functionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        setTitle(R.string.title_main2);
        // Kept for the activity's whole life; onResume uses it to detect account changes.
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        vpDashboard = (ViewPager) findViewById(R.id.vp_dashboard);
        showCars();
        functionAdapter = new FunctionAdapter();
        ((GridView) findViewById(R.id.gv_function)).setAdapter(functionAdapter);
        final TextView tvExpand = (TextView) findViewById(R.id.tv_expand);
        tvExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label becomes the collapse text when changeExpand returns true, and the more
                // text otherwise.
                tvExpand.setText(functionAdapter.changeExpand() ? R.string.function_collapse : R.string.more);
            }
        });
        loadBanners();
    }

    private void showCars() {
        Account account = accountService.currentUser();
        if (dashboardAdapter != null) {
            // Stops the old adapter's purchase record before that adapter is replaced.
            dashboardAdapter.stopPurchaseRecord();
        }
        // Remembered so that onResume can tell whether the signed-in account has changed since
        // this build.
        carsAccount = account == null ? null : account.getAccountNum();
        // A null roles map is what the signed-out ticker is built from.
        dashboardAdapter = new DashboardAdapter(this, account == null ? null : account.getRoles());
        vpDashboard.setAdapter(dashboardAdapter);
    }

    private void loadBanners() {
        new ApiInvocationTask<Void, List<BannerInfo>>(this) {
            @Override
            protected List<BannerInfo> doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(DataService.class).getBannerInfo();
            }

            @Override
            protected void onPostExecuteInternal(final List<BannerInfo> banners) {
                super.onPostExecuteInternal(banners);
                // Image urls are kept in banner order, so a click position indexes straight into
                // banners.
                Object[] urls = new Object[banners.size()];
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = banners.get(i).getImgUrl();
                }
                ((BannerView) findViewById(R.id.banner)).init(Main2Activity.this, urls, 3000, R.drawable.banner_dot,
                        R.drawable.banner_dot_on, Gravity.CENTER_HORIZONTAL, new BannerView.OnImageItemClickListener() {
                            @Override
                            public void onImageItemClick(int position) {
                                // banners is the final list from this load, so the click reads the
                                // same item whose image was shown.
                                BannerInfo b = banners.get(position);
                                Intent it = new Intent(Main2Activity.this, BannerInfoActivity.class);
                                it.putExtra(BannerInfoActivity.BANNER_CCNM, b.getTitle());
                                it.putExtra(BannerInfoActivity.BANNER_ISSUER, b.getIssuer());
                                it.putExtra(BannerInfoActivity.BANNER_TIME, b.getTime());
                                it.putExtra(BannerInfoActivity.BANNER_DETAIL, b.getInfo());
                                it.putExtra(BannerInfoActivity.BANNER_TEL, b.getTel());
                                startActivity(it);
                            }
                        });
            }
        }.disableLoadingView(false).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TextUtils.equals treats two nulls as equal, so staying signed out counts as no change;
        // signing in, signing out or switching accounts does count.
        boolean accountChanged = !TextUtils.equals(carsAccount, accountService.getAccountNumSmartly());
        // A reload needs a signed-in user. The flag is cleared before the request, so a change
        // made during it is caught on the next resume.
        if ((isCarInfoChanged || accountChanged) && accountService.currentUser() != null) {
            isCarInfoChanged = false;
            new ApiInvocationTask<Void, Object>(this) {
                @Override
                protected Object doInBackgroundInternal(Void... params) {
                    return AndroidApplication.getApplication().getService(CarManageService.class)
                            .getBindCar(accountService.getAccountNumSmartly());
                }

                @Override
                protected void onPostExecuteInternal(Object result) {
                    // The returned value is not used; showCars reads the roles from currentUser
                    // again.
                    super.onPostExecuteInternal(result);
                    showCars();
                    // Started on the new adapter, since showCars stopped the one started at the
                    // end of onResume.
                    dashboardAdapter.startPurchaseRecord();
                }
            }.disableLoadingView(false).execute();
        } else if (accountChanged) {
            // Signed out: rebuilds with no account, which gives the ticker.
            showCars();
        }
        // Refreshes the grid every time the screen returns.
        functionAdapter.notifyDataSetChanged();
        // Runs on whichever adapter is current at this moment; a pending reload replaces it later.
        dashboardAdapter.startPurchaseRecord();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the start in onResume.
        dashboardAdapter.stopPurchaseRecord();
    }
}
