package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Account centre and settings. Only its title for now.
 */
public class AccountCenterActivity2 extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_account_center);
    }
}
