/*
 * Maps null text to an empty string for display.
 */
package com.prisavel.app.car.util;

public class StringUtil {

    /**
     * The text, or "" for null.
     */
    public static String getShowStringNotNull(String text) {
        return text == null ? "" : text;
    }
}
