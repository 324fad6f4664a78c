package com.prisavel.app.car.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. It sets no content and touches no window feature in onCreate, so
 * subclasses may still request window features (HeaderActivity, ShopHeaderActivity).
 */
public class BaseActivity extends FragmentActivity {
}
