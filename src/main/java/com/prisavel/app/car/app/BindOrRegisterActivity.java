/*
 * Lets a user who signed in through a social platform either register a new account or bind an
 * existing one. actionStart packs the platform, display name, avatar URL, uid, access token and
 * WeChat open id into extras and starts this screen for a result under REQUEST_CODE. onCreate
 * greets the user with a prefix that depends on the platform and shows a round avatar. Both
 * buttons forward the platform, uid, token and open id to RegisterAndBindActivity or
 * BindAccountActivity, whose results are handled in onActivityResult.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class BindOrRegisterActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * Extra keys written by actionStart and read back in onCreate and onClick.
     */
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_ICON_URL = "param_icon_url";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";
    private static final String PARAM_WECHAT_OPENID= "param_wechat_openid";
    /**
     * Callers compare against this in their own onActivityResult to catch this screen's RESULT_OK.
     */
    public static final int REQUEST_CODE = 660;

    private ImageView ivPortrait;
    private TextView tvName;

    /**
     * Takes an Activity rather than a Context because the screen is started for a result that
     * returns to that activity.
     */
    public static void actionStart(Activity context, SHARE_MEDIA share_media, String name, String iconUrl, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, BindOrRegisterActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, share_media);
        intent.putExtra(PARAM_NAME, name);
        intent.putExtra(PARAM_ICON_URL, iconUrl);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_or_register);
        setTitle("账号绑定");
        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
        tvName = (TextView) findViewById(R.id.tv_name);
        // The prefix stays empty for any platform other than WEIXIN or QQ, so only the name is
        // shown.
        String nameTip = "";
        // Depends on actionStart having put the platform extra into the intent.
        if (getIntent().getSerializableExtra(PARAM_SHARE_MEDIA).equals(SHARE_MEDIA.WEIXIN)) {
            nameTip = "亲爱的微信用户：";
        } else if (getIntent().getSerializableExtra(PARAM_SHARE_MEDIA).equals(SHARE_MEDIA.QQ)) {
            nameTip = "亲爱的QQ用户：";
        }
        tvName.setText(nameTip + getIntent().getStringExtra(PARAM_NAME));
        // The avatar is loaded asynchronously by Universal Image Loader and drawn through
        // CircleBitmapDisplayer to make it round.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra(PARAM_ICON_URL),
                ivPortrait, new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer())
                        .build());
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // The display name and avatar URL are not passed on; only the platform, uid, token
                // and open id are.
                RegisterAndBindActivity.actionStart(this, (SHARE_MEDIA) getIntent().getSerializableExtra
                        (PARAM_SHARE_MEDIA), getIntent().getStringExtra(PARAM_UID), getIntent()
                        .getStringExtra(PARAM_ACCESS_TOKEN), getIntent().getStringExtra(PARAM_WECHAT_OPENID));
                break;
            case R.id.btn_bind:
                BindAccountActivity.actionStart(this, (SHARE_MEDIA) getIntent().getSerializableExtra
                        (PARAM_SHARE_MEDIA), getIntent().getStringExtra(PARAM_UID), getIntent()
                        .getStringExtra(PARAM_ACCESS_TOKEN), getIntent().getStringExtra(PARAM_WECHAT_OPENID));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bind and register requests with RESULT_OK close this screen. It then passes
        // RESULT_OK on to its own caller, so the whole login chain can finish.
        if ((requestCode == BindAccountActivity.REQUEST_CODE || requestCode == RegisterAndBindActivity.REQUEST_CODE)
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
