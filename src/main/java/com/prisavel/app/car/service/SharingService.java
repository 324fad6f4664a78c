/*
 * Interface for sharing. The shareByUmeng overloads send a picture, text or page to one platform
 * and report through OnShareListener or a toast. share hands a file to other apps, and
 * uploadScreenShot stores a picture on the server and returns its address.
 */
package com.prisavel.app.car.service;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

/**
 * Sharing to social platforms.
 */
public interface SharingService {

    /**
     * Shares to platform (a SHARE_MEDIA name such as "WEIXIN"); type "image" shares the picture,
     * "text" the content, anything else the target page.
     */
    void shareByUmeng(Activity activity, OnShareListener listener, String platform, String type, String title,
                      String content, String imageUrl, String targetUrl);

    /**
     * As above; localImagePath, when not empty, is the picture already downloaded from imageUrl.
     */
    void shareByUmeng(Activity activity, OnShareListener listener, String platform, String type, String title,
                      String content, String imageUrl, String targetUrl, String localImagePath);

    /**
     * Shares the picture file to media and tells the outcome in a toast.
     */
    void shareByUmeng(Activity activity, SHARE_MEDIA media, File picture);

    /**
     * Offers the picture file to the apps that take an image.
     */
    void share(Activity activity, File picture);

    /**
     * Uploads the picture to share; the result's "CImgUrl" is its address.
     */
    JsonNode uploadScreenShot(Bitmap screenshot);

    /**
     * The outcome arrives as a plain string, one of the three values below, with no enum or code
     * to compare against.
     */
    interface OnShareListener {
        /**
         * "success", "cancel" or "fail".
         */
        void onShare(String status);
    }
}
