package com.prisavel.app.car.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;

/**
 * Activity base that wraps content in layout_common_bottom_activity and replaces the window title
 * with activity_header_shop: a back button and the activity title.
 */
public class HeaderActivity extends BaseActivity {
    protected View mainContainer;
    protected View mHeaderContainer;
    protected ImageView mButtonGoback;
    protected TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is set; it allows the setFeatureInt in initHeader.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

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
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                lp.height = LayoutParams.WRAP_CONTENT;
                lp.width = LayoutParams.MATCH_PARENT;
            }
            parent.setLayoutParams(lp);
            parent.setPadding(0, 0, 0, 0);
        }
        mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);
        mButtonGoback = (ImageView) mHeaderContainer.findViewById(R.id.btnGoback);
        mButtonGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBackClicked(v);
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
        super.setContentView(mainContainer);
        LinearLayout content = (LinearLayout) mainContainer.findViewById(R.id.content_container);
        View v = getLayoutInflater().inflate(layoutResID, content, false);
        v.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        content.addView(v, 0);
        initHeader();
        // Re-applied after initHeader so the header's title view receives the activity title.
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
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

    protected void onGoBackClicked(View v) {
        finish();
    }
}
