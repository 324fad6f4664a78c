package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Resets the password by SMS code. Only its title for now.
 */
public class ResetPwdActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_reset_pwd);
    }
}
