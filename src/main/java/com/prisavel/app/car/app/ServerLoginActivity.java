package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Login of the customer-service agent. Only its title for now.
 */
public class ServerLoginActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_server_login);
    }
}
