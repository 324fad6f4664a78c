/*
 * Draws a horizontal bar chart. addData appends a label, a count and a colour. onDraw gives each
 * entry an equal row, with text at the left and a bar scaled to the largest count.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bars of event counts, one labelled bar per entry in its colour.
 */
public class DrivingBehaviorChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> labels = new ArrayList<String>();
    /**
     * Each entry holds {count, colour} and matches labels by index.
     */
    private final List<int[]> values = new ArrayList<int[]>();

    public DrivingBehaviorChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(28);
    }

    public void initChart() {
        labels.clear();
        values.clear();
        invalidate();
    }

    public void addData(String label, int count, int color) {
        labels.add(label);
        values.add(new int[]{count, color});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starting at 1 avoids dividing by zero when every count is 0.
        int max = 1;
        for (int[] v : values) {
            max = Math.max(max, v[0]);
        }
        float row = getHeight() / (float) Math.max(1, values.size());
        float left = getWidth() / 3f;
        for (int i = 0; i < values.size(); i++) {
            paint.setColor(0xff333333);
            canvas.drawText(labels.get(i) + " " + values.get(i)[0], 0, row * i + row / 2, paint);
            paint.setColor(values.get(i)[1]);
            // Bars start at a third of the width: width 900, count 5 and max 10 give a bar from
            // 300 to 600, half a row high.
            canvas.drawRect(left, row * i + row / 4, left + (getWidth() - left) * values.get(i)[0] / max,
                    row * i + row * 3 / 4, paint);
        }
    }
}
