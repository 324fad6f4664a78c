/*
 * Shows one of three share cards, picked by the "tag" integer in the intent's "bundle" extra, and
 * shares it to WeChat chat or Moments as a web link. The link comes from the first share click:
 * the card container is copied to a bitmap and uploaded through the sharing service. The returned
 * URL is kept in url, so later clicks share straight away. Clicks are ignored until the static
 * IS_DRAW_OK flag is true, and onCreate resets it for each new screen.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.R;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.JsonGetUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class UploadShareActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Values of the "tag" bundle entry; any other value keeps the app name as title and shows the
     * track card.
     */
    public final static int TAG_TRACK = 1;
    public final static int TAG_FUEL = 2;
    public final static int TAG_BEHAVIOR = 3;

    /**
     * Static and public, so shared across instances; while false, share clicks do nothing and the
     * layout listener stays attached.
     */
    public static boolean IS_DRAW_OK = false;

    private String title;

    private FrameLayout content;

    /**
     * Link returned by the upload; empty or null means no upload has succeeded yet.
     */
    private String url;
    /**
     * Set by share() from the clicked button's id before each share.
     */
    private SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IS_DRAW_OK = false;
        setContentView(R.layout.activity_upload_share);

        content = (FrameLayout) findViewById(R.id.content);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        Fragment fragment = new ShareTrackFragment();
        FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
        title = getString(R.string.app_name);
        switch (bundle.getInt("tag", 0)) {
            case TAG_TRACK:
                title = "我今天到过这些地方";
                setTitle(title);
                fragment = new ShareTrackFragment();
                break;
            case TAG_FUEL:
                title = "快来看看我的油耗，惊呆了！";
                setTitle(title);
                fragment = new ShareFuelFragment();
                break;
            case TAG_BEHAVIOR:
                title = "快来看看我的车技有多棒！";
                setTitle(title);
                fragment = new ShareScoreFragment();
                break;
        }
        // The whole bundle is handed on, so the fragment sees the same extras the activity
        // received.
        fragment.setArguments(bundle);
        ft.replace(R.id.content, fragment);
        ft.commit();

        initShareBoard();

        // Runs on every layout pass and removes itself the first time it sees IS_DRAW_OK set; it
        // does nothing else.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (IS_DRAW_OK) {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void initShareBoard() {
        findViewById(R.id.share_to_wechat).setOnClickListener(this);
        findViewById(R.id.share_to_wechat_circle).setOnClickListener(this);
    }

    /**
     * 点击分享：未有链接时先上传截图获取链接，再分享
     */
    @Override
    public void onClick(final View v) {
        if (IS_DRAW_OK) {
            if (TextUtils.isEmpty(url)) {
                // The card is copied here, on the thread that draws it; the task only uploads the
                // copy (none when the view gives no cache, which the upload reports as a failure).
                content.setDrawingCacheEnabled(true);
                Bitmap cache = content.getDrawingCache();
                Bitmap shot = cache == null ? null : Bitmap.createBitmap(cache);
                content.setDrawingCacheEnabled(false);
                new ApiInvocationTask<Bitmap, JsonNode>(this) {
                    @Override
                    protected JsonNode doInBackgroundInternal(Bitmap... objects) {
                        SharingService sharingService = AndroidApplication.getApplication()
                                        .getService(SharingService.class);
                        return sharingService.uploadScreenShot(objects[0]);
                    }

                    @Override
                    protected void onPostExecuteInternal(JsonNode json) {
                        super.onPostExecuteInternal(json);
                        // A response without "CImgUrl" leaves url empty, shares nothing and fails,
                        // so the next click uploads again.
                        url = JsonGetUtils.getAsString(json, "CImgUrl", "");
                        if (!TextUtils.isEmpty(url)) {
                            // Adds the flag as a new query parameter: "…/a.png" becomes
                            // "…/a.png?isEnen=false", and "…/a.png?x=1" becomes
                            // "…/a.png?x=1&isEnen=false".
                            url += url.contains("?") ? "&isEnen=false" : "?isEnen=false";
                            // The view from onClick is reused, so the share goes to the platform
                            // of the button that started the upload.
                            share(v);
                        } else {
                            Toast.makeText(UploadShareActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        Toast.makeText(UploadShareActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                }.execute(shot);
            } else {
                share(v);
            }

        }
    }



    /**
     * Maps the button id to a platform; an unknown id keeps the platform of the previous share,
     * starting from WeChat chat. The web card uses the app name as title, the logo as thumbnail
     * and the title chosen in onCreate as description.
     */
    private void share(final View v) {
        switch (v.getId()) {
            case R.id.share_to_wechat:
                shareMedia = SHARE_MEDIA.WEIXIN;
                break;
            case R.id.share_to_wechat_circle:
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            default:
                break;
        }

        UMImage image = new UMImage(this, R.mipmap.logo_yc);
        UMWeb web = new UMWeb(url);
        web.setTitle(getString(R.string.app_name));//标题
        web.setThumb(image);  //缩略图
        web.setDescription(title);//描述

        new ShareAction(this).setPlatform(shareMedia)
                        .withMedia(web)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {
                            }

                            @Override
                            public void onResult(SHARE_MEDIA share_media) {
                                Toast.makeText(UploadShareActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                // Shows the error's message text, which may be null.
                                Toast.makeText(UploadShareActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media) {
                                Toast.makeText(UploadShareActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .share();
    }
}
