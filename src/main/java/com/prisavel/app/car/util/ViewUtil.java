/*
 * Applies one click listener or one visibility to many views at once, skipping nulls so optional
 * views need no checks.
 */
package com.prisavel.app.car.util;

import android.view.View;

public class ViewUtil {

    /**
     * Sets the listener on every view given that is not null.
     */
    public static void setClickListener(View.OnClickListener listener, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(listener);
            }
        }
    }

    /**
     * Sets the visibility of every view given that is not null.
     */
    public static void changeViewVisible(int visibility, View... views) {
        // The value, such as View.VISIBLE, INVISIBLE or GONE, goes to each view unchanged.
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }
}
