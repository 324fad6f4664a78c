/*
 * Shows a full-screen unbind dialog and reports the user's choice to an OnUnBindListener kept in
 * static fields. unBind stores the activity and listener and then calls show. Calling show
 * directly reuses whatever listener was stored last, and if none was stored it fires no callbacks.
 * Confirm and cancel each call the listener and then dismiss. The back key only triggers onBack
 * and leaves the dialog's normal back handling in place.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.prisavel.app.car.R;

public class UnBindView {
	/**
	 * This listener is static and shared by every dialog; each unBind call replaces it.
	 */
	private static OnUnBindListener mOnUnBindListener;
	private static Activity mActivity;

	public interface OnUnBindListener {
		void onConfirm();

		void onCancel();

		void onBack();
	}

	public static void unBind(Activity activity, OnUnBindListener onUnBindListener) {
		mActivity = activity;
		mOnUnBindListener = onUnBindListener;
		show(mActivity);
	}

	public static void show(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
		// 设置点击屏幕Dialog不消失
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.unbinddialog);
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Matching only ACTION_UP fires onBack once per press, not on both down and up.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (mOnUnBindListener != null) {
						mOnUnBindListener.onBack();
					}
				}
				// Returning false lets the Dialog's own back handling run after onBack.
				return false;
			}
		});
		dialog.findViewById(R.id.btn_bind_unbind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnUnBindListener != null) {
					mOnUnBindListener.onConfirm();
				}
				// The listener runs before the dialog is dismissed.
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_bind_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnUnBindListener != null) {
					mOnUnBindListener.onCancel();
				}
				dialog.dismiss();
			}
		});
	}
}
