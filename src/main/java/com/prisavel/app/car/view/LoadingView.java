/*
 * Keeps one static progress dialog. show replaces any dialog still open, and dimiss closes it and
 * forgets it. showWithBackKeyDown lets Back cancel the dialog and then runs the OnDestory
 * callback, which stays set until it is removed.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prisavel.app.car.R;

/**
 * One app-wide modal loading dialog, shown while a background call runs.
 */
public class LoadingView {
    private static ProgressDialog dialog;
    /**
     * Static, so a callback set once also fires for later cancelable dialogs until
     * removeOnDestoryCallback.
     */
    private static OnDestory onDestory;

    /**
     * Shows the loading dialog on the given activity; Back does not cancel it. A dialog still
     * showing is replaced.
     */
    public static void show(Context context) {
        // Closing the old dialog first keeps at most one on screen.
        dimiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Dismisses the dialog; does nothing when none is showing.
     */
    public static void dimiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
            }
            // Cleared even when dismiss failed, so the next call starts fresh.
            dialog = null;
        }
    }

    /**
     * Shows the loading dialog; Back dismisses it and calls the OnDestory callback set.
     */
    public static void showWithBackKeyDown(Activity activity) {
        show(activity);
        dialog.setCancelable(true);
        // Only Back cancels; a touch outside the dialog does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (onDestory != null) {
                    onDestory.onDestory();
                }
            }
        });
    }

    public static void setOndestoryCallback(OnDestory callback) {
        onDestory = callback;
    }

    public static void removeOnDestoryCallback() {
        onDestory = null;
    }

    public interface OnDestory {
        void onDestory();
    }
}
