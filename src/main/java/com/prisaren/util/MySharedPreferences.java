/*
 * Opens app-private preference files by name and commits their editors; a null context falls back
 * to the application context.
 */
package com.prisaren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavel.app.car.app.AndroidApplication;

/**
 * Private SharedPreferences by name. A null context means the application's.
 */
public class MySharedPreferences {

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		Context ctx = context != null ? context : AndroidApplication.getAppContext();
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void preferencesCommit(SharedPreferences.Editor editor) {
		// commit writes to storage synchronously on the calling thread before it returns.
		editor.commit();
	}
}
