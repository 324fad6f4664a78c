/*
 * A DatePickerDialog fixed to the Holo light dialog theme, with all other arguments passed
 * straight through.
 */
package com.prisavel.app.car.app;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A month picker: a spinner-style date picker whose caller hides the day column.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

    public CustomerDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
                                    int dayOfMonth) {
        // monthOfYear is zero-based, as the platform dialog expects.
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, monthOfYear, dayOfMonth);
    }
}
