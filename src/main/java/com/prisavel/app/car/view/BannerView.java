/*
 * Shows an image carousel: a ViewPager whose pages are SmartImageViews, laid over a row of
 * indicator dots. init fills the pager from an array of URL strings or drawable ids, reports taps
 * as indexes into that array, and, given a positive period, starts a Handler chain that advances
 * one page per period. Page positions run far past the image count and are reduced modulo that
 * count, so swiping and auto-advance both wrap around. Touches pause the chain until the finger
 * lifts, and setAutoPlay restarts or stops it.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavel.app.car.R;
import com.loopj.android.image.SmartImageView;

import java.lang.ref.WeakReference;

public class BannerView extends FrameLayout {

    /**
     * Null until init gets a positive period; every auto-play path checks it, so a zero or
     * negative period means no auto-advance.
     */
    private Handler handler;
    private ViewPager viewPager;
    private LinearLayout dotslayout;
    private FrameLayout.LayoutParams lp;

    private int normal_resid;
    private int unormal_resid;
    private int image_num;
    private long mTime;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = null;
        image_num = 0;
    }

    /**
     * The inflated children must include a LinearLayout with id dotslayout and a ViewPager with id
     * viewpager; init uses both directly, so it has to run after inflation.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        dotslayout = (LinearLayout) findViewById(R.id.dotslayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }


    /**
     * Precondition: image_url is non-null and each element is a String URL or an Integer drawable
     * id; any other type fails the Integer cast when its page is built. An empty array returns at
     * once and leaves the pager without an adapter. time is the period in milliseconds, as passed
     * to sendEmptyMessageDelayed.
     */
    public void init(final Activity activity, final Object[] image_url, long time,int normal_resid,int unormal_resid,int gravity,final OnImageItemClickListener onClickListener) {
        if (image_url.length == 0) {

            return;
        }

        this.normal_resid = normal_resid;
        this.unormal_resid = unormal_resid;
        image_num = image_url.length;
        mTime = time;

        if (time > 0) {

            // Handler() with no arguments binds to the calling thread's Looper, so init must run
            // on a thread that has one, normally the UI thread.
            handler = new MyHandler(this,time);

        }
        // Every page gets the banner's width and height as they are when init runs; the
        // ViewPager swaps them for its own match-parent params and sizes each page to itself.
        lp = new FrameLayout.LayoutParams(getWidth(), getHeight());

        if (image_num > 1) {

            setCurrentDot(0);

            android.widget.FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) dotslayout.getLayoutParams();
            lp2.gravity = Gravity.BOTTOM | gravity;
            int leftmagin = 0;
            int right = 0;

            // Only an exact LEFT or RIGHT gets a 40px side inset; CENTER_HORIZONTAL, for example,
            // keeps the dots centred with none. The 20px bottom margin applies either way.
            if (gravity == Gravity.LEFT) {
                leftmagin = 40;

            }else if (gravity == Gravity.RIGHT) {

                right = 40;
            }

            lp2.setMargins(leftmagin, 0, right, 20);
            dotslayout.setLayoutParams(lp2);

        }

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                // several images scroll endlessly
                return image_num > 1 ? Integer.MAX_VALUE : image_num;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // position % image_num picks the image for an unbounded position: with 3 images,
                // position 301 shows index 1.
                SmartImageView iv = new SmartImageView(getContext());
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (image_url[position % image_num] instanceof String) {

                    iv.setImageUrl(image_url[position % image_num].toString());

                }else {

                    iv.setImageResource((Integer)image_url[position % image_num]);
                }

                try {
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null) {
                                // The listener receives the index into image_url, not the pager
                                // position.
                                onClickListener.onImageItemClick(position % image_num);
                            }
                        }
                    });

                    container.addView(iv, 0);

                } catch (Exception e) {
                }

                return iv;
            }
        };

        // With a single image getCount is 1, so the ViewPager clamps the jump below to item 0.
        viewPager.setAdapter(adapter);

        // start far from position 0 so the user can also swipe backwards
        viewPager.setCurrentItem(image_num * 100);

        if(image_num > 1 && handler != null){   // 只播放一张图片时，不处理

            handler.sendEmptyMessageDelayed(0, time);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                if (image_num > 1) {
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
                    // Any touch cancels the pending advance, so the pager does not move under the
                    // finger; only release or cancel queues it again a full period later.
                    // Returning false leaves the event to the ViewPager for swiping.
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
     * Has no effect before an init with a positive period; with one image it only clears queued
     * messages.
     */
    public void setAutoPlay(boolean autoPlay) {
        if(handler != null) {
            if (autoPlay && image_num > 1) {
                // A running chain is replaced, so the banner keeps one advance per period.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, mTime);
            } else {
                handler.removeMessages(0);
            }
        }
    }

    /**
     * The first call builds one dot per image with dot 0 highlighted, whatever i is; later calls
     * only swap resources so dot i shows unormal_resid and the rest normal_resid. That later
     * branch relies on the layout still holding the image_num dots from the first build.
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
     * Holds the banner weakly, so queued messages do not keep a removed view alive; once it is
     * collected, the next message returns without re-posting and the chain ends.
     */
    private static class MyHandler extends Handler {
        private final long time;
        private WeakReference<BannerView> ref;
        public MyHandler(BannerView view,long time) {
            super();
            ref = new WeakReference<BannerView>(view);
            this.time = time;
        }

        @Override
        public void handleMessage(Message msg) {
            BannerView banner = ref.get();
            if (banner == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Example: at item 300 with 3 images this smooth-scrolls to 301 and highlights
                    // dot 1, then queues the next advance, so the chain runs until its messages
                    // are removed.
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
