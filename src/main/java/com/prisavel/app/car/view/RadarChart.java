/*
 * Draws a spoke chart. onDraw spreads axisCount spokes evenly around the view's centre, starting
 * straight up. It joins each axis's value, scaled against maxValue, into one filled polygon and
 * writes each title just past its spoke tip. updateData swaps both arrays and invalidates, so the
 * next draw uses them. Both arrays must hold at least axisCount entries.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A radar of axisCount axes scaled to maxValue, filled to each axis's value.
 */
public class RadarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int axisCount;
    private final int maxValue;
    private float[] values;
    private String[] titles;

    public RadarChart(Context context, int axisCount, int maxValue, float[] values, String[] titles) {
        super(context);
        this.axisCount = axisCount;
        this.maxValue = maxValue;
        this.values = values;
        this.titles = titles;
        paint.setTextSize(24);
        setMinimumHeight(400);
    }

    public void updateData(float[] values, String[] titles) {
        this.values = values;
        this.titles = titles;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radius is 70% of the shorter half-side, which leaves room for titles drawn at 1.1 times
        // the radius.
        float r = Math.min(cx, cy) * 0.7f;
        Path area = new Path();
        for (int i = 0; i < axisCount; i++) {
            // Subtracting π/2 makes axis 0 point up; with 4 axes the angles fall at -90°, 0°, 90°
            // and 180°.
            double a = 2 * Math.PI * i / axisCount - Math.PI / 2;
            float x = (float) Math.cos(a);
            float y = (float) Math.sin(a);
            paint.setColor(0xffcccccc);
            canvas.drawLine(cx, cy, cx + r * x, cy + r * y, paint);
            // Distance of this point along its spoke: with r 140, maxValue 100 and a value of 50,
            // v is 70. A null values array puts every point at the centre.
            float v = values == null ? 0 : r * values[i] / maxValue;
            if (i == 0) {
                area.moveTo(cx + v * x, cy + v * y);
            } else {
                area.lineTo(cx + v * x, cy + v * y);
            }
            if (titles != null) {
                paint.setColor(0xff333333);
                // Shifted left by 24 px, the text size set in the constructor.
                canvas.drawText(titles[i], cx + r * 1.1f * x - 24, cy + r * 1.1f * y, paint);
            }
        }
        // Closing joins the last axis back to the first before the translucent fill is drawn over
        // the spokes.
        area.close();
        paint.setColor(0x88e05a2f);
        canvas.drawPath(area, paint);
    }
}
