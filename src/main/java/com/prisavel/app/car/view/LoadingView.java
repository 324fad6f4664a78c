package com.prisavel.app.car.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.prisavel.app.car.R;

/**
 * One app-wide modal loading dialog, shown while a background call runs.
 */
public class LoadingView {
    private static ProgressDialog dialog;

    /**
     * Shows the loading dialog on the given activity; Back does not cancel it. A dialog still
     * showing is replaced.
     */
    public static void show(Context context) {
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
            dialog = null;
        }
    }
}
