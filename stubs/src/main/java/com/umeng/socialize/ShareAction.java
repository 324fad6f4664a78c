// Stand-in for the Umeng share SDK class com.umeng.socialize.ShareAction (not served on Maven Central).
// No platform app is here to hand the content to: share() reports success to the callback when the platform is
// configured (PlatformConfig) and there is something to share (a web link, a picture that can be had, or text),
// and an error otherwise. The callback runs on the main looper, as with the real SDK.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMImage image;
    private String text;
    private UMShareListener callback;

    /**
     * The activity is ignored in this stub; the real ShareAction keeps it to open the platform's
     * app or page.
     */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final SHARE_MEDIA media = platform;
        final UMShareListener listener = callback;
        final String error;
        if (!PlatformConfig.isConfigured(media)) {
            error = "分享失败：" + media + "未配置";
        } else if ((web == null || TextUtils.isEmpty(web.getUrl())) && (image == null || !image.isValid())
                && TextUtils.isEmpty(text)) {
            error = "分享失败：没有分享内容";
        } else {
            error = null;
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                if (error == null) {
                    listener.onResult(media);
                } else {
                    listener.onError(media, new Throwable(error));
                }
            }
        });
    }
}
