/*
 * Subclasses call setContentView as usual. The override inflates a shared frame, places their
 * layout in its content container, then installs the custom title header and fills in its title.
 * onCreate must request the custom-title feature before any of that happens. Subclasses adjust
 * behaviour by overriding getCoverView, onGoBackClicked and onRightClicked.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.prisavel.app.car.R;

/**
 * Activity base that wraps content in layout_common_bottom_activity, optionally behind a cover
 * view, and replaces the window title with activity_header_shop: back button, title and a right
 * container with its button. ShopHeaderActivity is its twin for the web screens.
 */
public class HeaderActivity extends BaseActivity {
    /**
     * Child positions inside viewSwitcher: the cover first, the content second.
     */
    public static final int COVER_VIEW_INDEX = 0;
    public static final int CONTENT_VIEW_INDEX = 1;
    protected View mainContainer;
    protected View mHeaderContainer;
    protected ImageView mButtonGoback;
    protected ImageView mButtonRight;
    protected TextView mTitle;
    protected LinearLayout rightContainer;
    protected ViewSwitcher viewSwitcher;
    /**
     * A single listener for both header buttons, which dispatches on the view id to the
     * overridable handlers.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnGoback) {
                onGoBackClicked(v);
            } else if (v.getId() == R.id.btnRight) {
                onRightClicked(v);
            }
        }
    };

    /**
     * Runs after the content view is set, because FEATURE_CUSTOM_TITLE layouts are applied after
     * setContentView.
     */
    private void initHeader() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_header_shop);
        mHeaderContainer = findViewById(R.id.header_container);
        // The system title container is sized for the header.
        ViewGroup parent = (ViewGroup) mHeaderContainer.getParent();
        if (parent != null) {
            LayoutParams lp = parent.getLayoutParams();
            // When the parent has no params yet, new ones are made; either way they are set on the
            // parent below.
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                lp.height = LayoutParams.WRAP_CONTENT;
                lp.width = LayoutParams.MATCH_PARENT;
            }
            parent.setLayoutParams(lp);
            // Removes any padding the system title container has.
            parent.setPadding(0, 0, 0, 0);
        }
        mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);
        rightContainer = (LinearLayout) mHeaderContainer.findViewById(R.id.right_container);
        mButtonGoback = (ImageView) mHeaderContainer.findViewById(R.id.btnGoback);
        mButtonRight = (ImageView) mHeaderContainer.findViewById(R.id.btnRight);
        // Both buttons use the shared listener, so subclasses change behaviour through the
        // handlers rather than by replacing listeners.
        mButtonGoback.setOnClickListener(mOnClickListener);
        mButtonRight.setOnClickListener(mOnClickListener);
    }

    @Override
    public void setContentView(int layoutResID) {
        // A fresh frame is inflated on every call of this overload.
        mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
        super.setContentView(mainContainer);
        // Inflated against the content container to get its layout params but not attached
        // (false); the View overload does the attaching.
        View v = getLayoutInflater().inflate(layoutResID, (ViewGroup) mainContainer.findViewById(R.id.content_container), false);
        setContentView(v);
    }

    @Override
    public void setContentView(View view) {
        // A frame is created here only when a View is set directly; after the int overload it
        // already exists.
        if (mainContainer == null) {
            mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
            super.setContentView(mainContainer);
        }
        LinearLayout content = (LinearLayout) mainContainer.findViewById(R.id.content_container);
        // A layout id from getCoverView is shown at index 0 of a ViewSwitcher, in front of the content.
        if (getCoverView() != -1) {
            viewSwitcher = new ViewSwitcher(this);
            viewSwitcher.addView(getLayoutInflater().inflate(getCoverView(), null), COVER_VIEW_INDEX);
            viewSwitcher.addView(view, CONTENT_VIEW_INDEX);
            viewSwitcher.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
            content.addView(viewSwitcher, 0);
        } else {
            // Index 0 places the view ahead of anything the frame's content container already
            // holds.
            content.addView(view, 0);
        }
        // The body colour is set on the view in both branches, including when it sits inside the
        // switcher.
        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        initHeader();
        // Re-applied after initHeader so the header's title view receives the activity title.
        setTitle(getTitle());
    }

    /**
     * Shows the right button with the given image; before the header is built it does nothing.
     * Clicking the button still finishes unless onRightClicked is overridden.
     */
    public void setRightButton(final int resId) {
        if (mButtonRight != null) {
            mButtonRight.setImageResource(resId);
            mButtonRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Before initHeader, mTitle is null and only the window title is set; setContentView
        // applies it to the header later.
        if (mTitle != null) {
            mTitle.setText(title);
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

    /**
     * -1 means no cover view.
     */
    protected int getCoverView() {
        // With -1, setContentView adds the content directly and creates no ViewSwitcher.
        return -1;
    }

    protected void onGoBackClicked(View v) {
        finish();
    }

    /**
     * By default the right button also closes the screen, the same as back.
     */
    protected void onRightClicked(View v) {
        finish();
    }

    public ViewGroup getRightContainer() {
        return rightContainer;
    }

    /**
     * resId is the title string resource for WebActivity, and url is the page to open.
     */
    public void gotoWeb(int resId, String url) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, url);
        it.putExtra(WebActivity.TITLE_INTRESID, resId);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is set; it allows the setFeatureInt in initHeader.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }
}
