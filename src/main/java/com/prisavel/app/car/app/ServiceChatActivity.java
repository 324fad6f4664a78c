package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Customer-service chat. Only its title for now.
 */
public class ServiceChatActivity extends HeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_service_chat);
    }
}
