/*
 * Launch screen that starts background auto-login, then after three seconds either goes straight
 * to the shop web page or fades out the splash overlay to reveal a three-page guide. The choice
 * compares the versionCode and versionName stored in preferences with the installed ones, so the
 * guide reappears after an upgrade. The guide pager and the radio group follow each other through
 * onPageSelected and onCheckedChanged. The go_to_main button, shown only on the last page, leads
 * to gotoMainActivity, which stores the version and opens WebActivity.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页面
 */
public class SplashActivity extends Activity
        implements OnPageChangeListener, OnClickListener, OnCheckedChangeListener {

    /**
     * Guide images by page position. The radio ids guide_1, guide_3 and guide_4 map to positions 0
     * to 2 in both onPageSelected and onCheckedChanged, so all three places must change together.
     */
    private static final int[] pics = new int[]{
        R.drawable.guide_1,
        R.drawable.guide_3,
        R.drawable.guide_4};
    private AccountService accountService;
    private ViewPager pager;
    private RadioGroup tab;
    private SharedPreferences sp;
    /**
     * version stays 0 and versionName stays null if the package lookup fails. A null versionName
     * never matches the stored name, so the guide is shown.
     */
    private int version = 0;
    private String versionName;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        this.accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);
        // Both auto-logins run on ApiInvocationTask's executor, off the main thread, and nothing
        // here waits for them.
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                accountService.autoLogin();
                AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).autoLoginService();
            }
        });

        pager = (ViewPager) findViewById(R.id.view_pager);
        tab = (RadioGroup) findViewById(R.id.tab);
        findViewById(R.id.go_to_main).setOnClickListener(this);

        pager.setAdapter(new SplashPagerAdapter(this));
        pager.setOnPageChangeListener(this);
        // The first radio is checked before the listener is attached, so this initial selection
        // does not move the pager.
        tab.check(R.id.guide_1);
        tab.setOnCheckedChangeListener(this);

        sp = getSharedPreferences(Const.PREF_NAME, MODE_PRIVATE);
        // 有下载好的启动图标时，用它替换默认图标
        File icon = new File(getDir(Const.DOWNLOAD_DIR_NAME, MODE_PRIVATE), sp.getString(Const.PREF_SPLASH_ICON_ID, "") + ".png");
        // Only an existing downloaded file replaces the top drawable of splash_icon; otherwise the
        // layout's own icon stays.
        if (icon.isFile()) {
            ((TextView) findViewById(R.id.splash_icon)).setCompoundDrawablesWithIntrinsicBounds(null, Drawable.createFromPath(icon.getPath()), null, null);
        }

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String vn = sp.getString(Const.PREF_GUIDE_VERSION_NAME, null);
                // Runs on the Timer's thread. When the stored code and name both equal the
                // installed ones, the main page opens directly. Any difference, or no stored code
                // (-1), keeps the guide.
                if (sp.getInt(Const.PREF_GUIDE_VERSION, -1) == version && vn != null && vn.equals(versionName)) {
                    gotoMainActivity();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                            // FillAfter keeps the overlay at alpha 0 after the 1.5 s fade instead
                            // of snapping back, so the guide underneath stays visible.
                            alphaAnimation.setFillAfter(true);
                            alphaAnimation.setDuration(1500);
                            findViewById(R.id.splash).startAnimation(alphaAnimation);
                            alphaAnimation.startNow();
                        }
                    });
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the pending three-second task from firing after the activity is gone.
        if (timer != null) timer.cancel();
    }

    private void gotoMainActivity() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LinkBackgroundTask.ACTION_GET_SPLASH));
        // Storing the current version is what lets the next launch skip the guide. apply writes in
        // the background.
        sp.edit().putInt(Const.PREF_GUIDE_VERSION, version).putString(Const.PREF_GUIDE_VERSION_NAME, versionName).apply();
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.WEB_URL, Const.getShopUrl());
        intent.putExtra(WebActivity.TITLE_INTRESID, R.string.main_0);

        // This is the key ShopHeaderActivity.onCreate reads to request no title bar.
        intent.putExtra(ShopHeaderActivity.PARAM_HIDE_HEADER, true);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int posi) {
        switch (posi) {
            case 0:
                tab.check(R.id.guide_1);
                break;
            case 1:
                tab.check(R.id.guide_3);
                break;
            case 2:
                tab.check(R.id.guide_4);
                break;
        }
        // go_to_main appears only on the last page, index 2.
        findViewById(R.id.go_to_main).setVisibility(posi == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_main:
                gotoMainActivity();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown ids fall back to page 0.
        int topage = 0;
        switch (checkedId) {
            case R.id.guide_1:
                topage = 0;
                break;
            case R.id.guide_3:
                topage = 1;
                break;
            case R.id.guide_4:
                topage = 2;
                break;
        }
        // Avoids restarting a scroll to the page already shown, for example when tab.check in
        // onPageSelected calls back here.
        if (pager.getCurrentItem() != topage) {
            pager.setCurrentItem(topage, true);
        }
    }

    private class SplashPagerAdapter extends PagerAdapter {
        private Context context;

        public SplashPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return pics.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public View instantiateItem(View container, int position) {
            // Each page is a fresh item_first_guide inflated without a parent and added to the
            // pager, and destroyItem removes it again. The view itself is returned as the page
            // key, which isViewFromObject matches against.
            View view = LayoutInflater.from(context).inflate(R.layout.item_first_guide, null, false);
            ImageView poster = (ImageView) view.findViewById(R.id.content);
            poster.setImageResource(pics[position]);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
