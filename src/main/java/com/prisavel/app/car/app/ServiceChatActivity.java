package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisavel.app.car.R;
import com.prisavel.app.car.view.CheckLoginView;

/**
 * Customer-service chat. Only its title for now.
 */
public class ServiceChatActivity extends HeaderActivity {

    /**
     * Opens the chat once the user is signed in (the login dialog first when not).
     */
    public static void startActivityAfterCheckLogin(final Activity activity) {
        CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
            @Override
            public void loginSuccess() {
                activity.startActivity(new Intent(activity, ServiceChatActivity.class));
            }

            @Override
            public void onBack() {
            }

            @Override
            public void loginFail(String msg) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_service_chat);
    }
}
