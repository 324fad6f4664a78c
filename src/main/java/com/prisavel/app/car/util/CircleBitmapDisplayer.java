package com.prisavel.app.car.util;

/**
 * Shows a loaded image cropped to a circle, without a border.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {
}
