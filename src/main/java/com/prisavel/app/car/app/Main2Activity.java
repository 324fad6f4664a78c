package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.R;

/**
 * Native home screen. Only its title for now.
 */
public class Main2Activity extends HeaderActivity {
    /**
     * Set when the user's cars change (bind, unbind, save), so the home screen reloads them.
     */
    public static boolean isCarInfoChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_main2);
    }
}
