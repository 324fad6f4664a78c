package com.prisavel.app.car.service;

import android.app.Activity;
import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;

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
     * Uploads the picture to share; the result's "CImgUrl" is its address.
     */
    JsonNode uploadScreenShot(Bitmap screenshot);

    interface OnShareListener {
        /**
         * "success", "cancel" or "fail".
         */
        void onShare(String status);
    }
}
