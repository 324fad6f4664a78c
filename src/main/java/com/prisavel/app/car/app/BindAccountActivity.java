package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisavel.app.car.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Binds an existing account to a WeChat or QQ identity. Only its title for now.
 */
public class BindAccountActivity extends HeaderActivity {
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";
    private static final String PARAM_WECHAT_OPENID = "param_wechat_openid";
    /**
     * BindOrRegisterActivity closes the login chain when this request returns RESULT_OK.
     */
    public static final int REQUEST_CODE = 661;

    public static void actionStart(Activity context, SHARE_MEDIA share_media, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, share_media);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setTitle(R.string.title_bind_account);
    }
}
