/*
 * Wraps a DatePickerDialog whose positive button is rebound after show. Static checks compare a
 * picked date with today or with the other end of a range.
 */
package com.prisavel.app.car.view;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker whose set button hands the date (month zero-based) to the listener without closing
 * the dialog; the listener dismisses it.
 */
public class DateDialogBuilder {

    private final DatePickerDialog dialog;
    private OnDateSelectListener setListener;

    public DateDialogBuilder(Context context, int year, int month, int day) {
        // The null callback leaves date handling to the button bound in show.
        dialog = new DatePickerDialog(context, null, year, month, day);
    }

    public DateDialogBuilder setCancelListener(DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
        return this;
    }

    public DateDialogBuilder setSetListener(OnDateSelectListener listener) {
        setListener = listener;
        return this;
    }

    public void show() {
        dialog.show();
        // getButton returns the button only once the dialog is shown, so the listener is set after
        // show; it replaces the default handler that would close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker p = dialog.getDatePicker();
                setListener.onDateSelectListener(dialog, p.getYear(), p.getMonth(), p.getDayOfMonth());
            }
        });
    }

    /**
     * True when the date lies after today.
     */
    public static boolean afterToday(int y, int m, int d) {
        Calendar today = Calendar.getInstance();
        return compare(y, m, d, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)) > 0;
    }

    /**
     * An end date (isRight) must not come before a set start date, a start date not after a set end
     * date; equal dates pass.
     */
    public static boolean checkDate(boolean selectedLeft, boolean selectedRight, Calendar other, boolean isRight,
                                    int y, int m, int d) {
        int c = compare(y, m, d, other.get(Calendar.YEAR), other.get(Calendar.MONTH), other.get(Calendar.DATE));
        // Picking an end date (isRight) three days before a chosen start makes c negative and
        // returns false; with no start chosen it returns true.
        return isRight ? !selectedLeft || c >= 0 : !selectedRight || c <= 0;
    }

    private static int compare(int y, int m, int d, int y2, int m2, int d2) {
        // Each date maps to one number, and because a day is at most 31 the order holds across
        // months: year 0, month 0, day 31 gives 31, and month 1, day 1 gives 32.
        return Integer.compare((y * 12 + m) * 31 + d, (y2 * 12 + m2) * 31 + d2);
    }

    public interface OnDateSelectListener {
        void onDateSelectListener(Dialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
