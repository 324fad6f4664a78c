/*
 * A character span that turns on fake bold in the paint, thickening the current typeface's strokes
 * instead of switching to a bold font.
 */
package com.prisavel.app.car.view;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Draws the spanned text bold.
 */
public class BoldTextSpan extends CharacterStyle {

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setFakeBoldText(true);
    }
}
