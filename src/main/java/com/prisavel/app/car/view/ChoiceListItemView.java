/*
 * A Checkable row: a ListView in choice mode drives its state through setChecked, and each change
 * goes to one listener that updates the row's look.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a single-choice ListView checks; it tells its listener when its state changes.
 */
public class ChoiceListItemView extends LinearLayout implements Checkable {

    public interface onCheckedListener {
        void onChecked(boolean isChecked);
    }

    private boolean checked;
    private onCheckedListener listener;

    public ChoiceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedListener(onCheckedListener listener) {
        this.listener = listener;
        // Reports the current state at once, so a reused row shows it without waiting for the next
        // setChecked.
        listener.onChecked(checked);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The listener is called on every setChecked, even when the state did not change.
        if (listener != null) {
            listener.onChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
