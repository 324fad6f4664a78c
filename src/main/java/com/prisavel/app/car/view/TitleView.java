/*
 * Horizontal bar whose one fixed child is a centred title that takes all spare width. Square image
 * buttons go before the title for the left side and are appended after it for the right side. A
 * right button may carry a tag so that removeRightButton can find it and drop it later.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;

/**
 * In-layout title bar: left buttons, the title, then right buttons (a tagged one can be removed).
 */
public class TitleView extends LinearLayout {

    private final TextView title;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        // Width 0 with weight 1 makes the title fill whatever width the buttons leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void pushLeftButton(int drawable, View.OnClickListener listener) {
        // Inserting at the title's current index puts each new left button directly before the
        // title, so later pushes sit nearer to it.
        addView(button(drawable, null, listener), indexOfChild(title));
    }

    public void pushRightButton(int drawable, View.OnClickListener listener) {
        pushRightButton(drawable, null, listener);
    }

    public void pushRightButton(int drawable, String tag, View.OnClickListener listener) {
        addView(button(drawable, tag, listener));
    }

    public void removeRightButton(String tag) {
        // Searches this bar and its children; a tag that matches nothing is ignored.
        View v = findViewWithTag(tag);
        if (v != null) {
            removeView(v);
        }
    }

    private ImageView button(int drawable, String tag, View.OnClickListener listener) {
        ImageView b = new ImageView(getContext());
        b.setImageResource(drawable);
        b.setTag(tag);
        b.setOnClickListener(listener);
        // Each button is a square whose side is the title_button_size dimension.
        int size = getResources().getDimensionPixelSize(R.dimen.title_button_size);
        b.setLayoutParams(new LayoutParams(size, size));
        return b;
    }
}
