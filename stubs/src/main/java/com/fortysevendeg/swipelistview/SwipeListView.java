// Stand-in for the SwipeListView widget of 47 Degrees (com.fortysevendeg.swipelistview), which no Maven
// repository here serves. A ListView whose rows are a back view under a front view (the row's last
// child): a left swipe slides the front view aside by the row width less offsetLeft, a tap on a row
// reports onClickFrontView. Only the left-swipe mode with no swipe action is kept.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_LEFT = 3;
    public static final int SWIPE_ACTION_NONE = 3;

    private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();
    private float offsetLeft;
    private float downX;
    private float downY;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClickFrontView(position);
            }
        });
    }

    /**
     * Swipe mode, swipe action, animation time and long-press opening are ignored in this stub,
     * whose setters have empty bodies; the real SwipeListView applies each of them.
     */
    public void setSwipeMode(int mode) {
    }

    public void setSwipeActionLeft(int action) {
    }

    public void setAnimationTime(long time) {
    }

    public void setSwipeOpenOnLongPress(boolean open) {
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                && downX - ev.getX() > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            int position = pointToPosition((int) downX, (int) downY);
            if (position != INVALID_POSITION) {
                listener.onStartOpen(position, SWIPE_ACTION_NONE, false);
                front(position).setTranslationX(offsetLeft - getWidth());
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void closeAnimate(int position) {
        View front = front(position);
        if (front != null) {
            // Snaps back at once in this stub; the real widget animates the close.
            front.setTranslationX(0);
        }
    }

    public void closeOpenedItems() {
        for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
            closeAnimate(i);
        }
    }

    private View front(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        return row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1) : null;
    }
}
