/*
 * Shows a message dialog with a save button and a cancel button. The dialog is built on the first
 * show and reused after that, so both listeners must be set before then. isShowing reports false
 * until the first show.
 */
package com.prisavel.app.car.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prisavel.app.car.R;

/**
 * Small dialog offered on a long-pressed picture: save it, or cancel. The listeners get the dialog
 * and dismiss it themselves.
 */
public class ScreenShotDialogBuilder {
    private final Context context;
    private DialogInterface.OnClickListener saveListener;
    private DialogInterface.OnClickListener cancelListener;
    private AlertDialog dialog;

    public ScreenShotDialogBuilder(Context context) {
        this.context = context;
    }

    public ScreenShotDialogBuilder setSaveListener(DialogInterface.OnClickListener listener) {
        saveListener = listener;
        return this;
    }

    public ScreenShotDialogBuilder setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Later calls skip this step, so listeners set after the first show never reach the
        // dialog.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.save_image_hint)
                    .setPositiveButton(R.string.save_image, saveListener)
                    .setNegativeButton(R.string.cancel, cancelListener)
                    .create();
        }
        dialog.show();
    }
}
