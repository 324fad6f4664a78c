package com.prisaren.util;

import android.app.AlertDialog;
import android.content.Context;

import com.prisavel.app.car.R;

/**
 * Small dialogs shared by the screens.
 */
public class DialogUtils {

    /**
     * A one-button dialog explaining an abnormal record.
     */
    public static void showWarning(Context context, String text) {
        new AlertDialog.Builder(context).setTitle(R.string.warning_title).setMessage(text)
                .setPositiveButton(R.string.confirm, null).show();
    }
}
