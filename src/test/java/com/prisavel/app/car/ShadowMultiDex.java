/*
 * Registered as a Robolectric shadow, it swaps MultiDex.install for an empty static method, so
 * tests using it skip multidex setup entirely.
 */
package com.prisavel.app.car;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MultiDex.install throws under Robolectric on this JDK; on the real runtime it does nothing from Android 5 on.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {

    @Implementation
    public static void install(Context context) {
    }
}
