/*
 * Offers two share targets and a cancel button on a screen that returns a result. Every button
 * closes it, and only the two targets set a result.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.R;

/**
 * Picks where to share, under the title shareTitle; the result's share_type is 80 for WeChat and 81
 * for Moments.
 */
public class ShareLocationActivity extends Activity implements View.OnClickListener {

    public static final int SHARE_WECHAT = 80;
    public static final int SHARE_MOMENTS = 81;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        ((TextView) findViewById(R.id.share_title)).setText(getIntent().getStringExtra("shareTitle"));
        findViewById(R.id.share_to_wechat).setOnClickListener(this);
        findViewById(R.id.share_to_wechat_circle).setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel sets no result, so the caller gets RESULT_CANCELED with no data. Any other
        // clicked view that is not the first target is reported as the second one.
        if (v.getId() != R.id.share_cancel) {
            setResult(RESULT_OK, new Intent().putExtra("share_type",
                    v.getId() == R.id.share_to_wechat ? SHARE_WECHAT : SHARE_MOMENTS));
        }
        finish();
    }
}
