package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Binding a terminal to a car. Only its title for now.
 */
public class BindDeviceActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_bind_device);
    }
}
