/*
 * Plots up to two series of (day of month, value) points as dots for the month set by setDate. A
 * touch turns its x into a day and looks up each series' value for that day. It passes those
 * values to the listener. The lines the listener returns are drawn as text at the top left until
 * new data arrives.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Values per day of one month (x: day of month, y: value) in one or two lines; touching a day
 * shows the lines the listener returns for it.
 */
public class LineChart extends View {

    /**
     * One colour per series; setData allows at most two series, so onDraw stays within this array.
     */
    private static final int[] COLORS = {0xff2f8ee0, 0xffe05a2f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar month = Calendar.getInstance();
    private final List<List<Map.Entry<Integer, Float>>> series = new ArrayList<List<Map.Entry<Integer, Float>>>();
    private OnDateChangedListener listener;
    /**
     * Text lines from the listener, drawn by onDraw; setData clears them.
     */
    private List<String> label;

    public LineChart(Context context) {
        super(context);
        paint.setTextSize(28);
        paint.setStrokeWidth(4);
        setMinimumHeight(300);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    public void setDate(Date date) {
        month.setTime(date);
    }

    public void setData(List<Map.Entry<Integer, Float>> s1, List<Map.Entry<Integer, Float>> s2) {
        series.clear();
        series.add(s1);
        if (s2 != null) {
            series.add(s2);
        }
        label = null;
        invalidate();
    }

    private float dayX(int day) {
        // Days sit at width / (days + 1) steps, so the first and last are off the edges: a 30-day
        // month at width 620 puts day 1 at 20 and day 30 at 600.
        return getWidth() * day / (float) (month.getActualMaximum(Calendar.DATE) + 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null && getWidth() > 0) {
            // The inverse of dayX, rounded and clamped to the month: x 305 at width 620 in a
            // 30-day month gives 15.25, so day 15.
            int day = Math.max(1, Math.min(month.getActualMaximum(Calendar.DATE),
                    Math.round(event.getX() * (month.getActualMaximum(Calendar.DATE) + 1) / getWidth())));
            // A copy, so setting the day leaves the chart's month unchanged.
            Calendar c = (Calendar) month.clone();
            c.set(Calendar.DATE, day);
            Float v1 = value(0, day);
            Float v2 = value(1, day);
            // A missing value is passed as 0, with its have flag false.
            label = listener.onDateChanged(c, v1 != null, v1 == null ? 0 : v1, v2 != null, v2 == null ? 0 : v2);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private Float value(int s, int day) {
        if (s < series.size()) {
            for (Map.Entry<Integer, Float> e : series.get(s)) {
                // The Integer key unboxes here, so days compare by value; the first matching entry
                // wins.
                if (e.getKey() == day) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int s = 0; s < series.size(); s++) {
            // Each series is scaled to its own maximum, at least 1: the largest point sits 20% of
            // the height from the top, and 0 sits at the bottom.
            float max = 1;
            for (Map.Entry<Integer, Float> e : series.get(s)) {
                max = Math.max(max, e.getValue());
            }
            paint.setColor(COLORS[s]);
            for (Map.Entry<Integer, Float> e : series.get(s)) {
                canvas.drawCircle(dayX(e.getKey()), getHeight() * (1 - 0.8f * e.getValue() / max), 6, paint);
            }
        }
        if (label != null) {
            paint.setColor(0xff333333);
            for (int i = 0; i < label.size(); i++) {
                canvas.drawText(label.get(i), 8, 32 * (i + 1), paint);
            }
        }
    }

    public interface OnDateChangedListener {
        List<String> onDateChanged(Calendar calendar, boolean haveVal1, float val1, boolean haveVal2, float val2);
    }
}
