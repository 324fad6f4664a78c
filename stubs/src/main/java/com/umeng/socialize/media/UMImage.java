// Stand-in for the Umeng share SDK class com.umeng.socialize.media.UMImage (not served on Maven Central).
// Holds the picture source: a resource id, a local file or a URL.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    private final Object source;

    /**
     * The context is ignored and nothing is loaded, so isValid accepts any id, even 0.
     */
    public UMImage(Context context, int resId) {
        source = resId;
    }

    public UMImage(Context context, File file) {
        source = file;
    }

    public UMImage(Context context, String url) {
        source = url;
    }

    /** True when the picture can be had: a resource, an existing file or a non-empty URL. */
    public boolean isValid() {
        if (source instanceof File) {
            return ((File) source).isFile();
        }
        if (source instanceof String) {
            return ((String) source).length() > 0;
        }
        return true;
    }
}
