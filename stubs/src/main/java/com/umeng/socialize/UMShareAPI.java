// Stand-in for the Umeng share SDK class com.umeng.socialize.UMShareAPI (not served on Maven Central).
// There is no WeChat or QQ app here: authorisation refuses (onError) unless a test's own call to setTestIdentity
// gave the identity the platform returns. Grants are kept in memory; callbacks are posted to the main looper,
// as the real SDK answers on the UI thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private static final Map<SHARE_MEDIA, Map<String, String>> IDENTITIES = new HashMap<SHARE_MEDIA, Map<String, String>>();

    private final Set<SHARE_MEDIA> authorized = new HashSet<SHARE_MEDIA>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Test hook: the identity (keys such as "uid", "openid", "accessToken", "screen_name", "profile_image_url")
     * that the platform returns on authorisation; null makes the platform refuse again.
     */
    public static synchronized void setTestIdentity(SHARE_MEDIA media, Map<String, String> identity) {
        if (identity == null) {
            IDENTITIES.remove(media);
        } else {
            IDENTITIES.put(media, new HashMap<String, String>(identity));
        }
    }

    public synchronized boolean isAuthorize(Activity activity, SHARE_MEDIA media) {
        return authorized.contains(media);
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA media, final UMAuthListener listener) {
        synchronized (this) {
            authorized.remove(media);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                listener.onComplete(media, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /**
     * The activity is ignored and no platform app is started, unlike the real SDK. The platform is
     * recorded as authorised only when a test identity is set and PlatformConfig reports it
     * configured. When a platform has an identity but is not configured, onError is sent and the
     * platform stays unauthorised.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA media, final UMAuthListener listener) {
        final Map<String, String> identity;
        synchronized (UMShareAPI.class) {
            identity = IDENTITIES.containsKey(media) ? new HashMap<String, String>(IDENTITIES.get(media)) : null;
        }
        if (identity != null && PlatformConfig.isConfigured(media)) {
            synchronized (this) {
                authorized.add(media);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                if (identity == null) {
                    listener.onError(media, ACTION_AUTHORIZE, new Throwable("授权失败：没有安装" + media + "客户端"));
                } else if (!PlatformConfig.isConfigured(media)) {
                    listener.onError(media, ACTION_AUTHORIZE, new Throwable("授权失败：" + media + "未配置"));
                } else {
                    listener.onComplete(media, ACTION_GET_PROFILE, identity);
                }
            }
        });
    }

    /** The platform app's answer comes back here; this stand-in answers at once, so nothing is waiting for it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
