/*
 * Shares content through the Umeng share SDK or the Android chooser, and uploads screenshots
 * through the invoker. The full shareByUmeng picks the platform from its name, builds an image,
 * text or web-link share, and reports success, fail or cancel to the listener. The shorter
 * overloads fill in arguments, and the picture variant turns the outcome into a toast.
 */
package com.prisavel.app.car.service.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.R;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.SharingService;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.Locale;

public class SystemSharingServiceImpl implements SharingService {

    private final ApiInvoker invoker;

    public SystemSharingServiceImpl(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void shareByUmeng(Activity activity, OnShareListener listener, String platform, String type, String title,
                             String content, String imageUrl, String targetUrl) {
        // No local image path is passed, so any image comes from imageUrl.
        shareByUmeng(activity, listener, platform, type, title, content, imageUrl, targetUrl, null);
    }

    @Override
    public void shareByUmeng(Activity activity, final OnShareListener listener, String platform, String type,
                             String title, String content, String imageUrl, String targetUrl, String localImagePath) {
        SHARE_MEDIA media;
        try {
            // The name is upper-cased with a fixed locale, so letter case in the caller's text
            // does not matter. A null or unknown name lands in the catch and reports fail without
            // sharing.
            media = SHARE_MEDIA.valueOf(platform.toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            listener.onShare("fail");
            return;
        }
        UMImage image = null;
        // A local file wins over imageUrl when both are given.
        if (!TextUtils.isEmpty(localImagePath)) {
            image = new UMImage(activity, new File(localImagePath));
        } else if (!TextUtils.isEmpty(imageUrl)) {
            image = new UMImage(activity, imageUrl);
        }
        ShareAction action = new ShareAction(activity).setPlatform(media).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA m) {
            }

            @Override
            public void onResult(SHARE_MEDIA m) {
                listener.onShare("success");
            }

            @Override
            public void onError(SHARE_MEDIA m, Throwable t) {
                listener.onShare("fail");
            }

            @Override
            public void onCancel(SHARE_MEDIA m) {
                listener.onShare("cancel");
            }
        });
        // An image share without any image falls through to the web-link branch below, and any
        // type other than image or text is also shared as a link to targetUrl.
        if ("image".equals(type) && image != null) {
            action.withMedia(image);
        } else if ("text".equals(type)) {
            action.withText(content);
        } else {
            UMWeb web = new UMWeb(targetUrl);
            web.setTitle(title);
            web.setDescription(content);
            if (image != null) {
                web.setThumb(image);
            }
            action.withMedia(web);
        }
        // The listener receives its status later through the callback; onStart reports nothing.
        action.share();
    }

    @Override
    public void shareByUmeng(final Activity activity, SHARE_MEDIA media, File picture) {
        // media.name() goes back through valueOf in the full overload. A cancelled share shows no
        // toast.
        shareByUmeng(activity, new OnShareListener() {
            @Override
            public void onShare(String status) {
                if (!"cancel".equals(status)) {
                    Toast.makeText(activity, "success".equals(status) ? R.string.share_success : R.string.share_fail,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, media.name(), "image", null, null, null, null, picture.getAbsolutePath());
    }

    @Override
    public void share(Activity activity, File picture) {
        // The file is passed as a file Uri with type image/jpeg to whichever app the user picks
        // from the chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        activity.startActivity(Intent.createChooser(send, null));
    }

    @Override
    public JsonNode uploadScreenShot(Bitmap screenshot) {
        return invoker.invokeUploadShare(screenshot);
    }
}
