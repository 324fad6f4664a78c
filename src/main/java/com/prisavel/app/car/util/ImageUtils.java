/*
 * Builds the image loader options for round pictures, with one placeholder resource for every
 * missing image.
 */
package com.prisavel.app.car.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Image loader options used across the screens.
 */
public class ImageUtils {

    /**
     * Round pictures, cached in memory and on disk; defaultRes shows while loading, for an empty
     * address and on failure.
     */
    public static DisplayImageOptions getCircleOptions(int defaultRes) {
        // A new options object and displayer are built on each call; both caches are on, so the
        // loader can reuse a picture it loaded before.
        return new DisplayImageOptions.Builder().showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer()).build();
    }
}
