/*
 * Draws a 12-pixel progress ring centred in the view, starting at the top and sweeping clockwise
 * by the stored angle.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn clockwise from the top over angle degrees.
 */
public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int angle;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(0xff2f8ee0);
    }

    public void setAngle(int angle) {
        // Only stores the value; the ring shows it on the next draw.
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting 8 keeps the 12-pixel stroke, 6 pixels on each side of the radius, inside the
        // view: a 200 by 100 view gives r 42 around (100, 50).
        float r = Math.min(getWidth(), getHeight()) / 2f - 8;
        canvas.drawArc(new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r),
                -90, angle, false, paint);
    }
}
