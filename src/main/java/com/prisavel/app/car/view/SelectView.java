/*
 * Opens a single-choice list of the given items when tapped, with the current selectedIndex
 * checked. A pick dismisses the list, records the index and hands it to the listener. init must be
 * called to wire the tap. setSelectedIndex only changes which row is checked the next time the
 * list opens.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text field that opens a single-choice list of its items; the pick goes to the listener, which
 * sets the text itself.
 */
public class SelectView extends TextView {

    private int selectedIndex;

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void init(final Activity activity, final String[] items, final OnItemClickLister listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setSingleChoiceItems(items, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Recorded before the callback, so the next opening checks this
                                // row whatever the listener does.
                                selectedIndex = which;
                                listener.onItemItemClick(which);
                            }
                        }).show();
            }
        });
    }

    public interface OnItemClickLister {
        void onItemItemClick(int curIndex);
    }
}
