/*
 * Runs the same carousel as BannerView, but each page is a Fragment supplied by the caller and
 * shown through MyFragmentPagerAdapter with the activity's support FragmentManager. init builds
 * the dots, the adapter and an optional Handler chain that advances one page per period. Touches
 * pause the chain until release, and setAutoPlay restarts or stops it. Dot indexes come from page
 * positions modulo the item count.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.MyFragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BannerViewEx extends FrameLayout {

    private Handler handler;
    private FragmentManager fragmentManager;
    private ViewPager viewPager;
    private LinearLayout dotslayout;
    private int normal_resid;
    private int unormal_resid;
    private int image_num;
    private long mTime;

    public BannerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = null;
        image_num = 0;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        dotslayout = (LinearLayout) findViewById(R.id.dotslayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Precondition: every element of datas is a Fragment, or the cast below throws
     * ClassCastException. The FragmentManager is read before the empty check, so it is set even
     * when an empty array returns early.
     */
    public void init(final FragmentActivity activity, final Object[] datas, long time, int normal_resid, int unormal_resid, int gravity, final OnImageItemClickListener onClickListener) {
        fragmentManager = activity.getSupportFragmentManager();
        if (datas.length == 0) {
            return;
        }

        this.normal_resid = normal_resid;
        this.unormal_resid = unormal_resid;
        image_num = datas.length;
        mTime = time;

        if (time > 0) {
            // The Handler binds to the calling thread's Looper, so init must run on a thread that
            // has one, normally the UI thread.
            handler = new MyHandler(this, time);
        }

        if (image_num > 1) {

            setCurrentDot(0);

            android.widget.FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) dotslayout.getLayoutParams();
            lp2.gravity = Gravity.BOTTOM | gravity;
            int leftmagin = 0;
            int right = 0;

            // Only an exact LEFT or RIGHT gravity gets the 40px side inset; the 20px bottom margin
            // always applies.
            if (gravity == Gravity.LEFT) {
                leftmagin = 40;
            } else if (gravity == Gravity.RIGHT) {
                right = 40;
            }

            lp2.setMargins(leftmagin, 0, right, 20);
            dotslayout.setLayoutParams(lp2);
        }

        List<Fragment> list = new ArrayList<>();
        for (int i = 0; i < datas.length; i++) {
            list.add((Fragment) datas[i]);
        }

        FragmentPagerAdapter fragAdpter = new MyFragmentPagerAdapter(fragmentManager, list);

        // Keeps one page on each side of the current one, so the neighbouring fragments are ready
        // before a swipe or auto-advance reaches them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(fragAdpter);

        // With 3 items this is 300, which maps to index 0 under position % image_num, the dot
        // that starts highlighted.
        viewPager.setCurrentItem(image_num * 100);

        if(image_num > 1 && handler != null){   // 只播放一张图片时，不处理

            // The first advance comes one full period after init, as in BannerView.
            handler.sendEmptyMessageDelayed(0, time);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                if (image_num > 1) {
                    // With 3 items, page 302 highlights dot 2.
                    setCurrentDot(position % image_num);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        if(handler != null){
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch cancels the pending advance; only release or cancel queues it
                    // again one full period later. Returning false lets the ViewPager still handle
                    // the swipe.
                    handler.removeMessages(0);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            handler.sendEmptyMessageDelayed(0, time);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Unlike BannerView, this does not check the item count, so with a single fragment and a
     * positive period it still starts the chain.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (handler != null) {
            if (autoPlay) {
                // A running chain is replaced, so the banner keeps one advance per period.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, mTime);
            } else {
                handler.removeMessages(0);
            }
        }
    }

    /**
     * The first call creates image_num dots with dot 0 highlighted regardless of i; later calls
     * recolour the existing dots so dot i gets unormal_resid and the others normal_resid.
     */
    private void setCurrentDot(int i) {

        if (dotslayout.getChildCount() == 0) {
            for (int j = 0; j < image_num; j++) {
                ImageView img = new ImageView(getContext());

                if (j == 0) {
                    img.setImageResource(unormal_resid);

                } else {
                    img.setImageResource(normal_resid);
                }

                dotslayout.addView(img);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
                lp.setMargins(0, 0, 5, 0);
                img.setLayoutParams(lp);
            }
        } else {
            for (int j = 0; j < image_num; j++) {
                ImageView img1 = (ImageView) dotslayout.getChildAt(j);
                if (j == i) {
                    img1.setImageResource(unormal_resid);
                } else {
                    img1.setImageResource(normal_resid);
                }
            }
        }
    }

    /**
     * The weak reference lets the view be collected while messages are queued; a message arriving
     * after that stops the chain by not re-posting.
     */
    private static class MyHandler extends Handler {
        private final long time;
        private WeakReference<BannerViewEx> ref;

        public MyHandler(BannerViewEx view, long time) {
            super();
            ref = new WeakReference<BannerViewEx>(view);
            this.time = time;
        }

        @Override
        public void handleMessage(Message msg) {
            BannerViewEx banner = ref.get();
            if (banner == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // The target is the current item plus one; the dot index is then read back
                    // from the item the ViewPager reports, modulo the count, and the next advance
                    // is queued with the same period.
                    banner.viewPager.setCurrentItem(banner.viewPager.getCurrentItem() + 1, true);
                    banner.setCurrentDot(banner.viewPager.getCurrentItem() % banner.image_num);
                    sendEmptyMessageDelayed(0, time);
                    break;
                default:
                    break;
            }
        }
    }

    public interface OnImageItemClickListener {
        public void onImageItemClick(int position);
    }
}
