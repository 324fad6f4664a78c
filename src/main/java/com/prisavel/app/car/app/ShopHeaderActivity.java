/*
 * Base activity that wraps a subclass's content in a shared container layout and places a custom
 * title bar, with back and right buttons, above it. onCreate picks the window feature from the
 * PARAM_HIDE_HEADER extra. Each setContentView variant then adds the content, installs the header
 * through initHeader unless it is hidden, and copies the activity title into it. Content can also
 * sit in a ViewSwitcher behind a cover view, which subclasses supply through getCoverView and
 * reveal with showView.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.prisavel.app.car.R;

public class ShopHeaderActivity extends BaseActivity {
    public static final String PARAM_HIDE_HEADER = "param_hide_header";
    public static final int COVER_VIEW_INDEX = 0;
    public static final int CONTENT_VIEW_INDEX = 1;
    private static final String TAG = HeaderActivity.class.getSimpleName();
    private FrameLayout TitleView;
    /**
     * True only when the launching intent carried PARAM_HIDE_HEADER set to true. initHeader is
     * then skipped, so every header field stays null and each setter below does nothing.
     */
    private boolean hideHeader;
    protected View mainContainer;
    protected View mHeaderContainer;
    protected ImageView mButtonGoback;
    protected ImageView mButtonRight;
    protected TextView mTitle;
    protected LinearLayout rightContainer;
    protected LinearLayout mBottomTab;
    protected ViewSwitcher viewSwitcher;
    /**
     * Sends header clicks, by view id, to onGoBackClicked and onRightClicked, so subclasses change
     * behaviour by overriding those hooks.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnGoback:
                    onGoBackClicked(v);
                    break;
                case R.id.btnRight:
                    onRightClicked(v);
                    break;
                default:
                    break;
            }

        }
    };

    private void initHeader() {
        // 自定义标题栏，取代默认的标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_header_shop);
        mHeaderContainer = findViewById(R.id.header_container);

        // 标题栏背系统窗格时进行调整
        ViewGroup parent = (ViewGroup) mHeaderContainer.getParent();
        // With no parent, none of the header views are looked up, so the buttons, title and right
        // container stay null.
        if (parent != null) {
            LayoutParams lp = parent.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                lp.height = LayoutParams.WRAP_CONTENT;
                lp.width = LayoutParams.MATCH_PARENT;
            }
            parent.setLayoutParams(lp);
            parent.setPadding(0, 0, 0, 0);

            mButtonGoback = (ImageView) mHeaderContainer.findViewById(R.id.btnGoback);
            TitleView = (FrameLayout) mHeaderContainer.findViewById(R.id.TitleView);

            mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);
            rightContainer = (LinearLayout) mHeaderContainer.findViewById(R.id.right_container);
            mButtonRight = (ImageView) mHeaderContainer.findViewById(R.id.btnRight);
            mButtonGoback.setOnClickListener(mOnClickListener);
            mButtonRight.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * 显示viewSwitcher中的某一个子View
     */
    public void showView(int childIndex) {
        // Returns silently when there is no switcher (getCoverView returned -1) or the index is at
        // or past its child count.
        if (viewSwitcher == null || viewSwitcher.getChildCount() <= childIndex) {
            return;
        }
        viewSwitcher.setDisplayedChild(childIndex);
    }

    public void setTitleView(View v) {
        if (mTitle != null) {
            mTitle.setVisibility(View.GONE);
        }
        if (TitleView != null)
            TitleView.addView(v);
    }

    public void setBottomInitCheck(int index) {

    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates the shared container first. The layout is then inflated with content_container
        // only as its layout-params parent, without attaching it, and handed to
        // setContentView(View), which finds mainContainer already set and reuses it.
        mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
        super.setContentView(mainContainer);
        View v = getLayoutInflater().inflate(layoutResID, (ViewGroup) mainContainer.findViewById(R.id.content_container), false);
        v.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        setContentView(v);
    }

    @Override
    public void setContentView(View view) {
        if (mainContainer == null) {
            mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
            super.setContentView(mainContainer);
        }

        LinearLayout content = (LinearLayout) mainContainer.findViewById(R.id.content_container);
        // With a cover layout, the switcher holds the cover at index 0 and the content at index 1.
        // A ViewSwitcher starts on child 0, so the cover shows until showView(CONTENT_VIEW_INDEX)
        // is called.
        if (getCoverView() != -1) {
            viewSwitcher = new ViewSwitcher(this);
            viewSwitcher.addView(getLayoutInflater().inflate(getCoverView(), null), COVER_VIEW_INDEX);
            viewSwitcher.addView(view, CONTENT_VIEW_INDEX);
            viewSwitcher.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
            content.addView(viewSwitcher, 0);
        } else
            content.addView(view, 0);

        if (!hideHeader)
            initHeader();
        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        // Re-applies the current title so the newly found mTitle shows it. Any setTitle call made
        // before this point reached only the activity.
        setTitle(getTitle());
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        // This variant skips the shared container and the cover switcher, so the given view
        // becomes the whole content area.
        super.setContentView(view, params);
        if (!hideHeader)
            initHeader();

        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        setTitle(getTitle());
    }

    public void setLeftButton(final int resId) {
        if (mButtonGoback != null) {
            mButtonGoback.setImageResource(resId);
            mButtonGoback.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftButtonGONE() {
        if (mButtonGoback != null) {
            mButtonGoback.setVisibility(View.GONE);
        }
    }

    public void setRightButton(final int resId) {
        if (mButtonRight != null) {
            mButtonRight.setImageResource(resId);
            mButtonRight.setVisibility(View.VISIBLE);
        }
    }

    public void showLeftButton(boolean visiable) {
        if (mButtonGoback != null) {
            mButtonGoback.setVisibility(visiable ? View.VISIBLE : View.GONE);
        }
    }

    public void showRightAddButton(boolean visiable) {
        if (mButtonRight != null) {
            mButtonRight.setVisibility(visiable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
        // Calling super keeps the activity's own title in step, so getTitle returns the same text
        // that setContentView re-applies.
        super.setTitle(title);
    }

    public void setTitle(CharSequence title, int resid) {
        if (mTitle != null) {
            mTitle.setText(title);
            // Places the icon to the left of the title, with 4 pixels between them.
            mTitle.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
            mTitle.setCompoundDrawablePadding(4);
        }
        super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        if (mTitle != null) {
            mTitle.setText(titleId);
        }
        super.setTitle(titleId);
    }

    public void setTitle(int titleId, int resid) {
        if (mTitle != null) {
            mTitle.setText(titleId);
            mTitle.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
            mTitle.setCompoundDrawablePadding(4);
        }
        super.setTitle(titleId);
    }

    /**
     * Returning -1 means no cover. A subclass returns a layout resource id to get the
     * ViewSwitcher.
     */
    protected int getCoverView() {
        return -1;
    }

    /**
     * Both header buttons close the activity unless a subclass overrides these hooks.
     */
    protected void onGoBackClicked(View v) {
        finish();
    }

    protected void onRightClicked(View v) {
        finish();
    }

    public ViewGroup getRightContainer() {
        return rightContainer;
    }

    public void addViewToRightContainer(View v) {
        if (rightContainer != null) {
            // Clears the container first, so it holds only the most recently added view.
            rightContainer.removeAllViews();
            rightContainer.addView(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any setContentView, so subclasses have to call
        // super.onCreate before setting their content. A missing extra counts as false and gives
        // the custom title.
        if (getIntent() != null && getIntent().getBooleanExtra(PARAM_HIDE_HEADER, false)) {
            hideHeader = true;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    public void gotoWeb(int resId, String url) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, url);
        it.putExtra(WebActivity.TITLE_INTRESID, resId);
        startActivity(it);
    }

    /**
     * Same as above, but the activity is started for a result, which comes back to
     * onActivityResult under requestResult.
     */
    public void gotoWeb(int resId, String url, int requestResult) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, url);
        it.putExtra(WebActivity.TITLE_INTRESID, resId);
        startActivityForResult(it, requestResult);
    }
}
